// Stand-in for the vendor's Hive DDLWork: the work of a DDL task (here only the drop-table kind is named).
package org.apache.hadoop.hive.ql.plan

class DDLWork(dropTblDesc: DropTableDesc) extends Serializable {
  def this() = this(null)

  def getDropTblDesc: DropTableDesc = dropTblDesc
}
