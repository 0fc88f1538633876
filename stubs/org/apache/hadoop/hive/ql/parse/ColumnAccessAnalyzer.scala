// Stand-in for the vendor's Hive ColumnAccessAnalyzer: the columns a query read, under qualified table names
// (db.table, the session's current database for unqualified names).
package org.apache.hadoop.hive.ql.parse

import scala.collection.JavaConversions._

import org.apache.hadoop.hive.ql.metadata.Hive
import org.apache.hadoop.hive.ql.optimizer.iso.IsoUtils
import org.apache.hadoop.hive.ql.session.SessionState

class ColumnAccessAnalyzer(sem: SemanticAnalyzer) {

  def analyzeColumnAccessQualified: ColumnAccessInfo = {
    val qualified = new ColumnAccessInfo
    for ((table, cols) <- sem.getColumnAccessInfo.getTableToColumnAccessMap) {
      val names = Hive.getQualifiedNames(table)
      val name =
        if (names.length == 1) IsoUtils.makeQualifiedTableName(SessionState.get.getCurrentDatabase, names(0))
        else IsoUtils.makeQualifiedTableName(names(0), names(1))
      qualified.addTableToColumnAccessMap(name)
      cols.foreach(qualified.add(name, _))
    }
    qualified
  }
}
