package io.zennenex.examples

import java.sql.{DriverManager, ResultSet, SQLException}

/**
 * A JDBC client of InceptorServer (bin/run io.zennenex.inceptor.InceptorServer) with the old driver: it
 * precompiles a query with a variable, binds 1 and runs it, binds 2 and runs it again, then runs one
 * without binding (the unresolved-variable error) and goes on in the same session.
 * Arguments: [host [port]], by default 127.0.0.1 10000.
 */
object PreparedStatementExample {

  def print(title: String, rs: ResultSet): Unit = {
    println(title)
    while (rs.next()) println("  " + (1 to rs.getMetaData.getColumnCount).map(rs.getString).mkString("\t"))
  }

  def main(args: Array[String]): Unit = {
    val host = args.headOption.getOrElse("127.0.0.1")
    val port = args.drop(1).headOption.getOrElse("10000")
    val conn = DriverManager.getConnection(s"jdbc:zennenex://$host:$port/default")
    val statement = conn.createStatement()
    statement.execute("create table if not exists t (a int, b varchar(10))")
    val count = statement.executeQuery("select count(*) from t")
    count.next()
    if (count.getInt(1) == 0) {
      val insert = conn.prepareStatement("insert into t values (:a, :b)")
      for ((a, b) <- Seq(1 -> "one", 2 -> "two", 3 -> "three")) {
        insert.setInt(1, a)
        insert.setString(2, b)
        insert.execute()
      }
    }

    val query = conn.prepareStatement("select * from t where a > :low order by a")
    for (low <- Seq(1, 2)) {
      query.setInt(1, low)
      print(s"a > $low:", query.executeQuery())
    }

    try conn.prepareStatement("select * from t where a > :low").executeQuery()
    catch {
      case e: SQLException => println("Without a value: " + e.getMessage)
    }
    print("The session goes on:", statement.executeQuery("select count(*) from t"))
    conn.close()
  }
}
