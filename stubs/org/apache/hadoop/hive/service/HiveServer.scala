// Stand-in for the vendor's HiveServer (HiveServer1): the per-session handler base and the serve loop, which
// gives each client connection a session of the given session service, over the line protocol on loopback.
package org.apache.hadoop.hive.service

import java.net.{InetAddress, ServerSocket}
import java.util.{ArrayList => JArrayList, List => JList}

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.api.Schema
import org.apache.hadoop.hive.ql.Driver
import org.apache.hadoop.hive.ql.session.SessionState
import org.apache.hive.service.cli.CLIService
import org.apache.hive.service.cli.thrift.LineProtocol

object HiveServer {

  /** One client session; it starts the thread's SessionState. Its fetches serve queries run by a Hive driver. */
  abstract class HiveServerHandler(sessionID: String) {
    private val hiveConf = new HiveConf
    SessionState.start(hiveConf)

    var driver: Driver = _
    var isHiveQuery = false
    var localCached = false
    var localCachedResult: JList[String] = _

    def getHiveConf: HiveConf = hiveConf

    def execute(cmd: String): Unit

    def fetchAll(): JList[String] = {
      val res = new JArrayList[String]
      if (isHiveQuery) while (driver.getResults(res)) {}
      res
    }

    def fetchN(numRows: Int): JList[String] = {
      val res = new JArrayList[String]
      if (isHiveQuery) {
        driver.setMaxRows(numRows)
        driver.getResults(res)
      }
      res
    }

    def fetchX(index: Int, numRows: Int): JList[String] = {
      if (isHiveQuery) driver.getPlan.getFetchTask.rewind()
      val rows = fetchAll()
      val from = math.min(index, rows.size)
      new JArrayList[String](rows.subList(from, math.max(from, math.min(index + numRows, rows.size))))
    }

    def getSchema: Schema = if (isHiveQuery) driver.getSchema() else new Schema()

    def getThriftSchema: Schema = if (isHiveQuery) driver.getThriftSchema() else new Schema()
  }

  def serve(port: Int, sessions: CLIService): Unit = {
    val server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    LineProtocol.accept(server, "HiveServer")(LineProtocol.serve(_, "HiveServer1", sessions))
  }
}
