// Stand-in for the vendor's Hive VariableParseCtx: the variables found while parsing a precompiled statement.
package org.apache.hadoop.hive.ql.precompile

import org.apache.hadoop.hive.ql.parse.ASTNode
import org.apache.hadoop.hive.ql.plan.ExprNodeVariableDesc

trait VariableParseCtx {
  def addVariable(node: ASTNode, variable: ExprNodeVariableDesc): Unit

  def getVariables(): java.util.Collection[ExprNodeVariableDesc]
}
