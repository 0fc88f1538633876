package io.zennenex.stargate

import io.zennenex.stargate.dimension.expression.FunctionType.AggrFunc
import io.zennenex.stargate.expression._
import io.zennenex.stargate.filter.StargateFilter
import io.zennenex.stargate.schema.{SGDecimal, SGLong}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.plan.{ExprNodeDesc, TableDesc}
import org.apache.spark.rdd.RDD

/**
 * Reads a table (index) of the search store: the rows that pass the pushed filters, with the
 * columns the scan does not need left null, sorted by sortedColumn when given and the table is
 * unpartitioned. The index is tableId, or the table's name when unpartitioned. With dimensions
 * set, the store groups and aggregates the rows itself.
 */
class ElasticSearchTableReader(tableDesc: TableDesc, localHConf: HiveConf, sgc: StargateContext) {

  def makeRDDForElasticSearchTable(filter: ExprNodeDesc, sortedColumn: Array[String], desc: Array[Boolean],
                                   orderPushed: Boolean => Unit, tableId: String): RDD[Any] = {
    val names = StoreTableScan.columnNames(tableDesc)
    var result = StoreTableScan.filteredRows("esdrive", tableDesc, localHConf, sgc, tableId, names)
    // Only the scan of an unpartitioned table reads one index; the partitions of a partitioned
    // table are unioned after their scans, so their order is not pushed.
    if (sortedColumn != null && tableId == null && sortedColumn.forall(names.contains(_))) {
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
    val dimensions = sgc.dimensions
    if (dimensions != null) {
      // One row per group: the key columns in place, the other columns null, then one virtual
      // column per aggregate.
      val keys = dimensions.keys.map(_.col.name.toUpperCase)
      result.mapPartitions(_.toArray.groupBy(row => keys.map(k => row(names.indexOf(k)))).iterator.map[Any] {
        case (keyValues, group) =>
          val getters = group.toSeq.map(row => (c: String) => row(names.indexOf(c)))
          names.map(n => if (keys.contains(n)) keyValues(keys.indexOf(n)) else null) ++
            dimensions.aggrs.map(ElasticSearchTableReader.aggregate(_, getters))
      })
    } else {
      StoreTableScan.neededColumnsOnly(result, names, sgc)
    }
  }
}

object ElasticSearchTableReader {

  private def eval(e: Expression, get: String => Any): Any = e match {
    case c: ColumnExpression => get(c.col.name.toUpperCase)
    case c: ConstantExpression => c.value
    case f: FunctionExpression =>
      val (x, y) = (eval(f.children(0), get), eval(f.children(1), get))
      if (x == null || y == null) null
      else if (f.getExprType == SGLong) {
        val (a, b) = (x.asInstanceOf[Number].longValue, y.asInstanceOf[Number].longValue)
        f.funcText match { case "+" => a + b case "-" => a - b case "*" => a * b }
      } else {
        val (a, b) = (x.asInstanceOf[Number].doubleValue, y.asInstanceOf[Number].doubleValue)
        f.funcText match { case "+" => a + b case "-" => a - b case "*" => a * b case "/" => a / b }
      }
  }

  /** The aggregate over a group; avg gives its partial result (sum, count, input). */
  def aggregate(a: AggregationFunctionExpression, rows: Seq[String => Any]): Any = {
    val values = if (a.children.isEmpty) rows else rows.map(eval(a.children(0), _)).filter(_ != null)
    a.getAggrFuncType match {
      case AggrFunc.Count => values.size.toLong
      case AggrFunc.Avg => Array[Any](values.map(_.asInstanceOf[Number].doubleValue).sum, values.size.toLong, null)
      case _ if values.isEmpty => null
      case AggrFunc.Sum => a.getExprType match {
        case SGLong => values.map(_.asInstanceOf[Number].longValue).sum
        case SGDecimal => values.map(_.asInstanceOf[java.math.BigDecimal]).reduce(_ add _)
        case _ => values.map(_.asInstanceOf[Number].doubleValue).sum
      }
      case AggrFunc.Min => values.reduce((x, y) => if (StargateFilter.compare(x, y) <= 0) x else y)
      case AggrFunc.Max => values.reduce((x, y) => if (StargateFilter.compare(x, y) >= 0) x else y)
    }
  }
}
