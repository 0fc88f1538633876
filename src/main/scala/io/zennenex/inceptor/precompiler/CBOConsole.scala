package io.zennenex.inceptor.precompiler

import org.apache.hadoop.hive.metastore.api.Schema
import org.apache.hadoop.hive.ql.session.SessionState

/**
 * The console of the cost-based optimizer. It claims the cbo_ commands, each a setting of the session:
 * "cbo_name=value" sets it, "cbo_name" prints it to the session's output.
 */
class CBOConsole {
  def execute(cmd: String, ss: SessionState): Boolean = {
    if (!cmd.toLowerCase.startsWith("cbo_")) return false
    val kv = cmd.trim.stripSuffix(";").split("=", 2).map(_.trim)
    if (kv.length == 2) ss.getConf.set(kv(0), kv(1)) else ss.out.println(kv(0) + "=" + ss.getConf.get(kv(0)))
    true
  }

  def getSchema(): Schema = new Schema()
}
