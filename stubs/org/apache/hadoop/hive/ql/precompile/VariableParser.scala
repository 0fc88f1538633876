// Stand-in for the vendor's Hive VariableParser: finds the variable a parsed statement's node stands for.
package org.apache.hadoop.hive.ql.precompile

import org.apache.hadoop.hive.ql.parse.ASTNode
import org.apache.hadoop.hive.ql.plan.ExprNodeVariableDesc

trait VariableParser {
  /** The variable the node stands for, or null when it stands for none. */
  def parseVariable(node: ASTNode, ctx: VariableParseCtx): ExprNodeVariableDesc
}
