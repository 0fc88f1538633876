// Stand-in for the vendor's Hive BaseSemanticAnalyzer: what an analysis leaves behind (context, root tasks,
// the tables and columns it read).
package org.apache.hadoop.hive.ql.parse

import java.io.Serializable

import org.apache.hadoop.hive.ql.Context
import org.apache.hadoop.hive.ql.exec.Task

abstract class BaseSemanticAnalyzer {
  protected var ctx: Context = _
  protected val rootTasks = new java.util.ArrayList[Task[_ <: Serializable]]
  protected var columnAccessInfo: ColumnAccessInfo = _

  def initCtx(ctx: Context): Unit = this.ctx = ctx

  def getCtx: Context = ctx

  def getRootTasks: java.util.List[Task[_ <: Serializable]] = rootTasks

  def getColumnAccessInfo: ColumnAccessInfo = columnAccessInfo

  def setColumnAccessInfo(columnAccessInfo: ColumnAccessInfo): Unit = this.columnAccessInfo = columnAccessInfo
}
