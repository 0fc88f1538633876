// Stand-in for the JDBC connection of the vendor's two Hive drivers: one session on a server, whose
// statements' result sets fetch their rows in batches. It answers only the JDBC calls clients make here.
// The HiveServer1 driver's executeQuery always returns a result set (empty for statements without rows);
// the HiveServer2 driver's follows JDBC.
package org.apache.hive.jdbc

import java.io.{BufferedReader, IOException, InputStreamReader, OutputStreamWriter}
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.net.{HttpURLConnection, Socket, URI, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.sql.{Connection, ResultSet, SQLException, SQLFeatureNotSupportedException, Statement, Types}

import org.apache.hive.service.cli.thrift.LineProtocol
import org.h2.tools.{SimpleResultSet, SimpleRowSource}

class HiveConnection(url: String, server: String) {
  private val uri = URI.create(url.substring("jdbc:".length))
  private val port = if (uri.getPort < 0) 10000 else uri.getPort
  private val http = url.toLowerCase.contains(";transportmode=http")
  private val socket = if (http) null else new Socket(uri.getHost, port)
  private lazy val in = LineProtocol.reader(socket)
  private lazy val out = new OutputStreamWriter(socket.getOutputStream, UTF_8)
  private val sessionId = call("OPEN", server).head

  val connection: Connection = proxy(classOf[Connection]) {
    case ("createStatement", _) => statement()
    case ("close", _) => call("CLOSE", sessionId); if (socket != null) socket.close(); null
  }

  private def statement(): Statement = {
    var resultSet: ResultSet = null
    proxy(classOf[Statement]) {
      case ("execute", Array(sql: String)) => resultSet = execute(sql); Boolean.box(resultSet != null)
      case ("executeQuery", Array(sql: String)) =>
        resultSet = execute(sql)
        if (resultSet != null) resultSet
        else if (server == "HiveServer1") new SimpleResultSet()
        else throw new SQLException("The query did not generate a result set!")
      case ("getResultSet", _) => resultSet
      case ("close", _) => null
    }
  }

  /** Runs the statement; its result set, or null when it gives no columns. */
  private def execute(sql: String): ResultSet = {
    call("EXECUTE", sessionId, sql)
    val columns = call("SCHEMA", sessionId).grouped(2).map(_.head).toList
    if (columns.isEmpty) null else {
      val rs = new SimpleResultSet(new SimpleRowSource {
        private var rows = Iterator[String]()
        private var done = false

        def readRow(): Array[AnyRef] = {
          if (!rows.hasNext && !done) {
            val batch = call("FETCH", sessionId, "1000")
            done = batch.isEmpty
            rows = batch.iterator
          }
          if (rows.hasNext) rows.next().split("\t", -1).map(v => if (v == "NULL") null else v) else null
        }

        def close(): Unit = {}

        def reset(): Unit = throw new SQLFeatureNotSupportedException("reset")
      })
      columns.foreach(rs.addColumn(_, Types.VARCHAR, 0, 0))
      rs
    }
  }

  /** Sends one request; the answer's fields after OK. An ERR answer becomes an SQLException. */
  private def call(request: String*): Seq[String] = {
    val answer = try {
      if (http) {
        val post = new URL("http", uri.getHost, port, "/cliservice").openConnection().asInstanceOf[HttpURLConnection]
        post.setRequestMethod("POST")
        post.setDoOutput(true)
        LineProtocol.write(new OutputStreamWriter(post.getOutputStream, UTF_8), request)
        LineProtocol.read(new BufferedReader(new InputStreamReader(post.getInputStream, UTF_8)))
      } else {
        LineProtocol.write(out, request)
        LineProtocol.read(in)
      }
    } catch {
      case e: IOException => throw new SQLException(e.toString, "08S01", e)
    }
    answer match {
      case Array("OK", fields @ _*) => fields
      case Array("ERR", message, _*) => throw new SQLException(message)
      case _ => throw new SQLException("Unexpected answer from " + uri.getHost + ":" + port + ": " +
        Option(answer).map(_.mkString(" ")).getOrElse("connection closed"))
    }
  }

  private def proxy[T](cls: Class[T])(answer: PartialFunction[(String, Array[AnyRef]), AnyRef]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](cls), new InvocationHandler {
      def invoke(proxy: AnyRef, method: Method, args: Array[AnyRef]): AnyRef =
        answer.applyOrElse((method.getName, args), (_: (String, Array[AnyRef])) =>
          throw new SQLFeatureNotSupportedException(method.getName))
    }).asInstanceOf[T]
}
