// Stand-in for the vendor's Hive VariableResolver: gives a precompiled statement's variables their values.
package org.apache.hadoop.hive.ql.precompile

import org.apache.hadoop.hive.ql.plan.ExprNodeVariableDesc

trait VariableResolver {
  def resolveVariable(variable: ExprNodeVariableDesc, ctx: VariableResolveCtx): Unit

  def unresolveVariable(variable: ExprNodeVariableDesc, ctx: VariableResolveCtx): Unit
}
