/*
 * Stub analyzer for load statements: both steps return fresh, empty objects, so no tables, columns
 * or statement details are recorded.
 */
package io.zennenex.inceptor.stats

import org.apache.hadoop.hive.ql.parse._

class InceptorLoadStatsAnalyzer(sem: BaseSemanticAnalyzer) extends InceptorStatsAnalyzer(sem) {

  @throws(classOf[SemanticException])
  override def analyzeColumnInfo: ColumnAccessInfo = {
    new ColumnAccessInfo
  }

  @throws(classOf[SemanticException])
  override def analyzeStmtInfo(columnAccessInfo: ColumnAccessInfo): StmtAccessInfo = {
    new StmtAccessInfo
  }
}
