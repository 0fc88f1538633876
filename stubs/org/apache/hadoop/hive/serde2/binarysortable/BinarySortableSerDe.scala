// Stand-in for the vendor's Hive BinarySortableSerDe: only its set-up from the table properties.
package org.apache.hadoop.hive.serde2.binarysortable

import java.util.Properties

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.serde.serdeConstants

class BinarySortableSerDe {
  var columnNames: Array[String] = _
  var columnTypes: Array[String] = _
  /** One flag per column: true for ascending ('+'), false for descending ('-'). */
  var columnSortOrderIsAsc: Array[Boolean] = _

  def initialize(conf: Configuration, tbl: Properties): Unit = {
    val names = tbl.getProperty(serdeConstants.LIST_COLUMNS, "")
    columnNames = if (names.isEmpty) Array() else names.split(",")
    val types = tbl.getProperty(serdeConstants.LIST_COLUMN_TYPES, "")
    columnTypes = if (types.isEmpty) Array() else types.split(",")
    val order = tbl.getProperty(serdeConstants.SERIALIZATION_SORT_ORDER, "")
    columnSortOrderIsAsc = columnNames.indices.map(i => i >= order.length || order.charAt(i) != '-').toArray
  }
}
