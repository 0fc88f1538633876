package io.zennenex.stargate

import org.apache.hadoop.fs.Path
import org.apache.hadoop.hive.ql.metadata.Table

/**
 * A star://router/tableId location together with the table to create or drop there.
 */
class StargatePath(orgPath: String, table: Table) extends Path(orgPath) {
  def getOrgPath: String = orgPath

  def getTable: Table = table
}
