// Stand-in for the vendor's Hive ColumnAccessInfo: the columns accessed, per table.
package org.apache.hadoop.hive.ql.parse

import java.util.{LinkedHashMap, LinkedHashSet, Map => JMap, Set => JSet}

class ColumnAccessInfo {
  private val tableToColumnAccessMap: JMap[String, JSet[String]] = new LinkedHashMap[String, JSet[String]]

  def add(table: String, col: String): Unit = {
    addTableToColumnAccessMap(table)
    tableToColumnAccessMap.get(table).add(col)
  }

  def addTableToColumnAccessMap(table: String): Unit = {
    if (!tableToColumnAccessMap.containsKey(table)) {
      tableToColumnAccessMap.put(table, new LinkedHashSet[String])
    }
  }

  def getTableToColumnAccessMap: JMap[String, JSet[String]] = tableToColumnAccessMap
}
