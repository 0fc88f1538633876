/*
 * Checks that InceptorStatsAnalyzerFactory picks a stats analyzer by the kind of Hive semantic
 * analyzer, and what statement access info that analyzer derives. Each test starts a session whose
 * current database is db2, so unqualified table names come out prefixed with db2. ddl builds a DDL
 * analyzer whose single root task carries the given DDLWork. stmt runs column analysis, then
 * statement analysis on its result.
 */
package io.zennenex.inceptor.stats

import java.io.Serializable

import scala.collection.JavaConversions._

import io.zennenex.inceptor.parse.QueryContext
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.Task
import org.apache.hadoop.hive.ql.parse._
import org.apache.hadoop.hive.ql.plan.{DDLWork, DropTableDesc}
import org.apache.hadoop.hive.ql.session.SessionState
import org.junit.Assert._
import org.junit.{Before, Test}

class InceptorStatsAnalyzerTest {

  @Before def session(): Unit = SessionState.start(new HiveConf).setCurrentDatabase("db2")

  /**
   * The command text set here becomes the statement's original and optimized SQL strings.
   */
  def withCtx[S <: BaseSemanticAnalyzer](sem: S, cmd: String): S = {
    val ctx = new QueryContext
    ctx.setCmd(cmd)
    sem.initCtx(ctx)
    sem
  }

  def ddl(work: DDLWork): DDLSemanticAnalyzer = {
    val sem = withCtx(new DDLSemanticAnalyzer, "DROP TABLE x")
    val task = new Task[DDLWork]
    task.setWork(work)
    // The cast matches the element type of getRootTasks.
    sem.getRootTasks.add(task.asInstanceOf[Task[_ <: Serializable]])
    sem
  }

  def stmt(sem: BaseSemanticAnalyzer): StmtAccessInfo = {
    val analyzer = InceptorStatsAnalyzerFactory.get(sem)
    analyzer.analyzeStmtInfo(analyzer.analyzeColumnInfo)
  }

  /**
   * Passes only if f throws a SemanticException carrying msg; the AssertionError from fail() isn't
   * caught.
   */
  def refused(msg: ErrorMsg)(f: => Any): Unit = try {
    f
    fail()
  } catch {
    case e: SemanticException => assertEquals(msg, e.errorMsg)
  }

  @Test def factoryChoosesByAnalyzerKind(): Unit = {
    assertTrue(InceptorStatsAnalyzerFactory.get(new SemanticAnalyzer).isInstanceOf[InceptorSemStatsAnalyzer])
    assertTrue(InceptorStatsAnalyzerFactory.get(new DDLSemanticAnalyzer).isInstanceOf[InceptorDDLStatsAnalyzer])
    // An anonymous BaseSemanticAnalyzer and null are both refused with ERROR_11306.
    refused(ErrorMsg.ERROR_11306)(InceptorStatsAnalyzerFactory.get(new BaseSemanticAnalyzer {}))
    refused(ErrorMsg.ERROR_11306)(InceptorStatsAnalyzerFactory.get(null))
  }

  @Test def dropTableUpdatesTheQualifiedTable(): Unit = {
    val sem = ddl(new DDLWork(new DropTableDesc("db1.t1")))
    val info = stmt(sem)
    assertEquals(StmtAccessInfo.StmtType.DROP, info.getStmtType)
    assertEquals("DROP TABLE x", info.getOrigSqlString)
    // The statement id is the execution id of the analyzer's QueryContext.
    assertEquals(sem.getCtx.asInstanceOf[QueryContext].getExecutionId, info.getStmtId)
    assertEquals(Seq("db1.t1"), info.getUpdateColumnAccessInfo.getTableToColumnAccessMap.keySet.toSeq)
    assertEquals(Seq("db2.t2"),
      stmt(ddl(new DDLWork(new DropTableDesc("t2")))).getUpdateColumnAccessInfo.getTableToColumnAccessMap.keySet.toSeq)
    // A DDLWork with no drop description is refused with ERROR_11305.
    refused(ErrorMsg.ERROR_11305)(stmt(ddl(new DDLWork())))
  }

  @Test def queryReadsQualifiedColumns(): Unit = {
    val sem = withCtx(new SemanticAnalyzer, "SELECT a, b FROM db1.t1 JOIN t3")
    val read = new ColumnAccessInfo
    Seq("a", "b").foreach(read.add("db1.t1", _))
    read.add("t3", "c")
    sem.setColumnAccessInfo(read)
    val info = stmt(sem)
    assertEquals(StmtAccessInfo.StmtType.QUERY, info.getStmtType)
    assertEquals("SELECT a, b FROM db1.t1 JOIN t3", info.getOptSqlString)
    // db1.t1 keeps its database, while t3 gets db2.
    assertEquals(Map("db1.t1" -> Seq("a", "b"), "db2.t3" -> Seq("c")),
      info.getColumnAccessInfo.getTableToColumnAccessMap.toMap.mapValues(_.toSeq))
  }
}
