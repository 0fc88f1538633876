/*
 * Builds an RDD, at high priority, for table scans whose storage handler class name contains
 * "hyperdrive", compared case-insensitively. getRdd hands HyperdriveTableReader the scan's filter,
 * along with the sort columns, directions and extract operator already held on the scan's
 * hbaseTable.
 */
package io.zennenex.stargate

import io.zennenex.inceptor.execution._
import org.apache.hadoop.hive.ql.plan._
import org.apache.spark.rdd.RDD

class HyperdriveReader extends StargateReader {
  override def fit(tsOp: TableScanOperator, sgc: StargateContext): Boolean = {
    val storageHandler = DSUtilities.getStorageHandler(tsOp)
    if (storageHandler == null) {
      false
    } else {
      storageHandler.getClass.getName.toLowerCase.contains("hyperdrive")
    }
  }

  override def router(): String = "hyperdrive"

  override def getRdd(tsOp: TableScanOperator, stargateURI: StargateURI): RDD[Any] = {
    val tableDesc: TableDesc = tsOp.tableDesc()
    val localHConf = tsOp.localHConf()
    val stargateContext: StargateContext = tsOp.stargateContext()
    val filterNodeDesc: ExprNodeDesc = tsOp.filterNodeDesc()
    val hbaseTable = tsOp.hbaseTable()
    val hyperdriveReader: HyperdriveTableReader =
      new HyperdriveTableReader(tableDesc, localHConf, stargateContext)
    hyperdriveReader.makeRDDForHyperdriveTable(
      filterNodeDesc,
      hbaseTable.sortedColumn,
      hbaseTable.desc,
      if (hbaseTable.sortedOperator == null) null else (x: Boolean) => hbaseTable.sortedOperator.orderKeyPushedDown_=(x),
      stargateURI.tableId)
  }

  override def readerPriority(): StargateReader.High.type = StargateReader.High
}
