/*
 * Parse context for precompiled statements: scope holds the Params the parser looks up by
 * lowercased name, and each variable the parser finds is collected in order.
 */
package io.zennenex.inceptor.precompile

import java.util
import java.util.{ArrayList => JArrayList, List => JList, Map => JMap}

import org.apache.hadoop.hive.ql.parse.ASTNode
import org.apache.hadoop.hive.ql.plan.ExprNodeVariableDesc
import org.apache.hadoop.hive.ql.precompile.VariableParseCtx
import org.apache.hive.service.cli.Param

/**
  * This class saves the context that is used by InceptorVariableParser.
  *
  */
class InceptorVariableParseCtx(val scope: JMap[String, Param])
  extends VariableParseCtx {
  private val variables: JList[ExprNodeVariableDesc] = new JArrayList[ExprNodeVariableDesc]

  /**
   * The AST node is ignored, and repeats are kept, so a variable added twice appears twice in
   * getVariables.
   */
  override def addVariable(node: ASTNode, variable: ExprNodeVariableDesc) {
    variables.add(variable)
  }

  override def getVariables(): util.Collection[ExprNodeVariableDesc] = variables
}
