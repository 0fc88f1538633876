// Stand-in for Hive's ql.exec.TableScanOperator: the planned scan with its needed columns.
package org.apache.hadoop.hive.ql.exec

import java.util

import org.apache.hadoop.hive.ql.plan.TableScanDesc

/**
 * Unlike Hive's, not an Operator; it only holds the desc and needed columns.
 */
class TableScanOperator(conf: TableScanDesc) extends Serializable {
  private var neededColumnIDs: util.List[Integer] = _
  private var neededColumns: util.List[String] = _

  def getConf: TableScanDesc = conf

  def getNeededColumnIDs: util.List[Integer] = neededColumnIDs

  def setNeededColumnIDs(ids: util.List[Integer]): Unit = neededColumnIDs = ids

  def getNeededColumns: util.List[String] = neededColumns

  def setNeededColumns(columns: util.List[String]): Unit = neededColumns = columns
}
