// Stand-in for Hive's ExprNodeFieldEvaluator.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.ql.plan.ExprNodeFieldDesc

class ExprNodeFieldEvaluator(expr: ExprNodeFieldDesc) extends ExprNodeEvaluator[ExprNodeFieldDesc](expr) {
  /**
   * Builds a fresh child evaluator on each call, where Hive's returns the one made once.
   */
  override def getChildren: Array[ExprNodeEvaluator[_]] = Array(ExprNodeEvaluatorFactory.get(expr.getDesc))
}
