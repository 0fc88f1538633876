// Stand-in for the thrift wire of the vendor's two Hive servers: a request or an answer is one line of
// tab-separated fields (backslash, tab, CR and LF escaped inside a field). A client first sends
// OPEN <its server>, and a service answers only the client of its own server. A bound value travels as
// its type's name and its text.
package org.apache.hive.service.cli.thrift

import java.io.{BufferedReader, InputStreamReader, OutputStreamWriter, Writer}
import java.net.{ServerSocket, Socket}
import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.JavaConversions._
import scala.util.matching.Regex

import org.apache.hadoop.hive.service.ParameterObjects
import org.apache.hive.service.cli.{CLIService, Param, Type}

object LineProtocol {
  private val Escaped = """\\(.)""".r

  def encode(fields: Seq[String]): String =
    fields.map(f => Option(f).getOrElse("").replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r")
      .replace("\n", "\\n")).mkString("", "\t", "\n")

  def decode(line: String): Array[String] = line.split("\t", -1).map(f => Escaped.replaceAllIn(f, m =>
    Regex.quoteReplacement(m.group(1) match { case "t" => "\t"; case "r" => "\r"; case "n" => "\n"; case c => c })))

  def write(out: Writer, fields: Seq[String]): Unit = {
    out.write(encode(fields))
    out.flush()
  }

  /** The next message, or null at the end of the input. */
  def read(in: BufferedReader): Array[String] = Option(in.readLine()).map(decode).orNull

  def reader(socket: Socket): BufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream, UTF_8))

  /** Accepts connections until the server socket is closed, serving each on a daemon thread of its own. */
  def accept(server: ServerSocket, name: String)(serve: Socket => Unit): Unit = {
    while (!server.isClosed) {
      try {
        val socket = server.accept()
        val worker = new Thread(name + "-" + socket.getPort) {
          override def run(): Unit = try serve(socket) finally socket.close()
        }
        worker.setDaemon(true)
        worker.start()
      } catch {
        case e: java.io.IOException => // closed by the server's stop
      }
    }
  }

  /** Answers a connection's requests until the client leaves, then closes the session it left open. */
  def serve(socket: Socket, server: String, sessions: CLIService): Unit = {
    val in = reader(socket)
    val out = new OutputStreamWriter(socket.getOutputStream, UTF_8)
    var opened: String = null
    try {
      var request = read(in)
      while (request != null) {
        val answer = this.answer(request, server, socket.getInetAddress.getHostAddress, sessions)
        if (request(0) == "OPEN" && answer(0) == "OK") opened = answer(1)
        write(out, answer)
        request = read(in)
      }
    } finally {
      if (opened != null) sessions.closeSession(opened)
    }
  }

  /** A bound value, sent as its type's name (empty when unbound) and its text. */
  private def param(typeName: String, value: String): Param = if (typeName.isEmpty) null else
    new Param(null, new Type(typeName), typeName match {
      case "INT" => Int.box(value.toInt)
      case "BIGINT" => Long.box(value.toLong)
      case "DOUBLE" => Double.box(value.toDouble)
      case _ => value
    })

  def answer(request: Array[String], server: String, client: String, sessions: CLIService): Seq[String] = try {
    request(0) match {
      case "OPEN" if request(1) != server => Seq("ERR", request(1) + " client refused by a " + server + " service")
      case "OPEN" => Seq("OK", sessions.openSession(client))
      case "EXECUTE" => sessions.executeStatement(request(1), request(2)); Seq("OK")
      case "FETCH" => "OK" +: sessions.fetchResults(request(1), request(2).toInt)
      case "SCHEMA" => "OK" +: sessions.getResultSetMetadata(request(1)).getFieldSchemas.flatMap(f =>
        Seq(f.getName, f.getType))
      case "CLOSE" => sessions.closeSession(request(1)); Seq("OK")
      case "PRECOMPILE" => sessions.preCompile(request(1), request(2)); Seq("OK")
      case "SETPARAMS" => sessions.setParameters(request(1), new ParameterObjects(seqAsJavaList(request.drop(2)
        .grouped(2).map { case Array(typeName, value) => param(typeName, value) }.toList))); Seq("OK")
      case "START" => sessions.startExecution(request(1)); Seq("OK")
    }
  } catch {
    case e: Exception => Seq("ERR", Option(e.getMessage).getOrElse(e.toString))
  }
}
