// Stand-in for the JDBC connection of the vendor's two Hive drivers: one session on a server, whose
// statements' result sets fetch their rows in batches. It answers only the JDBC calls clients make here.
// The HiveServer1 driver's executeQuery always returns a result set (empty for statements without rows);
// the HiveServer2 driver's follows JDBC. Only the HiveServer1 driver prepares statements.
// A session works in the database of its URL, jdbc:zennenex[2]://host:port/<db> (default when empty).
package org.apache.hive.jdbc

import java.io.{BufferedReader, IOException, InputStreamReader, OutputStreamWriter}
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.net.{HttpURLConnection, Socket, URI, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.sql.{Connection, PreparedStatement, ResultSet, SQLException, SQLFeatureNotSupportedException, Statement, Types}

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
  private val database = uri.getPath.stripPrefix("/").split(";")(0)
  if (!database.isEmpty && !database.equalsIgnoreCase("default")) call("EXECUTE", sessionId, "use " + database)

  val connection: Connection = proxy(classOf[Connection]) {
    case ("createStatement", _) => statement()
    case ("prepareStatement", Array(sql: String)) if server == "HiveServer1" => preparedStatement(sql)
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

  /** A statement precompiled on the server; each run precompiles it again and sends the values bound so far. */
  private def preparedStatement(sql: String): PreparedStatement = {
    call("PRECOMPILE", sessionId, sql)
    val values = collection.mutable.Map[Int, Seq[String]]()
    var resultSet: ResultSet = null
    def bind(index: AnyRef, typeName: String, value: AnyRef): AnyRef = {
      values(index.asInstanceOf[Integer]) = Seq(typeName, value.toString)
      null
    }
    def run(): ResultSet = {
      // The session's one driver gives up the precompiled statement when it runs another.
      call("PRECOMPILE", sessionId, sql)
      val bound = (1 to (values.keys ++ Seq(0)).max).flatMap(values.getOrElse(_, Seq("", "")))
      call(Seq("SETPARAMS", sessionId) ++ bound: _*)
      call("START", sessionId)
      results()
    }
    proxy(classOf[PreparedStatement]) {
      case ("setInt", Array(index, value)) => bind(index, "INT", value)
      case ("setLong", Array(index, value)) => bind(index, "BIGINT", value)
      case ("setDouble", Array(index, value)) => bind(index, "DOUBLE", value)
      case ("setString", Array(index, value)) => bind(index, "STRING", value)
      case ("execute", null) => resultSet = run(); Boolean.box(resultSet != null)
      case ("executeQuery", null) => resultSet = run(); if (resultSet != null) resultSet else new SimpleResultSet()
      case ("getResultSet", _) => resultSet
      case ("close", _) => null
    }
  }

  /** Runs the statement; its result set, or null when it gives no columns. */
  private def execute(sql: String): ResultSet = {
    call("EXECUTE", sessionId, sql)
    results()
  }

  private def results(): ResultSet = {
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
