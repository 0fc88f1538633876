/*
 * Base analyzer whose two steps return null unless a subclass overrides them; analyzeStmtInfo
 * takes a ColumnAccessInfo, such as analyzeColumnInfo's result.
 */
package io.zennenex.inceptor.stats

import org.apache.commons.logging.LogFactory
import org.apache.hadoop.hive.ql.parse._

object InceptorStatsAnalyzer {
  private val LOG = LogFactory.getLog(classOf[InceptorStatsAnalyzer].getName)
}

class InceptorStatsAnalyzer(var sem: BaseSemanticAnalyzer) {

  @throws(classOf[SemanticException])
  def analyzeColumnInfo: ColumnAccessInfo = {
    null
  }

  @throws(classOf[SemanticException])
  def analyzeStmtInfo(columnAccessInfo: ColumnAccessInfo): StmtAccessInfo = {
    null
  }
}
