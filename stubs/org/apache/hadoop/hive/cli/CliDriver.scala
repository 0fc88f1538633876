// Stand-in for the vendor's Hive CliDriver: runs the statements of -e or -f in process, each through the
// processor CommandProcessorFactory gives for its first word, with the settings given after
// --transwarpconf, and prints their rows; run gives 0 on success, else the failing statement's response
// code (1 when the file cannot be read).
package org.apache.hadoop.hive.cli

import scala.collection.JavaConversions._
import scala.io.Source

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.Driver
import org.apache.hadoop.hive.ql.processors.CommandProcessorFactory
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
    val ss = new SessionState(conf)
    ss.out = System.out
    ss.err = System.err
    SessionState.start(ss)
    for (cmd <- CliDriver.statements(text)) {
      val first = cmd.split("\\s+")(0)
      val res = CommandProcessorFactory.get(first) match {
        case driver: Driver =>
          try {
            val res = driver.run(cmd)
            val rows = new java.util.ArrayList[String]
            while (res.getResponseCode == 0 && driver.getResults(rows)) {
              rows.foreach(println)
              rows.clear()
            }
            res
          } finally {
            driver.destroy()
          }
        case proc => proc.run(cmd.substring(first.length).trim)
      }
      if (res.getResponseCode != 0) {
        System.err.println("FAILED: " + res.getErrorMessage)
        return res.getResponseCode
      }
    }
    0
  }
}

object CliDriver {
  /** The statements of a script: comment lines dropped, split at each ';' outside quotes. */
  def statements(text: String): Array[String] = text.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n")
    .split(";(?=(?:[^']*'[^']*')*[^']*$)").map(_.trim).filter(_.nonEmpty)
}
