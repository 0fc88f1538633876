/*
 * Builds access statistics for a DROP TABLE statement. analyzeColumnInfo starts with an empty
 * ColumnAccessInfo, and analyzeStmtInfo adds the dropped table's qualified name to it.
 * analyzeStmtInfo then wraps it in a DROP StmtAccessInfo that carries the command text and the
 * execution id.
 */
package io.zennenex.inceptor.stats

import io.zennenex.inceptor.parse.QueryContext
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.metadata.Hive
import org.apache.hadoop.hive.ql.optimizer.iso.IsoUtils
import org.apache.hadoop.hive.ql.parse._
import org.apache.hadoop.hive.ql.plan.DDLWork
import org.apache.hadoop.hive.ql.session.SessionState

class InceptorDDLStatsAnalyzer(sem: BaseSemanticAnalyzer) extends InceptorStatsAnalyzer(sem) {

  @throws(classOf[SemanticException])
  override def analyzeColumnInfo: ColumnAccessInfo = {
    new ColumnAccessInfo
  }

  @throws(classOf[SemanticException])
  override def analyzeStmtInfo(columnAccessInfo: ColumnAccessInfo): StmtAccessInfo = {
    val sem: DDLSemanticAnalyzer = this.sem.asInstanceOf[DDLSemanticAnalyzer]
    val ddlWork: DDLWork = sem.getRootTasks.get(0).getWork.asInstanceOf[DDLWork]
    val desc = ddlWork.getDropTblDesc
    // Only DDL work that carries a drop-table descriptor is handled; any other DDL raises
    // ERROR_11305.
    if (desc == null) {
      throw new SemanticException(ErrorMsg.ERROR_11305)
    }
    val tableName = desc.getTableName
    val ctx: QueryContext = sem.getCtx.asInstanceOf[QueryContext]
    val qualified = Hive.getQualifiedNames(tableName)
    val dbName =
      // An unqualified name such as t1 gives one part and falls back to the session's current
      // database; db1.t1 gives db1.
      if (qualified.length == 1) SessionState.get.getCurrentDatabase else qualified(0)

    val stmtInfo: StmtAccessInfo = new StmtAccessInfo
    stmtInfo.setOrigSqlString(ctx.getCmd)
    stmtInfo.setOptSqlString(ctx.getCmd)
    stmtInfo.setStmtType(StmtAccessInfo.StmtType.DROP)
    stmtInfo.setStmtId(ctx.getExecutionId)
    columnAccessInfo.addTableToColumnAccessMap(IsoUtils.makeQualifiedTableName(dbName, qualified.last))

    stmtInfo.setUpdateColumnAccessInfo(columnAccessInfo)
    stmtInfo
  }
}
