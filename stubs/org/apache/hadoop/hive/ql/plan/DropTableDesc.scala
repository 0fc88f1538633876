// Stand-in for the vendor's Hive DropTableDesc: a DROP TABLE as analyzed (table name as written).
package org.apache.hadoop.hive.ql.plan

import java.util.{ArrayList, List => JList, Map => JMap}

class DropTableDesc(tableName: String, ifExists: Boolean,
                    partSpecs: JList[JMap[String, String]] = new ArrayList[JMap[String, String]])
  extends Serializable {
  def getTableName: String = tableName

  def getIfExists: Boolean = ifExists

  def getPartSpecs: JList[JMap[String, String]] = partSpecs
}
