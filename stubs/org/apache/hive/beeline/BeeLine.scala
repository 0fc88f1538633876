// Stand-in for the vendor's Hive BeeLine: runs the statements of -e or -f over JDBC (-u, -n, -p) and
// prints their rows; begin gives 0 on success, 1 on the first failure.
package org.apache.hive.beeline

import java.io.InputStream
import java.sql.DriverManager

import scala.io.Source

import org.apache.hadoop.hive.cli.CliDriver

class BeeLine {

  def begin(args: Array[String], in: InputStream): Int = {
    val opts = args.grouped(2).collect { case Array(k, v) => k -> v }.toMap
    try {
      val text = opts.get("-e").getOrElse(Source.fromFile(opts("-f")).mkString)
      val statements = CliDriver.statements(text)
      Class.forName("org.apache.hive.jdbc.HiveDriver")
      val conn = DriverManager.getConnection(opts("-u"), opts.getOrElse("-n", ""), opts.getOrElse("-p", ""))
      try {
        val stmt = conn.createStatement()
        for (sql <- statements) {
          if (stmt.execute(sql)) {
            val rs = stmt.getResultSet
            val n = rs.getMetaData.getColumnCount
            while (rs.next()) println((1 to n).map(rs.getString).mkString("\t"))
            rs.close()
          }
        }
        0
      } finally {
        conn.close()
      }
    } catch {
      case e: Exception =>
        System.err.println("Error: " + e)
        1
    }
  }
}
