// Stand-in for Hive's CommandProcessorFactory: a processor for `set`, a Driver for every other command.
package org.apache.hadoop.hive.ql.processors

import org.apache.hadoop.hive.ql.Driver
import org.apache.hadoop.hive.ql.session.SessionState

object CommandProcessorFactory {
  def get(cmd: String): CommandProcessor =
    if (cmd.trim.equalsIgnoreCase("set")) new SetProcessor else new Driver(SessionState.get.getConf)
}
