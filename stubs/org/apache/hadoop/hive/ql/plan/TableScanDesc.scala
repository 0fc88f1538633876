// Stand-in for the vendor's Hive TableScanDesc (with its db link and index column).
package org.apache.hadoop.hive.ql.plan

class TableScanDesc(alias: String) extends Serializable {
  private var dbLink: DbLinkDesc = _
  private var indexColumn: String = _

  def isDbLinkTable: Boolean = dbLink != null

  def getDbLink: DbLinkDesc = dbLink

  def setDbLink(link: DbLinkDesc): Unit = dbLink = link

  def getIndexColumn: String = indexColumn

  def setIndexColumn(columns: String): Unit = indexColumn = columns
}
