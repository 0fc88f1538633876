package io.zennenex.stargate

import io.zennenex.idbc.StargateDatasource
import io.zennenex.inceptor.InceptorEnv
import io.zennenex.inceptor.stargate.StargateBuilder
import io.zennenex.store.FileTableStore
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.plan.TableDesc
import org.apache.hadoop.io.Writable
import org.apache.spark.rdd.{RDD, StargateRDD}

/**
 * The part of a scan both table readers share: the rows of a store table (tableId, or the table's
 * name when unpartitioned) that pass the pushed filters, and their projection with the columns the
 * scan does not need left null. Columns are named by their upper-cased names.
 */
private[stargate] object StoreTableScan {

  def columnNames(tableDesc: TableDesc): Array[String] =
    tableDesc.getProperties.getProperty("columns").split(",").map(_.toUpperCase)

  def filteredRows(router: String, tableDesc: TableDesc, localHConf: HiveConf, sgc: StargateContext,
                   tableId: String, names: Array[String]): RDD[Array[Any]] = {
    val ds = new StargateDatasource(FileTableStore(localHConf, router),
      if (tableId == null) tableDesc.getTableName else tableId)
    val rows = StargateBuilder.deserializeStargateRdd(new StargateRDD[Writable](InceptorEnv.sc, ds), tableDesc, ds)
    val filterContainer = sgc.filterContainer
    rows.map(_.asInstanceOf[Array[Any]]).filter(row => filterContainer.accept(c => row(names.indexOf(c))))
  }

  def neededColumnsOnly(rows: RDD[Array[Any]], names: Array[String], sgc: StargateContext): RDD[Any] = {
    val needed = sgc.neededColumns.map(_.toUpperCase.split('.')(0)).toSet
    rows.map[Any](row => names.indices.map(i => if (needed.contains(names(i))) row(i) else null).toArray)
  }
}
