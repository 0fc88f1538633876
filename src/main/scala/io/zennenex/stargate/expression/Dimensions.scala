package io.zennenex.stargate.expression

import io.zennenex.stargate.schema.SGColumn

/**
 * A group-by a store computes for a scan: the key columns, the aggregates, and the virtual
 * columns (_stargate_virtual_col<i>) in which the store returns the aggregates.
 */
class Dimensions(val keys: List[ColumnExpression], val aggrs: List[AggregationFunctionExpression])
  extends Serializable {
  var aggrVirtualSGCols: Array[SGColumn] = null

  def isDimensionsValid: Boolean = keys.forall(_.checkValid()) && aggrs.forall(_.checkValid())

  def setAggrVirtualSGCols(cols: Array[SGColumn]): Unit = aggrVirtualSGCols = cols

  override def toString: String = "Dimensions(keys=%s, aggrs=%s)".format(keys.mkString(","), aggrs.mkString(","))
}
