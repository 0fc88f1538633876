// Stand-in for the vendor's Hive query Context: the per-statement context holding the command text.
package org.apache.hadoop.hive.ql

class Context {
  private var cmd: String = _

  def setCmd(cmd: String): Unit = this.cmd = cmd

  def getCmd: String = cmd
}
