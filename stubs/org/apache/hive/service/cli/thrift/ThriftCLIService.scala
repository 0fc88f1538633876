// Stand-in for the vendor's thrift CLI services: each listens on its configured port on loopback and
// serves every client connection on a thread of its own, over the line protocol (binary) or with one
// request per HTTP POST (http).
package org.apache.hive.service.cli.thrift

import java.net.{InetAddress, ServerSocket, Socket}
import java.nio.charset.StandardCharsets.UTF_8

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
    // Binds only to loopback, whereas Hive's thrift services bind to
    // hive.server2.thrift.bind.host, or to all addresses when that is unset.
    serverSocket = new ServerSocket(getPortNumber, 50, InetAddress.getByName("127.0.0.1"))
    val acceptor = new Thread(getName) {
      override def run(): Unit = LineProtocol.accept(serverSocket, getName)(serve)
    }
    acceptor.start()
  }

  override def stop(): Unit = if (serverSocket != null) serverSocket.close()
}

class ThriftBinaryCLIService(cliService: CLIService) extends ThriftCLIService(cliService, "ThriftBinaryCLIService") {
  protected def portVar: ConfVars = ConfVars.HIVE_SERVER2_THRIFT_PORT

  protected def serve(socket: Socket): Unit = LineProtocol.serve(socket, "HiveServer2", cliService)
}

class ThriftHttpCLIService(cliService: CLIService) extends ThriftCLIService(cliService, "ThriftHttpCLIService") {
  protected def portVar: ConfVars = ConfVars.HIVE_SERVER2_THRIFT_HTTP_PORT

  protected def serve(socket: Socket): Unit = {
    val in = LineProtocol.reader(socket)
    val post = in.readLine()
    val body = if (post == null || !post.startsWith("POST ")) null else {
      var header = post
      while (header != null && !header.isEmpty) header = in.readLine()
      LineProtocol.encode(
        LineProtocol.answer(LineProtocol.read(in), "HiveServer2", socket.getInetAddress.getHostAddress, cliService))
    }
    val bytes = Option(body).getOrElse("").getBytes(UTF_8)
    val out = socket.getOutputStream
    out.write(((if (body == null) "HTTP/1.1 400 Bad Request" else "HTTP/1.1 200 OK") +
      "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + bytes.length +
      "\r\nConnection: close\r\n\r\n").getBytes(UTF_8))
    out.write(bytes)
    out.flush()
  }
}
