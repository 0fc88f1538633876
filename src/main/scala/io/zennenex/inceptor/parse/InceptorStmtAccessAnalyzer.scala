/*
 * Builds a query's access record: the command text serves as both original and optimized SQL, the
 * execution id as statement id, and the given column access is attached.
 */
package io.zennenex.inceptor.parse

import org.apache.hadoop.hive.ql.parse.{BaseSemanticAnalyzer, ColumnAccessInfo, StmtAccessInfo}

class InceptorStmtAccessAnalyzer(sem: BaseSemanticAnalyzer) {

  def analyzeStmtAccess(columnAccessInfo: ColumnAccessInfo): StmtAccessInfo = {
    // Throws ClassCastException unless the analyzer's context is a QueryContext.
    val ctx = sem.getCtx.asInstanceOf[QueryContext]
    val stmtInfo = new StmtAccessInfo
    stmtInfo.setOrigSqlString(ctx.getCmd)
    stmtInfo.setOptSqlString(ctx.getCmd)
    stmtInfo.setStmtType(StmtAccessInfo.StmtType.QUERY)
    stmtInfo.setStmtId(ctx.getExecutionId)
    stmtInfo.setColumnAccessInfo(columnAccessInfo)
    stmtInfo
  }
}
