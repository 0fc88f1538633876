package io.zennenex.stargate

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.plan.{ExprNodeDesc, TableDesc}
import org.apache.spark.rdd.RDD

/**
 * Reads a table of the hyperdrive store: the rows that pass the pushed filters, with the columns
 * the scan does not need left null. The table is tableId, or the table's name when unpartitioned.
 */
class HyperdriveTableReader(tableDesc: TableDesc, localHConf: HiveConf, sgc: StargateContext) {

  def makeRDDForHyperdriveTable(filter: ExprNodeDesc, sortedColumn: Array[String], desc: Array[Boolean],
                                orderPushed: Boolean => Unit, tableId: String): RDD[Any] = {
    val names = StoreTableScan.columnNames(tableDesc)
    StoreTableScan.neededColumnsOnly(
      StoreTableScan.filteredRows("hyperdrive", tableDesc, localHConf, sgc, tableId, names), names, sgc)
  }
}
