/*
 * Runs an InceptorServerHandler over a private warehouse that holds one table t with the values 1
 * to 12. Its tests cover fetch windows, the ten-row limit on a bare upper-case select star, the
 * way a failed statement is reported and handling continues, and running through the Hive driver
 * and bare set commands.
 */
package io.zennenex.inceptor

import java.nio.file.Files
import java.sql.DriverManager

import scala.collection.JavaConversions._

import org.apache.hadoop.hive.service.HiveServerException
import org.junit.Assert._
import org.junit.Test

/** The handler's rules, on a handler of its own over a fresh warehouse. */
class InceptorServerHandlerTest {

  private def withHandler(body: InceptorServerHandler => Unit): Unit = {
    // Loads DriverManager and its registered drivers before the handler is created.
    DriverManager.getDrivers
    val dir = Files.createTempDirectory("handler").toFile
    TestConf.withConf(TestConf.dir("hive.metastore.warehouse.dir" -> dir.getPath,
      "hive.exec.local.scratchdir" -> dir.getPath)) {
      val handler = new InceptorServerHandler("h")
      handler.execute("create table t (a int)")
      handler.execute("insert into t select x from system_range(1, 12)")
      body(handler)
    }
  }

  @Test
  def fetchXWindowsOverAllRowsOfTheQuery(): Unit = withHandler { h =>
    h.execute("select a from t order by a")
    assertEquals(Seq("1", "2"), h.fetchN(2).toSeq)
    // fetchX counts its offset over the whole result, not from where fetchN stopped: skipping five
    // rows leaves 6 to 12, only seven rows. An offset of 12 or a count of 0 returns nothing.
    assertEquals((6 to 12).map(_.toString), h.fetchX(5, 10).toSeq)
    assertEquals(Seq(), h.fetchX(12, 1).toSeq)
    assertEquals(Seq(), h.fetchX(0, 0).toSeq)
    assertEquals(12, h.getRowNum)
    h.execute("select a from t where a < 3 order by a")
    assertEquals(Seq("1", "2"), h.fetchX(0, 5).toSeq)
    h.preCompile("select a from t where a > 10 order by a")
    h.startExecution()
    assertEquals(Seq("11", "12"), h.fetchX(0, 5).toSeq)
  }

  @Test
  def onlyABareFourTokenSelectStarIsLimited(): Unit = withHandler { h =>
    def count(cmd: String) = { h.execute(cmd); h.fetchN(100).size }
    // Only the exact upper-case "SELECT * FROM t" is cut to ten rows; lower case or a WHERE clause
    // returns all twelve, and the set command lifts the limit.
    assertEquals(10, count("SELECT * FROM t"))
    assertEquals(12, count("select * from t"))
    assertEquals(12, count("SELECT * FROM t WHERE a > 0"))
    h.execute("set ngmr.disable.select.star=false")
    assertEquals(12, count("SELECT * FROM t"))
  }

  @Test
  def failedStatementBecomesHiveServerExceptionAndHandlerGoesOn(): Unit = withHandler { h =>
    try {
      h.execute("select nope from t")
      fail()
    } catch {
      case e: HiveServerException =>
        // The message carries the unknown column name in upper case.
        assertTrue(e.getMessage.contains("NOPE"))
        assertEquals("42S22", e.getSQLState)
        assertTrue(e.getErrorCode != 0)
    }
    h.execute("select count(*) from t")
    assertEquals(Seq("12"), h.fetchAll().toSeq)
  }

  @Test
  def hiveDriverCboAndSetCommands(): Unit = withHandler { h =>
    h.execute("set use.ngmr=false")
    h.execute("select a from t where a > 9 order by a")
    assertEquals(Seq("11", "12"), h.fetchX(1, 5).toSeq)
    assertEquals("a", h.getSchema.getFieldSchemas.head.getName)
    // A bare key=value without set is still applied to the handler's conf.
    h.execute("cbo_join_reorder=true")
    assertEquals("true", h.getHiveConf.get("cbo_join_reorder"))
  }
}
