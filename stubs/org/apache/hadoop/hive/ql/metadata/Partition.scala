// Stand-in for Hive's ql.metadata.Partition.
package org.apache.hadoop.hive.ql.metadata

import java.util.LinkedHashMap

class Partition(table: Table, spec: LinkedHashMap[String, String], location: String) extends Serializable {
  def getTable: Table = table

  def getSpec: LinkedHashMap[String, String] = spec

  def getLocation: String = location
}
