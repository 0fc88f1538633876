/*
 * Builds the StargateContext for a Hive table scan and wraps Stargate RDDs so that they yield
 * deserialized rows. build flattens the table's row inspector into SGColumn entries and wraps them
 * in an SGTable. It then hands a pushed-down filter to StargateFilterGenerator and records the
 * needed columns, any db-link JDBC arguments and the index column names on the context.
 * deserializeStargateRdd runs a StargateSerDe over each partition using the table's properties.
 */
package io.zennenex.inceptor.stargate

import java.util

import io.zennenex.idbc.{StargateDatasource, StargateSerDe}
import io.zennenex.stargate.StargateContext
import io.zennenex.stargate.index.{Index, IndexList}
import io.zennenex.stargate.schema.{SGColumn, SGString, SGTable}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.ql.exec._
import org.apache.hadoop.hive.ql.metadata.Table
import org.apache.hadoop.hive.ql.plan.{ExprNodeDesc, TableDesc}
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, StructObjectInspector}
import org.apache.hadoop.io.Writable
import org.apache.spark.Logging
import org.apache.spark.rdd.{RDD, StargateJdbcRDD, StargateRDD}

import scala.collection.JavaConversions._
import scala.collection.mutable.{ArrayBuffer, HashSet}

object StargateBuilder extends Logging {
  /**
   * Appended for each field that is neither primitive nor struct, so the column array still has
   * one entry per leaf field.
   */
  val INVALID_SGCOLUMN: SGColumn = new SGColumn("", SGString)

  def build(filterNodeDesc: ExprNodeDesc, table: Table, tableDesc: TableDesc,
            localHiveConf: Configuration, hiveOp: TableScanOperator): StargateContext = {
    // Names are upper-cased so the partition check is case-insensitive; an unpartitioned table
    // marks no column as a partition column.
    val partCols =
      if (table.isPartitioned) {
        table.getPartCols.map(_.getName.toUpperCase).toSet
      } else {
        EmptySet
      }
    val columns = new ArrayBuffer[SGColumn]()

    // Flattens struct fields into dotted column names; unsupported types become INVALID_SGCOLUMN
    def dfsGetColumnInfo(oi: ObjectInspector, colName: String) {
      val isPartCol = partCols.contains(colName.toUpperCase)
      oi.getCategory match {
        case Category.PRIMITIVE =>
          val column = new SGColumn(colName, StargateUtils.getTypeFromOI(oi), isPartCol)
          columns += column
        case Category.STRUCT =>
          val soi = oi.asInstanceOf[StructObjectInspector]
          for (a <- soi.getAllStructFieldRefs) {
            // With the root prefix "", field x becomes "x" and field y inside x becomes "x.y".
            // Only top-level names can match a partition column.
            dfsGetColumnInfo(a.getFieldObjectInspector,
              (if (colName.isEmpty) "" else "%s.".format(colName)) + a.getFieldName)
          }
        case _ =>
          logWarning("Can't support non-primitive type %s".format(oi.getCategory.toString))
          columns += INVALID_SGCOLUMN
      }
    }

    val oi = tableDesc.getDeserializer(localHiveConf).getObjectInspector
    // The root struct's fields become top-level columns.
    dfsGetColumnInfo(oi, "")
    val sgTable = new SGTable(tableDesc.getTableName, columns.toArray)
    val sgc = new StargateContext(localHiveConf, sgTable)
    if (filterNodeDesc != null) {
      val conditionEvaluator = ExprNodeEvaluatorFactory.get(filterNodeDesc)
      // Only the effect on sgc is kept; any return value is discarded.
      new StargateFilterGenerator(sgc, localHiveConf).generateFilters(conditionEvaluator)
    }
    // Both lists must be present. Otherwise every column is needed in table order: three columns
    // give IDs 0, 1, 2 with their names.
    if (hiveOp.getNeededColumnIDs != null && hiveOp.getNeededColumns != null) {
      sgc.neededColumnIDs = hiveOp.getNeededColumnIDs.map(_.toInt).toArray
      sgc.neededColumns = hiveOp.getNeededColumns.map(s => s).toArray
    } else {
      sgc.neededColumnIDs = new Array[Int](sgTable.columns.length)
      sgc.neededColumns = new Array[String](sgTable.columns.length)
      sgTable.columns.zipWithIndex.foreach {
        case (col, i) =>
          sgc.neededColumnIDs(i) = i
          sgc.neededColumns(i) = col.name
      }
    }
    if (hiveOp.getConf.isDbLinkTable) {
      val dblink = hiveOp.getConf.getDbLink
      sgc.putArgumentsOnce(StargateJdbcRDD.JdbcURLKey, dblink.getService)
      sgc.putArgumentsOnce(StargateJdbcRDD.JdbcUserKey, dblink.getUserName)
      sgc.putArgumentsOnce(StargateJdbcRDD.JdbcPasswordKey, dblink.getPwd)
    }
    val indexName = hiveOp.getConf.getIndexColumn
    // For example, "a,b" gives two Index entries with empty position lists; repeated names
    // collapse in the set.
    if (indexName != null && !indexName.isEmpty) {
      val indexHashSet = new HashSet[Index]()
      for (s <- indexName.split(',')) {
        indexHashSet += new Index(s, new util.ArrayList[Int]())
      }
      sgc.indexList = new IndexList(indexHashSet)
    }
    sgc
  }

  def deserializeStargateRdd(rdd: StargateRDD[_], tableDesc: TableDesc,
                             sgDataSource: StargateDatasource): RDD[_] = {
    val _properties = tableDesc.getProperties
    // Each partition builds its own SerDe, so the closure captures only the properties and the
    // datasource.
    rdd.mapPartitions { part =>
      val der = new StargateSerDe
      der.initStargateDatasource(sgDataSource)
      der.initialize(null, _properties)
      part.map(r => der.deserialize(r.asInstanceOf[Writable]))
    }
  }

  /**
   * Shared across calls; build only reads it.
   */
  private val EmptySet = new HashSet[String]()
}
