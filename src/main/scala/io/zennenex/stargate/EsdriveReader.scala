/*
 * Turns table scans over an Elasticsearch storage handler into an RDD, and can push an ORDER BY
 * down to the scan. fit and router claim the scan. getRdd then builds an ElasticSearchTable
 * holder. In local mode only, findOrderedColumn walks the operator chain below the scan, tracking
 * column renames through select operators, and fillOrderedColumnInLocalMode turns the final sort
 * keys into columns and directions. The columns, directions and extract operator gathered on the
 * holder go to ElasticSearchTableReader together with the scan's filter.
 */
package io.zennenex.stargate

import java.util

import io.zennenex.esdrive.{ElasticSearchConstants, ElasticSearchStorageHandler}
import io.zennenex.inceptor.execution._
import io.zennenex.inceptor.optimization.RuntimeOptimizationUtilities
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.metadata.Table
import org.apache.hadoop.hive.ql.plan._
import org.apache.hadoop.mapred.JobConf
import org.apache.spark.Logging
import org.apache.spark.rdd.RDD

import scala.collection.JavaConversions._
import scala.collection.mutable

class EsdriveReader extends StargateReader with Logging {
  /**
   * Claims the scan when the handler's class name contains this substring, compared
   * case-insensitively, so any handler whose name has the fragment matches. A scan with no handler
   * is never claimed.
   */
  override def fit(tsOp: TableScanOperator, sgc: StargateContext): Boolean = {
    val storageHandler = DSUtilities.getStorageHandler(tsOp)
    if (storageHandler == null) {
      false
    } else {
      storageHandler.getClass.getName.toLowerCase.contains("elasticsearchstoragehandler")
    }
  }

  override def router(): String = "esdrive"

  /**
   * Aggregation pushdown is considered only in local mode and only for tables not marked external.
   * In that case ElasticSearchConstants makes the decision.
   */
  override def isDimensionsEnabled(tsOp: TableScanOperator): Boolean = {
    if (RuntimeOptimizationUtilities.isLocalMode(tsOp.hconf())) {
      if (isExternalTable(tsOp.table())) {
        false
      } else {
        ElasticSearchConstants.shouldAggPushDown(tsOp.stargateContext())
      }
    } else {
      false
    }
  }

  /**
   * A table counts as external only when its EXTERNAL parameter equals TRUE, ignoring case. A null
   * table, a null parameter map or a missing key gives false.
   */
  def isExternalTable(table: Table): Boolean = {
    if (table == null) {
      false
    } else {
      val params: util.Map[String, String] = table.getParameters
      if (params == null) {
        false
      } else {
        "TRUE".equalsIgnoreCase(params.get("EXTERNAL"))
      }
    }
  }

  override def getRdd(tsOp: TableScanOperator, stargateURI: StargateURI): RDD[Any] = {
    val tableDesc: TableDesc = tsOp.tableDesc()
    val localHConf: HiveConf = tsOp.localHConf()
    val stargateContext: StargateContext = tsOp.stargateContext()
    val filterNodeDesc: ExprNodeDesc = tsOp.filterNodeDesc()
    val elasticSearchTable: ElasticSearchTable = new ElasticSearchTable(
      tsOp.table(), tsOp.tableDesc(), tsOp.localHConf())
    // The sort search runs only in local mode, so in cluster mode sortedColumn, desc and
    // sortedOperator stay null and no ordering is passed on. The walk starts at the scan itself
    // with an empty rename map.
    if (elasticSearchTable.isElasticSearchTable && RuntimeOptimizationUtilities
      .isLocalMode(localHConf)) {
      findOrderedColumn(tsOp, new util.HashMap[String, String](), elasticSearchTable)
    }

    val esdriveReader: ElasticSearchTableReader = new ElasticSearchTableReader(
      tableDesc, localHConf, stargateContext)
    esdriveReader.makeRDDForElasticSearchTable(
      filterNodeDesc,
      elasticSearchTable.sortedColumn,
      elasticSearchTable.desc,
      if (elasticSearchTable.sortedOperator == null) {
        null
      } else {
        (x: Boolean) => elasticSearchTable.sortedOperator.orderKeyPushedDown_=(x)
      },
      stargateURI.tableId)
  }

  override def readerPriority(): StargateReader.High.type = StargateReader.High

  /**
   * 从tableScanOpt的子树中找到order by的column，保存在elasticSearchTable中
   */
  private def findOrderedColumn(operator: Operator[_],
                                columnTranslationMap: util.HashMap[String, String],
                                elasticSearchTable: ElasticSearchTable): Unit = {
    // Only single-child chains are followed. A branch stops the walk, and so does any operator
    // type not matched here.
    operator match {
      case tsOp: TableScanOperator =>
        if (tsOp.childOperators != null && tsOp.childOperators.length == 1) {
          findOrderedColumn(tsOp.childOperators()(0), columnTranslationMap, elasticSearchTable)
        }
      case filterOp: FilterOperator =>
        if (filterOp.childOperators != null && filterOp.childOperators.length == 1) {
          findOrderedColumn(filterOp.childOperators()(0), columnTranslationMap, elasticSearchTable)
        }
      case selOp: SelectOperator =>
        // Composes renames. If an earlier entry maps A to B and this select maps B to C, that
        // entry becomes A to C; otherwise B to C is added. All names are stored upper-cased, and
        // exists stops at the first matching entry.
        val symbolMap: mutable.HashMap[String, String] = selOp.inputKey2OutputKey
        for ((key, value) <- symbolMap) {
          val find: Boolean = columnTranslationMap.exists(kvs => {
            if (kvs._2.equalsIgnoreCase(key.toUpperCase)) {
              columnTranslationMap.put(kvs._1.toUpperCase, value.toUpperCase)
              true
            } else {
              false
            }
          })
          if (!find) {
            columnTranslationMap.put(key.toUpperCase, value.toUpperCase)
          }
        }
        if (selOp.childOperators != null && selOp.childOperators.length == 1) {
          findOrderedColumn(selOp.childOperators()(0), columnTranslationMap, elasticSearchTable)
        }
      case reduceSinkOp: ReduceSinkOperator =>
        if (reduceSinkOp.childOperators != null && reduceSinkOp.childOperators.length == 1) {
          // The order string holds one character per sort key. Pushdown is tried only when that
          // string is non-empty and the reduce sink feeds straight into an extract operator.
          val orderInfo: String = reduceSinkOp.getConf().getOrder
          if (orderInfo == null || orderInfo.isEmpty) {
            // Do nothing
          } else {
            reduceSinkOp.childOperators()(0) match {
              case extOpt: ExtractOperator =>
                fillOrderedColumnInLocalMode(extOpt, columnTranslationMap,
                  orderInfo, elasticSearchTable)
              case _ => ;
            }
          }
        }
      case _ =>
      // Ignore other operators.
    }
  }

  private def fillOrderedColumnInLocalMode(
                                            childOpt: ExtractOperator,
                                            columnTranslationMap: util.HashMap[String, String],
                                            orderInfo: String, elasticSearchTable: ElasticSearchTable): Unit = {
    // (col_after -> col_before)
    val cmap: util.HashMap[String, String] = new util.HashMap[String, String]
    // Inverting the map turns output names back into the table's own column names. If two
    // originals map to the same output name, whichever is put last wins.
    for ((key, value) <- mapAsScalaMap(columnTranslationMap)) {
      cmap.put(value, key)
    }

    // Each extract key is upper-cased and each dot-separated part is mapped back; with C to A in
    // cmap, "C" becomes "A". Keys that are neither column nor field expressions become empty
    // strings.
    val keys: mutable.Buffer[String] = asScalaBuffer(childOpt.getKeys)
      .map(expr => {
        if (expr.isInstanceOf[ExprNodeColumnDesc]) {
          val col: String = expr.asInstanceOf[ExprNodeColumnDesc].getColumn.toUpperCase
          col.split('.').map(word =>
            mapAsScalaMap(cmap).getOrElse(word, word)).mkString(".")
        } else if (expr.isInstanceOf[ExprNodeFieldDesc]) {
          val col: String = expr.asInstanceOf[ExprNodeFieldDesc].getExprString.toUpperCase
          col.split('.').map(word =>
            mapAsScalaMap(cmap).getOrElse(word, word)).mkString(".")
        } else {
          ""
        }
      })
    if (elasticSearchTable.isElasticSearchTable) {
      elasticSearchTable.sortedColumn = keys.toArray
      // The key count must equal the order-string length. Two keys with "+-" pass, while two keys
      // with "+" clear sortedColumn so nothing is pushed down; an empty key list is cleared too.
      if (elasticSearchTable.sortedColumn != null && orderInfo != null
        && (elasticSearchTable.sortedColumn.length == 0 || elasticSearchTable.sortedColumn
        .length != orderInfo.length())) {
        log.warn("Sorted key length is not equal with orderinfo length, so can" +
          "'t push order by down into table scan operator.")
        elasticSearchTable.sortedColumn = null
      } else if (elasticSearchTable.sortedColumn != null && orderInfo == null) {
        elasticSearchTable.desc = new Array[Boolean](elasticSearchTable.sortedColumn.length)
        var i: Int = 0
        while (i < elasticSearchTable.desc.length) {
          elasticSearchTable.desc(i) = true
          i += 1
        }
      } else if (elasticSearchTable.sortedColumn != null && orderInfo != null) {
        elasticSearchTable.desc = new Array[Boolean](elasticSearchTable.sortedColumn.length)
        var i: Int = 0
        while (i < elasticSearchTable.desc.length) {
          // '-' marks descending, so "+-" gives desc = [false, true].
          elasticSearchTable.desc(i) = if (orderInfo.charAt(i) == '-') true else false
          i += 1
        }
        // Keeping the extract operator lets getRdd build the callback that records whether the
        // ordering was pushed down.
        elasticSearchTable.sortedOperator = childOpt
        log.info("Pushdown sorted column : " +
          elasticSearchTable.sortedColumn.mkString(",") +
          elasticSearchTable.desc.map(x => if (x) "(-)" else "(+)").mkString(",") +
          " into hbase inputformat.")
      }
    }
  }

  /**
   * Per-scan holder for the sort pushdown state that findOrderedColumn fills in and getRdd reads.
   */
  class ElasticSearchTable(table: Table,
                           tableDesc: TableDesc,
                           hiveConf: HiveConf) {
    val isElasticSearchTable: Boolean = table.getStorageHandler
      .isInstanceOf[ElasticSearchStorageHandler]
    var sortedColumn: Array[String] = null
    var desc: Array[Boolean] = null
    var sortedOperator: ExtractOperator = null

    /**
     * No JobConf is created in local mode, so copyJobConf copies nothing there.
     */
    val jobConf = if (RuntimeOptimizationUtilities.isLocalMode(hiveConf)) {
      null
    } else {
      new JobConf()
    }
    if (isElasticSearchTable) {
      copyJobConf(jobConf)
    }

    /**
     * Copies each table-descriptor property into the job configuration as a string. A null
     * property set or a null job is skipped.
     */
    def copyJobConf(job: JobConf) {
      val jobProperties = tableDesc.getProperties
      if (jobProperties != null && job != null) {
        val iter = jobProperties.entrySet().iterator()
        while (iter.hasNext) {
          val entry = iter.next()
          job.set(entry.getKey.toString, entry.getValue.toString)
        }
      }
    }
  }
}
