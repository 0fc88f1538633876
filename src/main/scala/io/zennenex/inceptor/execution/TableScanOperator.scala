/*
 * Scan node of the operator DAG, carrying the table, its descriptor, the conf, the store context
 * and a filter expression, plus partitions and virtual aggregate columns. Each scan owns one
 * HBaseTable holding the sort it may hand to the store.
 */
package io.zennenex.inceptor.execution

import io.zennenex.stargate.StargateContext
import io.zennenex.stargate.expression.Dimensions
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.metadata.{Partition, Table}
import org.apache.hadoop.hive.ql.plan.{ExprNodeColumnDesc, ExprNodeDesc, TableDesc, TableScanDesc}

class TableScanOperator(tbl: Table, desc: TableDesc, conf: HiveConf, sgc: StargateContext,
                        filter: ExprNodeDesc) extends Operator[TableScanDesc] {
  private val holder = new HBaseTable
  var parts: Array[Partition] = Array.empty
  var aggrVirtualCols: Array[ExprNodeColumnDesc] = null

  def table(): Table = tbl

  def tableDesc(): TableDesc = desc

  def localHConf(): HiveConf = conf

  def hconf(): HiveConf = conf

  def stargateContext(): StargateContext = sgc

  def filterNodeDesc(): ExprNodeDesc = filter

  def hbaseTable(): HBaseTable = holder

  def setAggrVirtualCols(cols: Array[ExprNodeColumnDesc]): Unit = aggrVirtualCols = cols

  /**
   * Writes into the given StargateContext, so anyone else holding sgc sees the new dimensions too.
   */
  def setDimensions(dimensions: Dimensions): Unit = sgc.dimensions = dimensions
}
