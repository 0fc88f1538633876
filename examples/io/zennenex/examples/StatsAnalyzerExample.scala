/*
 * Builds semantic analyzers in the state query analysis leaves them, then hands each to
 * `InceptorStatsAnalyzerFactory` and prints the statement info it derives. The analyzers are two
 * DDL analyzers whose root task drops a table, a SELECT analyzer with recorded column reads, and
 * an anonymous base analyzer. The session is started with current database db2 before any analyzer
 * is made. A `SemanticException` from one analyzer is caught and printed, so the loop goes on to
 * the next.
 */
package io.zennenex.examples

import java.io.Serializable

import scala.collection.JavaConversions._

import io.zennenex.inceptor.parse.QueryContext
import io.zennenex.inceptor.stats.InceptorStatsAnalyzerFactory
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.exec.Task
import org.apache.hadoop.hive.ql.parse._
import org.apache.hadoop.hive.ql.plan.{DDLWork, DropTableDesc}
import org.apache.hadoop.hive.ql.session.SessionState

/**
 * Does the engine's part for the stats analyzers: builds what its analysis hands over for two DROP TABLEs
 * and a SELECT, asks the factory for an analyzer and prints the statement info; then one analyzer of a
 * kind the factory refuses.
 */
object StatsAnalyzerExample {

  def context(cmd: String): QueryContext = {
    val ctx = new QueryContext
    ctx.setCmd(cmd)
    ctx
  }

  def dropTable(cmd: String, table: String): BaseSemanticAnalyzer = {
    val sem = new DDLSemanticAnalyzer
    sem.initCtx(context(cmd))
    val task = new Task[DDLWork]
    task.setWork(new DDLWork(new DropTableDesc(table)))
    // The cast is needed because the root task list holds tasks typed `Task[_ <: Serializable]`.
    sem.getRootTasks.add(task.asInstanceOf[Task[_ <: Serializable]])
    sem
  }

  def select(cmd: String, table: String, cols: String*): BaseSemanticAnalyzer = {
    val sem = new SemanticAnalyzer
    sem.initCtx(context(cmd))
    val read = new ColumnAccessInfo
    // Each selected column is recorded as read from the given table name.
    cols.foreach(read.add(table, _))
    sem.setColumnAccessInfo(read)
    sem
  }

  def show(info: ColumnAccessInfo): String =
    // A null info prints "-"; otherwise each table prints as "table(col,col)", joined by spaces.
    if (info == null) "-" else info.getTableToColumnAccessMap.map { case (t, c) => s"$t(${c.mkString(",")})" }.mkString(" ")

  def main(args: Array[String]): Unit = {
    SessionState.start(new HiveConf).setCurrentDatabase("db2")
    println(s"current database: ${SessionState.get.getCurrentDatabase}")
    val sems = Seq(dropTable("DROP TABLE db1.t1", "db1.t1"), dropTable("DROP TABLE t2", "t2"),
      select("SELECT a, b FROM db1.t1", "db1.t1", "a", "b"), new BaseSemanticAnalyzer {})
    for (sem <- sems) {
      try {
        val analyzer = InceptorStatsAnalyzerFactory.get(sem)
        // The column info the analyzer computes is passed straight into the statement analysis.
        val stmt = analyzer.analyzeStmtInfo(analyzer.analyzeColumnInfo)
        println(s"${analyzer.getClass.getSimpleName}: [${stmt.getOrigSqlString}] type=${stmt.getStmtType} " +
          s"id=${stmt.getStmtId} read=${show(stmt.getColumnAccessInfo)} updated=${show(stmt.getUpdateColumnAccessInfo)}")
      } catch {
        case e: SemanticException =>
          println(s"${sem.getClass.getName}: refused, ${e.errorMsg} (${e.getMessage})")
      }
    }
  }
}
