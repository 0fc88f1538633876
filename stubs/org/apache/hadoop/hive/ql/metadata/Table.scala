// Stand-in for the vendor's Hive ql.metadata.Table (with its range-partitioned flag): the storage
// handler is named by the "storage_handler" parameter, as in Hive.
package org.apache.hadoop.hive.ql.metadata

import java.util

import org.apache.hadoop.hive.metastore.api.FieldSchema

/**
 * dbName is kept nowhere here, unlike Hive's Table, which keeps it for getDbName.
 */
class Table(dbName: String, tableName: String) extends Serializable {
  private val parameters = new util.HashMap[String, String]()
  private var partCols: util.List[FieldSchema] = new util.ArrayList[FieldSchema]()
  private var rangePartitioned = false
  @transient private var storageHandler: HiveStorageHandler = _

  def getTableName: String = tableName

  def getParameters: util.Map[String, String] = parameters

  def setProperty(name: String, value: String): Unit = parameters.put(name, value)

  def getProperty(name: String): String = parameters.get(name)

  def getPartCols: util.List[FieldSchema] = partCols

  def setPartCols(cols: util.List[FieldSchema]): Unit = partCols = cols

  def isPartitioned: Boolean = partCols != null && !partCols.isEmpty

  def isRangePartitioned: Boolean = rangePartitioned

  def setRangePartitioned(b: Boolean): Unit = rangePartitioned = b

  def getStorageHandler(): HiveStorageHandler = {
    if (storageHandler == null && getProperty("storage_handler") != null) {
      // A failed class load escapes as it is here; Hive wraps it in a RuntimeException.
      storageHandler = Class.forName(getProperty("storage_handler")).newInstance().asInstanceOf[HiveStorageHandler]
    }
    storageHandler
  }
}
