// Stand-in for Hive's ExprNodeGenericFuncEvaluator.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc

import scala.collection.JavaConverters._

/**
 * Keeps only the child evaluators; Hive's also creates and runs the call's GenericUDF.
 */
class ExprNodeGenericFuncEvaluator(expr: ExprNodeGenericFuncDesc)
  extends ExprNodeEvaluator[ExprNodeGenericFuncDesc](expr) {
  private val children: Array[ExprNodeEvaluator[_]] = expr.getChildren.asScala.map(ExprNodeEvaluatorFactory.get).toArray

  override def getChildren: Array[ExprNodeEvaluator[_]] = children
}
