// Stand-in for Hive's ExprNodeColumnEvaluator.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc

/**
 * Holds the column only; unlike Hive's, it cannot initialize or evaluate rows.
 */
class ExprNodeColumnEvaluator(expr: ExprNodeColumnDesc) extends ExprNodeEvaluator[ExprNodeColumnDesc](expr)
