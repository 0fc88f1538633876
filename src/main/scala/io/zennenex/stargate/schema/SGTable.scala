package io.zennenex.stargate.schema

import java.util

/**
 * A store table: its columns, struct fields flattened to dotted names. columnsMap is keyed by the
 * upper-cased names.
 */
class SGTable(val name: String, val columns: Array[SGColumn]) extends Serializable {
  val columnsMap = new util.HashMap[String, SGColumn]()
  columns.foreach(c => columnsMap.put(c.name.toUpperCase, c))
}
