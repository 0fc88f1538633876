// Stand-in for the vendor's Hive IsoUtils: table-name helpers.
package org.apache.hadoop.hive.ql.optimizer.iso

object IsoUtils {
  def makeQualifiedTableName(dbName: String, tableName: String): String = dbName + "." + tableName
}
