/*
 * Gathers statistics for queries analyzed by SemanticAnalyzer. analyzeColumnInfo collects
 * qualified column accesses, and analyzeStmtInfo passes that result to InceptorStmtAccessAnalyzer
 * to build the statement record.
 */
package io.zennenex.inceptor.stats

import io.zennenex.inceptor.parse.InceptorStmtAccessAnalyzer
import org.apache.hadoop.hive.ql.parse._

class InceptorSemStatsAnalyzer(sem: BaseSemanticAnalyzer) extends InceptorStatsAnalyzer(sem) {

  @throws(classOf[SemanticException])
  override def analyzeColumnInfo: ColumnAccessInfo = {
    // The cast expects sem to be a SemanticAnalyzer, as the factory picks this class only for that
    // type.
    val columnAccessAnalyzer = new ColumnAccessAnalyzer(sem.asInstanceOf[SemanticAnalyzer])
    columnAccessAnalyzer.analyzeColumnAccessQualified
  }

  @throws(classOf[SemanticException])
  override def analyzeStmtInfo(columnAccessInfo: ColumnAccessInfo): StmtAccessInfo = {
    val stmtAccessAnalyzer = new InceptorStmtAccessAnalyzer(sem)
    stmtAccessAnalyzer.analyzeStmtAccess(columnAccessInfo)
  }
}
