package io.zennenex.inceptor

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.Driver
import org.apache.hadoop.hive.ql.parse.ParseContext

/** The engine's driver: runs every statement of a session while use.ngmr is on. */
class InceptorDriver(conf: HiveConf) extends Driver(conf) {
  // The work of the statement last precompiled.
  val operatorVariableContext = new OperatorVariableContext
}

class OperatorVariableContext {
  var currentWork: PrecompiledWork = _
}

class PrecompiledWork(val pctx: ParseContext)
