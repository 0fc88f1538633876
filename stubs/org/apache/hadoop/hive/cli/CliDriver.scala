// Stand-in for the vendor's Hive CliDriver: runs the statements of -e or -f in process through the
// Driver stand-in, with the settings given after --transwarpconf, and prints their rows; run gives 0
// on success, else the failing statement's response code (1 when the input cannot be read).
package org.apache.hadoop.hive.cli

import scala.collection.JavaConversions._
import scala.io.Source

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.Driver
import org.apache.hadoop.hive.ql.session.SessionState

class CliDriver {

  def run(args: Array[String]): Int = {
    val conf = new HiveConf(classOf[CliDriver])
    var text = ""
    try {
      for (Array(k, v) <- args.filter(_ != "-N").grouped(2)) k match {
        case "-e" => text = v
        case "-f" => text = Source.fromFile(v).mkString
        case _ => val kv = v.split("=", 2); conf.set(kv(0), kv(1))
      }
    } catch {
      case e: java.io.IOException =>
        System.err.println("Could not open input file for reading. (" + e.getMessage + ")")
        return 1
    }
    SessionState.start(conf)
    val driver = new Driver(conf)
    try {
      for (sql <- text.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n")
             .split(";(?=(?:[^']*'[^']*')*[^']*$)").map(_.trim).filter(_.nonEmpty)) {
        val res = driver.run(sql)
        if (res.getResponseCode != 0) {
          System.err.println("FAILED: " + res.getErrorMessage)
          return res.getResponseCode
        }
        val rows = new java.util.ArrayList[String]
        while (driver.getResults(rows)) {
          rows.foreach(println)
          rows.clear()
        }
      }
      0
    } finally {
      driver.close()
    }
  }
}
