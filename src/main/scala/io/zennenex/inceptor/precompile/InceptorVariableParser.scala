package io.zennenex.inceptor.precompile

import org.apache.hadoop.hive.ql.parse.ASTNode
import org.apache.hadoop.hive.ql.plan.ExprNodeVariableDesc
import org.apache.hadoop.hive.ql.precompile.{VariableParseCtx, VariableParser}

/**
  * This class is used to parse Inceptor variable specified by the
  * AST node being passed.
  *
  */
class InceptorVariableParser extends VariableParser {

  /**
   * Throws ClassCastException unless ctx is an InceptorVariableParseCtx.
   */
  override def parseVariable(node: ASTNode, ctx: VariableParseCtx): ExprNodeVariableDesc = {
    // token types: 1166 is a precompile variable node, 36 an identifier
    val varName: String = {
      if (node.getType == 1166) {
        // The variable name is the text of the node's first child.
        node.getChild(0).getText.toLowerCase
      } else if (node.getType == 36) {
        node.getText.toLowerCase
      } else {
        // Any other node type is not a variable.
        return null
      }
    }
    val scope = ctx.asInstanceOf[InceptorVariableParseCtx].scope
    // Names are lowercased before lookup, so scope keys must be lowercase to match.
    val param = scope.get(varName)
    // Unknown names give null rather than an error.
    if (param == null) null
    else new InceptorVariable(param)
  }
}
