// Stand-in for the vendor's HiveServer2: a composite of a CLI service and a thrift service, which
// subclasses put into the private fields below (by reflection) and start through inceptorInit.
package org.apache.hive.service.server

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hive.service.CompositeService
import org.apache.hive.service.cli.CLIService
import org.apache.hive.service.cli.thrift.ThriftCLIService

class HiveServer2 extends CompositeService("HiveServer2") {
  private var cliService: CLIService = _
  private var thriftCLIService: ThriftCLIService = _

  def inceptorInit(hiveConf: HiveConf): Unit = super.init(hiveConf)
}
