package io.zennenex.inceptor.execution

/**
 * The sort a scan may hand to its store: upper-cased column names, descending flags, and the
 * operator to tell when the store delivered the rows sorted.
 */
class HBaseTable extends Serializable {
  var sortedColumn: Array[String] = null
  var desc: Array[Boolean] = null
  var sortedOperator: ExtractOperator = null
}
