// Stand-in for the vendor's Hive map-side group-by operator, as far as the engine's operator DAG
// and the store aggregation push-down use it.
package org.apache.hadoop.hive.ql.exec

import io.zennenex.inceptor.execution.Operator
import org.apache.hadoop.hive.ql.plan.{ExprNodeColumnDesc, GroupByDesc}

class GroupByPreShuffleOperator(val desc: GroupByDesc) extends Operator[GroupByDesc] {
  var aggrVirtualCols: Array[ExprNodeColumnDesc] = null
  var readsVirtualCols = false

  def setAggrVirtualCols(cols: Array[ExprNodeColumnDesc]): Unit = aggrVirtualCols = cols

  /** Re-initialises the operator, which then reads its aggregates from the virtual columns. */
  def initializeMasterOnAll(): Unit = readsVirtualCols = aggrVirtualCols != null
}
