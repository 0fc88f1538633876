// Stand-in for Hive's ExprNodeEvaluatorFactory.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.ql.plan._

object ExprNodeEvaluatorFactory {
  def get(desc: ExprNodeDesc): ExprNodeEvaluator[_ <: ExprNodeDesc] = desc match {
    case d: ExprNodeColumnDesc => new ExprNodeColumnEvaluator(d)
    case d: ExprNodeConstantDesc => new ExprNodeConstantEvaluator(d)
    case d: ExprNodeGenericFuncDesc => new ExprNodeGenericFuncEvaluator(d)
    case d: ExprNodeFieldDesc => new ExprNodeFieldEvaluator(d)
    // An ExprNodeNullDesc reaches this throw here, while Hive's factory gives it a null evaluator.
    case _ => throw new RuntimeException("Cannot find ExprNodeEvaluator for the exprNodeDesc = " + desc)
  }
}
