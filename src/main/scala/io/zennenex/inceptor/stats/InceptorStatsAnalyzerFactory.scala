/*
 * Chooses the stats analyzer by the semantic analyzer's runtime type: SemanticAnalyzer gets the
 * query analyzer, DDLSemanticAnalyzer the drop-table analyzer, and anything else raises
 * ERROR_11306.
 */
package io.zennenex.inceptor.stats

import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.parse._

object InceptorStatsAnalyzerFactory {

  @throws(classOf[SemanticException])
  def get(sem: BaseSemanticAnalyzer): InceptorStatsAnalyzer = {
    sem match {
      case semantic: SemanticAnalyzer =>
        return new InceptorSemStatsAnalyzer(semantic)
      case ddlSemantic: DDLSemanticAnalyzer =>
        return new InceptorDDLStatsAnalyzer(ddlSemantic)
      case _ =>
        throw new SemanticException(ErrorMsg.ERROR_11306)
    }
  }
}
