/*
 * Filter node of the operator DAG, holding its predicate plus the virtual aggregate columns and
 * skip-filter flag that its setters record.
 */
package io.zennenex.inceptor.execution

import org.apache.hadoop.hive.ql.plan.{ExprNodeColumnDesc, ExprNodeDesc}

class FilterOperator(predicate: ExprNodeDesc) extends Operator[ExprNodeDesc] {
  var aggrVirtualCols: Array[ExprNodeColumnDesc] = null
  var skipFilter = false

  def getPredicate: ExprNodeDesc = predicate

  def setAggrVirtualCols(cols: Array[ExprNodeColumnDesc]): Unit = aggrVirtualCols = cols

  def setIsDimensionsEnabledAndSkipFilter(b: Boolean): Unit = skipFilter = b
}
