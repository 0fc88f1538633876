/*
 * When a precompiled statement runs, binds each InceptorVariable to the Param supplied for it
 * under its lowercased name, and can later unresolve it.
 */
package io.zennenex.inceptor.precompile

import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.metadata.HiveException
import org.apache.hadoop.hive.ql.plan.ExprNodeVariableDesc
import org.apache.hadoop.hive.ql.precompile.{VariableResolveCtx, VariableResolver}

/**
  * This class is used when Inceptor executes a precompiled statement.
  *
  */
class InceptorVariableResolver extends VariableResolver {

  override def resolveVariable(variable: ExprNodeVariableDesc, ctx: VariableResolveCtx) {
    val paramVals = ctx.asInstanceOf[InceptorVariableResolveCtx].paramVals
    val paramVal = paramVals.get(variable.
      asInstanceOf[InceptorVariable].param.getName.toLowerCase)
    // A variable with no supplied value fails with a HiveException naming it.
    if (paramVal == null) {
      throw new HiveException(ErrorMsg.UNABLE_TO_RESOLVE_PRECOMPILE_VARIABLE,
        variable.getName)
    }

    // The param is swapped before resolve so the variable's getters report the new Param's type
    // and value.
    variable.asInstanceOf[InceptorVariable].param = paramVal
    variable.resolve(paramVal.getValue)
  }

  override def unresolveVariable(variable: ExprNodeVariableDesc, ctx: VariableResolveCtx) {
    variable.unresolve
  }

}
