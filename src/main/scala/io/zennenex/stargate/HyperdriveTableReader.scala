package io.zennenex.stargate

import io.zennenex.idbc.StargateDatasource
import io.zennenex.inceptor.InceptorEnv
import io.zennenex.inceptor.stargate.StargateBuilder
import io.zennenex.store.FileTableStore
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.plan.{ExprNodeDesc, TableDesc}
import org.apache.hadoop.io.Writable
import org.apache.spark.rdd.{RDD, StargateRDD}

/**
 * Reads a table of the hyperdrive store: the rows that pass the pushed filters, with the columns
 * the scan does not need left null. The table is tableId, or the table's name when unpartitioned.
 */
class HyperdriveTableReader(tableDesc: TableDesc, localHConf: HiveConf, sgc: StargateContext) {

  def makeRDDForHyperdriveTable(filter: ExprNodeDesc, sortedColumn: Array[String], desc: Array[Boolean],
                                orderPushed: Boolean => Unit, tableId: String): RDD[Any] = {
    val ds = new StargateDatasource(FileTableStore(localHConf, "hyperdrive"),
      if (tableId == null) tableDesc.getTableName else tableId)
    val rows = StargateBuilder.deserializeStargateRdd(new StargateRDD[Writable](InceptorEnv.sc, ds), tableDesc, ds)
    val names = tableDesc.getProperties.getProperty("columns").split(",").map(_.toUpperCase)
    val needed = sgc.neededColumns.map(_.toUpperCase.split('.')(0)).toSet
    val filterContainer = sgc.filterContainer
    rows.map(_.asInstanceOf[Array[Any]]).filter(row => filterContainer.accept(c => row(names.indexOf(c))))
      .map[Any](row => names.indices.map(i => if (needed.contains(names(i))) row(i) else null).toArray)
  }
}
