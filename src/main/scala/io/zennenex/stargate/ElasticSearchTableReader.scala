package io.zennenex.stargate

import io.zennenex.idbc.StargateDatasource
import io.zennenex.inceptor.InceptorEnv
import io.zennenex.inceptor.stargate.StargateBuilder
import io.zennenex.stargate.filter.StargateFilter
import io.zennenex.store.FileTableStore
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.plan.{ExprNodeDesc, TableDesc}
import org.apache.hadoop.io.Writable
import org.apache.spark.rdd.{RDD, StargateRDD}

/**
 * Reads a table (index) of the search store: the rows that pass the pushed filters, with the
 * columns the scan does not need left null, sorted by sortedColumn when given. The index is
 * tableId, or the table's name when unpartitioned.
 */
class ElasticSearchTableReader(tableDesc: TableDesc, localHConf: HiveConf, sgc: StargateContext) {

  def makeRDDForElasticSearchTable(filter: ExprNodeDesc, sortedColumn: Array[String], desc: Array[Boolean],
                                   orderPushed: Boolean => Unit, tableId: String): RDD[Any] = {
    val ds = new StargateDatasource(FileTableStore(localHConf, "esdrive"),
      if (tableId == null) tableDesc.getTableName else tableId)
    val rows = StargateBuilder.deserializeStargateRdd(new StargateRDD[Writable](InceptorEnv.sc, ds), tableDesc, ds)
    val names = tableDesc.getProperties.getProperty("columns").split(",").map(_.toUpperCase)
    val needed = sgc.neededColumns.map(_.toUpperCase.split('.')(0)).toSet
    val filterContainer = sgc.filterContainer
    var result = rows.map(_.asInstanceOf[Array[Any]]).filter(row => filterContainer.accept(c => row(names.indexOf(c))))
    if (sortedColumn != null && sortedColumn.forall(names.contains(_))) {
      val keys = sortedColumn.map(names.indexOf(_))
      // One partition per index, so sorting it sorts the whole scan.
      result = result.mapPartitions(_.toArray.sortWith { (a, b) =>
        keys.indices.map { i =>
          val (x, y) = (a(keys(i)), b(keys(i)))
          val c = if (x == null) (if (y == null) 0 else -1) else if (y == null) 1 else StargateFilter.compare(x, y)
          if (desc != null && desc(i)) -c else c
        }.find(_ != 0).getOrElse(0) < 0
      }.iterator)
      if (orderPushed != null) orderPushed(true)
    }
    result.map[Any](row => names.indices.map(i => if (needed.contains(names(i))) row(i) else null).toArray)
  }
}
