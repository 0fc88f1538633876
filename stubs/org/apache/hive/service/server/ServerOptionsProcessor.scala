// Stand-in for the vendor's HiveServer2 option parser: takes `--hiveconf k=v` pairs into system
// properties and refuses anything else.
package org.apache.hive.service.server

class ServerOptionsProcessor(serverName: String) {
  def process(args: Array[String]): Boolean = {
    var i = 0
    while (i < args.length) {
      if (args(i) != "--hiveconf" || i + 1 >= args.length || !args(i + 1).contains("=")) {
        System.err.println("usage: " + serverName + " [--hiveconf property=value]...")
        return false
      }
      val kv = args(i + 1).split("=", 2)
      System.setProperty(kv(0), kv(1))
      i += 2
    }
    true
  }
}
