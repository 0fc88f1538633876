package io.zennenex.inceptor.precompile

import java.util.{HashMap => JHashMap, Map => JMap}

import org.apache.hadoop.hive.ql.precompile.VariableResolveCtx
import org.apache.hive.service.cli.Param

/**
  * This class saves the context used by InceptorVariableResolver's
  * resolveVariable function.
  *
  */
class InceptorVariableResolveCtx extends VariableResolveCtx {
  /**
   * Keys must be lowercase; the resolver lowercases names before lookup.
   */
  var paramVals: JMap[String, Param] = new JHashMap[String, Param]
}
