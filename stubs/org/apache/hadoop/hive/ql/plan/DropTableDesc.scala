// Stand-in for the vendor's Hive DropTableDesc: a DROP TABLE as analyzed (table name as written).
package org.apache.hadoop.hive.ql.plan

class DropTableDesc(tableName: String) extends Serializable {
  def getTableName: String = tableName
}
