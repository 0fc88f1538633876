// Stand-in for Hive's ExprNodeEvaluator: the evaluator tree built over a plan expression.
package org.apache.hadoop.hive.ql.exec


abstract class ExprNodeEvaluator[T](expr: T) extends Serializable {
  def getExpr: T = expr

  def getChildren: Array[ExprNodeEvaluator[_]] = null
}
