// Stand-in for the vendor's thrift CLI services: each listens on its configured port on loopback and
// serves every client connection on a thread of its own.
package org.apache.hive.service.cli.thrift

import java.net.{InetAddress, ServerSocket, Socket}

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars
import org.apache.hive.service.AbstractService
import org.apache.hive.service.cli.CLIService

abstract class ThriftCLIService(val cliService: CLIService, name: String) extends AbstractService(name) {
  @volatile protected var serverSocket: ServerSocket = _

  protected def portVar: ConfVars

  protected def serve(socket: Socket): Unit

  def getPortNumber: Int = HiveConf.getIntVar(hiveConf, portVar)

  override def start(): Unit = {
    serverSocket = new ServerSocket(getPortNumber, 50, InetAddress.getByName("127.0.0.1"))
    val acceptor = new Thread(getName) {
      override def run(): Unit = {
        while (!serverSocket.isClosed) {
          try {
            val socket = serverSocket.accept()
            val worker = new Thread(getName + "-" + socket.getPort) {
              override def run(): Unit = try serve(socket) finally socket.close()
            }
            worker.setDaemon(true)
            worker.start()
          } catch {
            case e: java.io.IOException => // closed by stop()
          }
        }
      }
    }
    acceptor.start()
  }

  override def stop(): Unit = if (serverSocket != null) serverSocket.close()
}

class ThriftBinaryCLIService(cliService: CLIService) extends ThriftCLIService(cliService, "ThriftBinaryCLIService") {
  protected def portVar: ConfVars = ConfVars.HIVE_SERVER2_THRIFT_PORT

  protected def serve(socket: Socket): Unit = {}
}

class ThriftHttpCLIService(cliService: CLIService) extends ThriftCLIService(cliService, "ThriftHttpCLIService") {
  protected def portVar: ConfVars = ConfVars.HIVE_SERVER2_THRIFT_HTTP_PORT

  protected def serve(socket: Socket): Unit = {}
}
