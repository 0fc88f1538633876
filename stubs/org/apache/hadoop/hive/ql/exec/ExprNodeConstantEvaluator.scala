// Stand-in for Hive's ExprNodeConstantEvaluator.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc

/**
 * Holds the constant only; unlike Hive's, it never produces the constant's value.
 */
class ExprNodeConstantEvaluator(expr: ExprNodeConstantDesc) extends ExprNodeEvaluator[ExprNodeConstantDesc](expr)
