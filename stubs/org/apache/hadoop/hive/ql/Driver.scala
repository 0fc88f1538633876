// Stand-in for the vendor's Hive Driver.
package org.apache.hadoop.hive.ql

import org.apache.hadoop.hive.conf.HiveConf

class Driver(conf: HiveConf) {
  def this() = this(new HiveConf)

  def init(): Unit = {}
}
