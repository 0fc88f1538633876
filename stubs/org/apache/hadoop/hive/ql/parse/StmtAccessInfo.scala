// Stand-in for the vendor's Hive StmtAccessInfo: what a statement is and which tables and columns it reads
// and updates.
package org.apache.hadoop.hive.ql.parse

class StmtAccessInfo {
  private var origSqlString: String = _
  private var optSqlString: String = _
  private var stmtType: StmtAccessInfo.StmtType.Value = _
  private var stmtId: String = _
  private var columnAccessInfo: ColumnAccessInfo = _
  private var updateColumnAccessInfo: ColumnAccessInfo = _

  def setOrigSqlString(sql: String): Unit = origSqlString = sql
  def getOrigSqlString: String = origSqlString
  def setOptSqlString(sql: String): Unit = optSqlString = sql
  def getOptSqlString: String = optSqlString
  def setStmtType(t: StmtAccessInfo.StmtType.Value): Unit = stmtType = t
  def getStmtType: StmtAccessInfo.StmtType.Value = stmtType
  def setStmtId(id: String): Unit = stmtId = id
  def getStmtId: String = stmtId
  def setColumnAccessInfo(info: ColumnAccessInfo): Unit = columnAccessInfo = info
  def getColumnAccessInfo: ColumnAccessInfo = columnAccessInfo
  def setUpdateColumnAccessInfo(info: ColumnAccessInfo): Unit = updateColumnAccessInfo = info
  def getUpdateColumnAccessInfo: ColumnAccessInfo = updateColumnAccessInfo
}

object StmtAccessInfo {
  object StmtType extends Enumeration {
    val QUERY, DROP = Value
  }
}
