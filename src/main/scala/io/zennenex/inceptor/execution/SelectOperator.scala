/*
 * Select node of the operator DAG: holds a map from input to output column names and the virtual
 * aggregate columns given to its setter.
 */
package io.zennenex.inceptor.execution

import org.apache.hadoop.hive.ql.plan.{ExprNodeColumnDesc, ExprNodeDesc}

import scala.collection.mutable

class SelectOperator extends Operator[ExprNodeDesc] {
  /** Input column name to output column name. */
  val inputKey2OutputKey = new mutable.HashMap[String, String]()
  var aggrVirtualCols: Array[ExprNodeColumnDesc] = null

  def setAggrVirtualCols(cols: Array[ExprNodeColumnDesc]): Unit = aggrVirtualCols = cols
}
