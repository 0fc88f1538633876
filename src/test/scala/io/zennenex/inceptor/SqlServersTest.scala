/*
 * Starts the servers once for the class, all in-process and sharing one Spark context with master
 * local[2]: the first server on port 10000 and two second servers, binary and http, on ephemeral
 * ports. It then fills table t with twelve rows, a = 1..12 and b = 'a'..'l', and creates s1.t
 * holding 101 and 102. Every server is built inside TestConf.withConf, so each reads one generated
 * hive-site.xml that also installs a rule rewriting select 'before' into select 'after'. The tests
 * only read t, so they don't depend on each other's order. The kill test inspects
 * InceptorEnv.activeSessions, which both servers share.
 */
package io.zennenex.inceptor

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, PrintStream}
import java.net.{ServerSocket, Socket}
import java.nio.file.Files
import java.sql.{Connection, DriverManager, ResultSet, SQLException}

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

import io.zennenex.inceptor.client.SmartClient
import org.apache.hadoop.hive.conf.HiveConf
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * InceptorServer (port 10000, the port JDBCSQLClient3 dials) and InceptorServer2 in binary and http mode,
 * in-process, with both JDBC drivers and both clients.
 */
class SqlServersTest {
  import SqlServersTest._

  /**
   * Collects each row as its columns read with getString and joined by commas, e.g. (2, 'b')
   * becomes "2,b".
   */
  private def rows(c: Connection, sql: String): Seq[String] = {
    val rs = c.createStatement().executeQuery(sql)
    val out = new ArrayBuffer[String]
    while (rs.next()) out += (1 to rs.getMetaData.getColumnCount).map(rs.getString).mkString(",")
    out
  }

  /**
   * Returns the SQLException message raised by body, or null if body succeeds; any other exception
   * type propagates.
   */
  private def error(body: => Any): String = try { body; null } catch { case e: SQLException => e.getMessage }

  @Test
  def hiveServer1WithTheOldDriver(): Unit = {
    val c = DriverManager.getConnection(url1)
    // a > 1 leaves a = 2..12, that is 11 rows.
    assertEquals(11, rows(c, "select * from t where a > 1").size)
    assertEquals(10, rows(c, "SELECT * FROM t").size)
    // A newline inside the statement is accepted.
    assertEquals(Seq("2,b"), rows(c, "select a, b\nfrom t where a = 2"))
    c.close()
  }

  @Test
  def preparedStatementOnTheOldDriver(): Unit = {
    val c = DriverManager.getConnection(url1)
    // Drains the result set into its first-column strings.
    def all(rs: ResultSet): Seq[String] = Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList
    // There are three setters for four names because :low and :LOW are one variable, so the
    // positions are low, high, skip. The quoted ':high' is a string literal, not a variable. With
    // low 1, high 4 and skip "c" the rows are a = 2..4 minus b = 'c', giving b and d.
    val ps = c.prepareStatement(
      "select b from t where a between :low and :high and a <> :LOW and b <> :skip and b <> ':high' order by a")
    ps.setInt(1, 1)
    ps.setLong(2, 4L)
    ps.setString(3, "c")
    assertEquals(Seq("b", "d"), all(ps.executeQuery()))
    // Rebinding low to 2.0 gives a = 2..4 minus a = 2 and b = 'c', so only d.
    ps.setDouble(1, 2.0)
    assertEquals(Seq("d"), all(ps.executeQuery()))
    // Another statement in the same session first: the prepared one still runs with its values.
    assertEquals(Seq("12"), rows(c, "select count(*) from t"))
    ps.setInt(1, 1)
    assertEquals(Seq("b", "d"), all(ps.executeQuery()))
    // An unbound variable fails at execution, and the message names it in lower case.
    val unbound = error(c.prepareStatement("select * from t where a > :low").executeQuery())
    assertTrue(unbound, unbound.contains("Unable to resolve precompile variable low"))
    c.close()
  }

  @Test
  def hiveServer2WithTheNewDriverBinaryAndHttp(): Unit = for (url <- Seq(url2,
    "jdbc:zennenex2://127.0.0.1:" + httpPort + "/default;transportMode=http")) {
    val c = DriverManager.getConnection(url)
    assertEquals(Seq("3,c", "4,d"), rows(c, "select * from t where a in (3, 4) order by a"))
    c.close()
  }

  @Test
  def sessionWorksInTheDatabaseOfItsUrl(): Unit = for (url <- Seq(url1, url2)) {
    // With /s1 in the URL the unqualified t resolves to s1.t, which holds a + 100 for a < 3, that
    // is 101 and 102.
    assertEquals(Seq("101", "102"), rows(DriverManager.getConnection(url.replace("/default", "/s1")), "select a from t"))
  }

  @Test
  def badStatementFailsWithTheEnginesMessageAndTheSessionGoesOn(): Unit = for (url <- Seq(url1, url2)) {
    val c = DriverManager.getConnection(url)
    // The engine's message names the missing table in upper case. The count that follows shows the
    // same connection still works after the error.
    assertTrue(error(rows(c, "select * from no_such_table")).contains("NO_SUCH_TABLE"))
    assertEquals(Seq("12"), rows(c, "select count(*) from t"))
    c.close()
  }

  @Test
  def killCancelsTheJobsOfAnotherSessionAndCloseUnregisters(): Unit = {
    // Snapshot of session ids, so the id of the connection opened next is the one key added.
    val before = InceptorEnv.activeSessions.keySet.toSet
    val victim = DriverManager.getConnection(url1)
    val id = (InceptorEnv.activeSessions.keySet.toSet -- before).head
    val sc = InceptorEnv.sc
    // Runs two 3-second tasks under the victim's job group on another thread, so the kill from a
    // second session has a running job to cancel.
    val job = Future {
      sc.setJobGroup(id, "victim")
      sc.parallelize(1 to 2, 2).foreach(_ => Thread.sleep(3000))
    }
    // Waits until Spark has registered a job for the group; a kill sent earlier would have no job
    // to cancel.
    while (sc.statusTracker.getJobIdsForGroup(id).isEmpty) Thread.sleep(50)
    val killer = DriverManager.getConnection(url2)
    killer.createStatement().execute("kill " + id)
    // The cancelled job's future fails with a message containing "cancelled". The victim session
    // stays registered and still answers queries, so kill stops jobs without ending the session.
    assertTrue(Await.ready(job, 10.seconds).value.get.failed.get.getMessage.contains("cancelled"))
    assertTrue(InceptorEnv.activeSessions.contains(id))
    assertEquals(Seq("12"), rows(victim, "select count(*) from t"))
    killer.close()
    victim.close()
    // Gives the servers a moment to unregister the closed sessions before checking that no session
    // opened by this test remains.
    Thread.sleep(200)
    assertEquals(Set(), InceptorEnv.activeSessions.keySet.toSet -- before)
  }

  @Test
  def rewriterRuleAppliesOnBothServers(): Unit = for (url <- Seq(url1, url2)) {
    // The rule installed in start applies on both servers.
    assertEquals(Seq("after"), rows(DriverManager.getConnection(url), "select 'before'"))
  }

  @Test
  def smartClientConsoleFileAndSqlModes(): Unit = {
    // Two statements, the second spread over two lines.
    val file = TestConf.write(File.createTempFile("query", ".sql"), "select count(*) from t;\nselect b\nfrom t where a = 5;\n")
    // Console mode reads statements from stdin up to ';' and prints each column followed by a tab,
    // so a = 7 prints "7\t\n".
    assertEquals("7\t\n", output("select a from t\nwhere a = 7;\n", "-h", "127.0.0.1", "-p", "10000"))
    // File mode without -p still reaches a server and prints both results: the count 12, then b
    // for a = 5, which is e.
    assertEquals("12\t\ne\t\n", output("", "-h", "127.0.0.1", "-f", file.getPath))
    // -e mode against the binary port of the second server.
    assertEquals("12\t\n", output("", "-h", "127.0.0.1", "-p", binaryPort.toString, "-e", "select count(*) from t;"))
  }

  @Test
  def jdbcSqlClient3SingleModeAndFiles(): Unit = {
    // The single row printed is f (a = 6), followed by its time and a results count of 1.
    val out = output("", "JDBCSQLClient3", "127.0.0.1", "-e", "select b from t where a = %%[6-7]%%")
    assertTrue(out, out.contains("f\nTime Cost ") && out.contains("ms, results count 1"))
    val dir = Files.createTempDirectory("queries").toFile
    // A directory of scripts: the comment line is dropped, a statement may span lines, and the
    // last one needs no ';'.
    TestConf.write(new File(dir, "a.sql"), "-- comment\nselect count(*)\nfrom t;\nselect 1")
    val read = output("", "JDBCSQLClient3", "127.0.0.1", "-f", dir.getPath)
    assertTrue(read, read.contains("Read query: select count(*)\nfrom t;\nRead query: select 1\n") && read.contains("\n12\n"))
  }

  @Test
  def clientsEndWithTheirErrors(): Unit = {
    def run(args: String*): (Int, String) = {
      // Runs the client as its own process through bin/run with stderr merged into stdout, and
      // returns the exit code and all output.
      val p = new ProcessBuilder(("bin/run" +: args): _*).redirectErrorStream(true).start()
      val text = scala.io.Source.fromInputStream(p.getInputStream).mkString
      (p.waitFor(), text)
    }
    val smart = "io.zennenex.inceptor.client.SmartClient"
    // No -h: the client prints the message and exits with 1.
    val noHost = run(smart, "-p", "10000")
    assertTrue(noHost._2.startsWith("Miss host name") && noHost._1 == 1)
    // freePort yields a port with nothing listening, so both drivers fail and the output names
    // each driver's error.
    val dead = run(smart, "-h", "127.0.0.1", "-p", freePort().toString, "-e", "select 1;")
    assertTrue(dead._2.contains("Driver1: ") && dead._2.contains("Driver2: ") && dead._1 == 1)
    assertTrue(run("io.zennenex.inceptor.JDBCSQLClient3")._2.startsWith("[HOST] MISSING"))
  }
}

object SqlServersTest {
  /**
   * Binds two sockets to ephemeral ports and closes them at once, so their numbers are free for
   * the second server's binary and http listeners.
   */
  val Seq(binaryPort, httpPort) = {
    val sockets = Seq(new ServerSocket(0), new ServerSocket(0))
    sockets.foreach(_.close())
    sockets.map(_.getLocalPort)
  }
  val url1 = "jdbc:zennenex://127.0.0.1:10000/default"
  val url2 = "jdbc:zennenex2://127.0.0.1:" + binaryPort + "/default"

  /**
   * An ephemeral port that is closed again before return, so no server listens on it.
   */
  def freePort(): Int = {
    val s = new ServerSocket(0)
    try s.getLocalPort finally s.close()
  }

  /** Runs SmartClient, or JDBCSQLClient3 when it is the first argument, with the input; what it printed. */
  def output(input: String, args: String*): String = {
    val bytes = new ByteArrayOutputStream
    val (out, in) = (System.out, System.in)
    System.setOut(new PrintStream(bytes, true))
    System.setIn(new ByteArrayInputStream(input.getBytes))
    try Console.withOut(System.out) {
      if (args.head == "JDBCSQLClient3") new JDBCSQLClient3().go(args.tail.toArray) else SmartClient.main(args.toArray)
    } finally {
      System.setOut(out)
      System.setIn(in)
    }
    bytes.toString
  }

  @BeforeClass
  def start(): Unit = {
    // Touching DriverManager runs its driver loading now, while the context class loader is still
    // the normal one and not the conf-only loader withConf sets below.
    DriverManager.getDrivers
    System.setProperty("spark.master", "local[2]")
    InceptorEnv.init
    val tmp = Files.createTempDirectory("sql").toFile
    val rules = TestConf.write(new File(tmp, "rule.conf"), "SRC_q1=select 'before'\nDST_q1=select 'after'\n")
    // Warehouse and scratch dirs go in a temp directory, the second server's ports are the two
    // free ones, and the rewriter class and its rule file are named.
    val conf = TestConf.dir("hive.metastore.warehouse.dir" -> new File(tmp, "warehouse").getPath,
      "hive.exec.local.scratchdir" -> new File(tmp, "local").getPath,
      "hive.server2.thrift.port" -> binaryPort.toString, "hive.server2.thrift.http.port" -> httpPort.toString,
      "ngmr.sql.rewriter.impl" -> "io.zennenex.inceptor.RuleBasedSQLRewriter",
      "ngmr.sql.rewriter.rule.path" -> rules.getPath)
    TestConf.withConf(conf) {
      // The thread is created inside withConf, so it inherits the conf-only context class loader
      // even after withConf restores the caller's. Being a daemon, it doesn't keep the JVM alive
      // after the tests.
      val server1 = new Thread() {
        override def run(): Unit = InceptorServer.main(Array())
      }
      server1.setDaemon(true)
      server1.start()
      for (mode <- Seq("binary", "http")) {
        // A fresh HiveConf for each mode, read while the conf loader is active, with only the
        // transport mode changed.
        val hiveConf = new HiveConf
        hiveConf.set("hive.server2.transport.mode", mode)
        val server2 = new InceptorServer2
        server2.init(hiveConf)
        server2.start()
      }
    }
    var tries = 0
    // Polls port 10000 up to 100 times at 100 ms, about 10 seconds. The condition is true while
    // connecting throws, so the loop ends at the first successful connect.
    while (tries < 100 && (try { new Socket("127.0.0.1", 10000).close(); false } catch { case e: Exception => true })) {
      Thread.sleep(100)
      tries += 1
    }
    val c = DriverManager.getConnection(url1)
    // The object's own rows, which runs the statement and discards the result.
    rows(c, "create table t (a int, b varchar(10))")
    val insert = c.prepareStatement("insert into t values (:a, :b)")
    for (i <- 1 to 12) {
      insert.setInt(1, i)
      // 'a' + i - 1 gives 'a' for i = 1 and 'l' for i = 12.
      insert.setString(2, ('a' + i - 1).toChar.toString)
      insert.execute()
    }
    rows(c, "create schema s1")
    // Copies a < 3 shifted by 100, so s1.t holds 101 and 102.
    rows(c, "create table s1.t as select a + 100 as a from t where a < 3 order by a")
    c.close()
  }

  /**
   * Runs a statement and ignores what it returns; used only to set up data in start.
   */
  private def rows(c: Connection, sql: String): Unit = c.createStatement().executeQuery(sql)

  @AfterClass
  def stop(): Unit = InceptorEnv.stop()
}
