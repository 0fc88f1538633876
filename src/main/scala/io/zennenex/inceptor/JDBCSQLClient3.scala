/*
 * Runs SQL against a JDBC server, either as a plain client or as a load generator. argsParser
 * fills the host, database, setting statements and query list, taking queries from -e or from
 * files and directories given with -f. go then starts threadNum RunnerThreads. Each thread opens
 * its own connection, runs the settings once, then runs the query list sqlLoop times, drawing
 * fresh random values for each %%[low-high]%% range. With one thread and one loop it prints rows
 * and timings; otherwise threads add to shared atomic counters that a Timer task reports once a
 * second.
 */
package io.zennenex.inceptor

import java.io.{BufferedReader, File, FileReader}
import java.sql.DriverManager
import java.util
import java.util.concurrent.atomic.AtomicLong
import java.util.{HashSet, TimerTask, Timer}
import scala.collection.JavaConversions._
import scala.collection.mutable

object JDBCSQLClient3 {

  def main(args: Array[String]) {
    new JDBCSQLClient3().go(args)
  }

}

class JDBCSQLClient3 {
  /**
   * Filled only by argsParser from args(0), so it must be set before url is evaluated.
   */
  var host: String = _
  var database: String = "default"
  /**
   * A negative value makes each RunnerThread repeat its query list forever.
   */
  var sqlLoop: Int = 1
  var threadNum: Int = 1
  var settingSQL: java.util.ArrayList[String] = new java.util.ArrayList[String]()
  var runningSQL: java.util.ArrayList[String] = new java.util.ArrayList[String]()

  private def help(): Unit = {
    println("JDBCSQLClient2 [HOST] [-i \"set xxx;\"] [-f \"SQLFile/Direcoty\"] [-d \"Database\"] [-t \"ThreadNum\"]")
  }

  private def error(msg: String): Unit = {
    System.err.println(msg)
    help()
    // Exits the whole JVM with status 0 after printing the message and usage, so callers never
    // continue past an error.
    System.exit(0)
  }

  private val driverName = "org.apache.hadoop.hive.jdbc.HiveDriver"

  // Runs at construction time, loading the driver class so DriverManager can resolve the url.
  Class.forName(driverName)

  /**
   * A def, not a val, so it reads host and database as they are after argument parsing; the port
   * is fixed at 10000.
   */
  private def url = "jdbc:zennenex://%s:%s/%s".format(host, 10000, database)

  private def readQueryFromFile(sqlFile: File): Unit = {
    // A statement ends only when a trimmed line ends with ';', and the ';' stays in the stored
    // text. For example, the lines "select 1" and "from t;" become "select 1\nfrom t;". A ';' in
    // the middle of a line splits nothing.
    def addSQLIfNeeded(sqlBuffer: java.lang.StringBuffer): Boolean = {
      if (sqlBuffer.length() > 0 && sqlBuffer.charAt(sqlBuffer.length() - 1) == ';') {
        val sql = sqlBuffer.toString
        sqlBuffer.setLength(0)
        if (!sql.trim.isEmpty) {
          runningSQL += sql
          println("Read query: %s".format(sql))
        }
        true
      }
      else {
        false
      }
    }

    val br = new BufferedReader(new FileReader(sqlFile))
    try {
      val sqlBuffer = new java.lang.StringBuffer()
      var line = br.readLine()
      while (line != null) {
        line = line.trim
        // Only whole lines that start with "--" after trimming are dropped; a trailing "--"
        // comment stays in the query text.
        if (line.startsWith("--")) {
          //ignore comments
        }
        else {
          sqlBuffer.append(line)
          var submitted = addSQLIfNeeded(sqlBuffer)
          if (!submitted) {
            // The newline is added only while a statement is still open, so the lines of one
            // statement are joined by "\n".
            sqlBuffer.append("\n")
          }
        }
        line = br.readLine()
      }
      // Text left after the last ';' is still queued as a final statement.
      if (sqlBuffer.length() > 0) {
        val sql = sqlBuffer.toString
        sqlBuffer.setLength(0)
        if (!sql.trim().isEmpty) {
          runningSQL += sql
          println("Read query: %s".format(sql))
        }
      }
    }
    finally
      br.close()
  }

  private def getConnection() = {
    var e: Throwable = null
    val connection = try {
      DriverManager.getConnection(url)
    }
    catch {
      case t: Throwable => e = t; t.printStackTrace(); null
    }
    if (connection == null) {
      // error ends the process, so a null connection never reaches RunnerThread.
      error(e.getStackTraceString)
      null
    }
    else {
      connection
    }
  }

  private def argsParser(args: Array[String]): Unit = {

    // The host must be the first argument; every flag after it takes exactly one value.
    if (args.length < 1) {
      error("[HOST] MISSING")
    }
    host = args(0)
    var i: Int = 1
    while (i < args.length) {
      args(i) match {
        case "-i" => {
          i = i + 1
          if (i < args.length) settingSQL += args(i)
          else error("[SET] MISSING")
        }
        case "-e" => {
          i = i + 1
          if (i < args.length) runningSQL += args(i)
          else error("[SQL] MISSING")
        }
        case "-d" => {
          i = i + 1
          if (i < args.length) database = args(i)
          else error("[DATABSE] MISSING")
        }
        case "-l" => {
          i = i + 1
          // toInt throws NumberFormatException for a non-numeric value, which is not caught here.
          if (i < args.length) sqlLoop = args(i).toInt
          else error("[LOOP] MISSING")
        }
        case "-t" => {
          i = i + 1
          if (i < args.length) threadNum = args(i).toInt
          else error("[ThreadNum] MISSING")
        }
        case "-f" => {
          i = i + 1
          var sqlFile: String = null
          if (i < args.length) sqlFile = args(i)
          else error("[File] MISSING")

          val f = new File(sqlFile)
          // The visited set is local to this -f option, so the same file given by two -f options
          // is read twice.
          val visited = new HashSet[File]()

          def initAllSqls(f: File): Unit = {
            // visited records the files and directories seen, so none is read twice.
            if (f.isFile && !visited.contains(f)) {
              visited.add(f)
              readQueryFromFile(f)
            }
            else if (f.isDirectory && !visited.contains(f)
              && !f.getName.equals("..") && !f.getName.equals(".")) {
              visited.add(f)
              // Queries from a directory are queued in the order listFiles returns, which is not
              // sorted.
              f.listFiles().foreach(initAllSqls(_))
            }
          }

          initAllSqls(f)
        }
        case _ => error("Unknonw arguments %s".format(args(i)))
      }
      // This step and the one inside each case move i past both the flag and its value.
      i = i + 1
    }
  }

  def singleMode = {
    (sqlLoop == 1 && threadNum == 1)
  }

  /**
   * These are shared by all RunnerThreads and updated only outside single mode; printTask reads
   * them.
   */
  val totalQuery: AtomicLong = new AtomicLong(0l)
  val totalQueryTime: AtomicLong = new AtomicLong(0l)
  val totalResultSetCount: AtomicLong = new AtomicLong(0l)

  case class SQLModule(sql: String) {
    val staticPart: mutable.ArrayBuffer[String] = mutable.ArrayBuffer()
    val randomPart = mutable.ArrayBuffer[Array[Long]]()

    def getRandomValue(random: Array[Long]): String = {
      // The result lies in [low, high) because Math.random() is below 1; for [10-20], the values
      // are 10 through 19.
      val skip = random(1) - random(0)
      (random(0) + (skip * Math.random()).toLong).toString
    }

    def constructSQL(): String = {
      val sb = new java.lang.StringBuffer()
      // Each static piece i is followed by random range i. For example, "id=%%[1-100]%%" gives
      // staticPart ["id="] and randomPart [[1,100]], producing something like "id=57".
      for (i <- 0 to (staticPart.length - 1)) {
        sb.append(staticPart(i))
        if (i < randomPart.length) {
          sb.append(getRandomValue(randomPart(i)))
        }
      }
      sb.toString
    }

    // Split the sql into static text and "%%[low-high]%%" random ranges
    {
      var status = 0 //0 for static, 1 for random
      var i = 0

      def nextToken(): String = {
        val sb = new java.lang.StringBuffer()
        // It returns "" when fewer than three characters remain, so the last characters always go
        // through the plain-text branch.
        if (i > sql.length - 3) ""
        else {
          sb.append(sql.charAt(i)).append(sql.charAt(i + 1)).append(sql.charAt(i + 2))
          sb.toString
        }
      }

      val sb = new java.lang.StringBuffer()
      while (i < sql.length) {
        var c = sql.charAt(i)
        val s = nextToken()
        // The text so far is stored even when empty, which keeps static piece i paired with range
        // i; for example, a query that starts with "%%[" begins with "".
        if (s == "%%[") {
          status = 1
          staticPart += sb.toString
          sb.setLength(0)
          i = i + 3
        }
        else if (s == "]%%") {
          status = 0
          // The text between the markers is trimmed and split on "-", so " 5-9 " gives [5, 9].
          val randomStr = sb.toString.trim.split("-")
          randomPart += randomStr.map(_.toLong)
          sb.setLength(0)
          i = i + 3
        }
        else {
          sb.append(c)
          i = i + 1
        }
      }
      if (sb.length() > 0) {
        staticPart += sb.toString
      }
    }
  }

  class RunnerThread(idx: Int) extends Thread {
    override def run(): Unit = {
      println("Start connection %s.".format(idx))
      // Each thread owns one connection and one Statement, which are reused for all its queries
      // and closed in finally.
      val conn = getConnection
      val stm = conn.createStatement()

      try {
        settingSQL.foreach(stm.execute(_))
        var i = 0
        // Each query is parsed into a SQLModule once per thread; constructSQL is called on every
        // execution, so each run gets new random values.
        val sqlModules = runningSQL.map(SQLModule(_))
        while (sqlLoop < 0 || i < sqlLoop) {
          sqlModules.foreach(sqlModule => {
            var start = System.currentTimeMillis();
            stm.execute(sqlModule.constructSQL())
            // getResultSet is null for statements that return no rows, so count stays 0 for them.
            val rs = stm.getResultSet()
            var count = 0

            while (rs != null && rs.next()) {
              if (singleMode) {
                println((1 to rs.getMetaData.getColumnCount)
                  .map(j => if (rs.getObject(j) == null) "null" else rs.getObject(j).toString)
                  .mkString(","))
              }
              count = count + 1
            }

            if (singleMode) {
              println("Time Cost %sms, results count %s".format((System.currentTimeMillis() - start).toString, count.toString))
            }
            else {
              // The elapsed time includes reading every row, not just executing the statement.
              JDBCSQLClient3.this.totalQueryTime.addAndGet(System.currentTimeMillis() - start)
              JDBCSQLClient3.this.totalResultSetCount.addAndGet(count)
              JDBCSQLClient3.this.totalQuery.incrementAndGet()
            }
            if (rs != null) rs.close
          })
          i = i + 1
        }
      } finally {
        stm.close()
        conn.close()
      }
    }
  }

  def go(args: Array[String]) {
    argsParser(args)

    if (!singleMode) {
      // The first run comes after 3 seconds and only records a baseline; reports start one
      // interval later.
      timer.schedule(printTask, printInterval * 3, printInterval)
    }
    println("Prepare start host:%s database:%s".format(host, database))

    val threads = (1 to threadNum).map(i => new RunnerThread(i))
    threads.foreach(_.start())
    threads.foreach(_.join())

    // The Timer runs in a non-daemon thread, so cancelling it lets the JVM exit once all runners
    // finish.
    timer.cancel()
  }

  val printInterval = 1000
  val timer = new Timer()
  /**
   * Set at construction, so Avg Concur also counts the time spent parsing and connecting.
   */
  val startTime = System.currentTimeMillis()

  val printTask = new TimerTask() {
    var lastQuery: Long = -1
    var lastQueryTime: Long = -1
    var lastResultSetCount: Long = -1

    override def run(): Unit = {
      // -1 marks that no baseline exists yet; the first run only records the counters.
      if (lastQuery < 0) {
        lastQuery = totalQuery.get()
        lastQueryTime = totalQueryTime.get()
        lastResultSetCount = totalResultSetCount.get()
        return
      }
      val currQuery = totalQuery.get();
      val currQueryTime = totalQueryTime.get();
      val currResultSetCount = totalResultSetCount.get();
      val query = currQuery - lastQuery
      // Concurrency is the number of queries finished in the last interval. Avg Concur is the
      // total number of queries per second since startTime, with +1 ms so the divisor is never
      // zero. Avg Lag is milliseconds per query in the interval; for example, 50 queries taking
      // 2500 ms in total give 50.0. An interval with no finished queries divides a Double by zero
      // and prints NaN.
      System.out.println("Concurrency: %s, Avg Concur: %s, Total rs count: %s, Avg Lag: %s".format(
        query,
        currQuery * 1000l / (System.currentTimeMillis() - JDBCSQLClient3.this.startTime + 1l),
        (currResultSetCount - lastResultSetCount),
        (currQueryTime - lastQueryTime).asInstanceOf[Double] / query)
      )
      lastQuery = currQuery
      lastQueryTime = currQueryTime
      lastResultSetCount = currResultSetCount
    }
  }

}
