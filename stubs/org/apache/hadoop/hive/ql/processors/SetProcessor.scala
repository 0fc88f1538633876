// Stand-in for Hive's SetProcessor: `k=v` sets a setting of the session, `k` prints it to the session.
package org.apache.hadoop.hive.ql.processors

import org.apache.hadoop.hive.ql.session.SessionState

class SetProcessor extends CommandProcessor {
  def run(command: String): CommandProcessorResponse = {
    val ss = SessionState.get
    val kv = command.split("=", 2).map(_.trim)
    if (kv.length == 2) ss.getConf.set(kv(0), kv(1)) else ss.out.println(kv(0) + "=" + ss.getConf.get(kv(0)))
    new CommandProcessorResponse(0)
  }
}
