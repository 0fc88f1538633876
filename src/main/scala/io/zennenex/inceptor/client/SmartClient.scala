/*
 * Command-line SQL client that parses option pairs into a ClientConf, picks an input source
 * (standard input, the file given by -f, or the text given by -e), splits it into statements
 * ending in ';', and runs each one over JDBC, printing result rows tab-separated. ClientConf.init
 * must run before readMode or getConnection, since it fills the host, port, database and
 * credentials that both connection URLs are built from. The connection tries one URL scheme and
 * then the other. Main keeps reading until the reader reports end of input, and any error while
 * running statements prints a stack trace and exits with status 1.
 */
package io.zennenex.inceptor.client

import java.io.{BufferedReader, FileReader, InputStreamReader, Reader, StringReader}
import java.sql.DriverManager

import scala.util.Try

object ReadMode {
  val Console = 0
  val SqlFile = 1
  val Sqls = 2
}

class ClientConf(args: Array[String]) {
  var (host, port, database) = (null: String, "10000", "")
  var config: String = null
  var (username, password) = ("", "")
  var sqlFile, sqls: String = null
  var isValid = true
  val helpMsg = "inceptor [-h HOSTNAME] <-p port> <-i config> <-f query files> <-e queries> <-u username> <-s password> <-d database>"
  var errMsg: String = null
  
  def invalid(msg: String) = {
    isValid = false
    errMsg = "%s\n%s".format(msg, helpMsg)
  }
  
  def readMode() = {
    // -f takes priority over -e when both are given; with neither, statements come from standard
    // input.
    if (sqlFile != null) ReadMode.SqlFile
    else if (sqls != null) ReadMode.Sqls
    else ReadMode.Console
  }
  
  def init() = {
    var i = 0
    // Moves to the option's value and stores it, or marks the config invalid when it is missing
    def fetchValue(setValue: () => Unit) = {
      // An option must have a following argument: for args ["-h"], i is 0 and length-1 is 0, so
      // parsing fails with "Not enough argument -h".
      if (i < args.length - 1) {
        i += 1
        setValue()
        true
      } else {
        invalid("Not enough argument %s".format(args(i)))
        false
      }
    }
    
    while (i < args.length)  {
      args(i) match {
        case "-h" => fetchValue(() => host = args(i))
        case "-i" => fetchValue(() => config = args(i))
        case "-f" => fetchValue(() => sqlFile = args(i))
        case "-e" => fetchValue(() => sqls = args(i))
        case "-p" => fetchValue(() => port = args(i))
        case "-u" => fetchValue(() => username = args(i))
        case "-s" => fetchValue(() => password = args(i))
        case "-d" => fetchValue(() => database = args(i))
        // Parsing carries on after an error, so errMsg keeps only the last one reported.
        case _ => invalid("Unknown argument %s".format(args(i)))
      }
      // Also advances past the value that fetchValue consumed, so each option with its value uses
      // two slots.
      i += 1
    }
    // The host check runs only when parsing succeeded, because && short-circuits.
    isValid && validation()
  }
  
  def validation() = {
    if (host == null) invalid("Miss host name")
    isValid
  }
  
}

trait SQLReader {
  def read(): String;
  def finished(): Boolean;
}

class ConsoleReader(input: Reader) extends SQLReader {
  val reader = new BufferedReader(input)
  val query = new StringBuffer()
  var isFinished = false
  
  override def read() = {
    query.setLength(0)
    var i = 0
    var s = reader.readLine()
    // i works as a flag that becomes 1 once a line ending in ';' has closed the statement.
    while (s != null && i == 0) {
      if (!s.isEmpty) {
        // Only a line ending in ';' ends a statement; lines are joined with a line break, so
        // "select a" then "from t;" becomes "select a\nfrom t".
        if (s.charAt(s.length() - 1) == ';') {
          i = 1
          query.append(s.substring(0, s.length() - 1))
        } else query.append(s).append("\n")
      }
      // No further line is read after a closing ';', so the next call starts with the next
      // statement.
      if (i == 0) s = reader.readLine()
    }
    // isFinished is set only at end of input; text after the last ';' is still returned, so
    // "select 1" at the end comes back as "select 1\n".
    if (s == null) isFinished = true
    query.toString()
  }
  
  override def finished() = isFinished
}

object JdbcRunner {
  val driverName1 = "org.apache.hadoop.hive.jdbc.HiveDriver"
  val driverName2 = "org.apache.hive.jdbc.HiveDriver"
  // An absent class leaves the other driver to connect with.
  Try(Class.forName(driverName1))
  Try(Class.forName(driverName2))
  
  def url1(conf: ClientConf) = "jdbc:zennenex://%s:%s/%s".format(
    conf.host, conf.port, conf.database
  )
  
  def url2(conf: ClientConf) = "jdbc:zennenex2://%s:%s/%s".format(
    conf.host, conf.port, conf.database
  )
  
  // Tries the first driver's URL, then falls back to the second one
  def getConnection(conf: ClientConf): java.sql.Connection = {
    // Both failures are kept so that they can be reported together if neither URL connects.
    var e1, e2: Throwable = null
    var connection = try {
        DriverManager.getConnection(url1(conf), conf.username, conf.password)
      } catch {
        case e: Throwable =>
          e1 = e
          null
      }
    if (connection != null) return connection
    
    connection = try {
        DriverManager.getConnection(url2(conf), conf.username, conf.password)
      } catch {
        case e: Throwable =>
          e2 = e
          null
      }
    if (connection != null) connection
    else {
      // Both attempts threw here, so e1 and e2 are set; DriverManager signals failure by throwing,
      // not by returning null.
      System.err.println("Driver1: %s\nDriver2: %s".format(
        e1.getStackTraceString, e2.getStackTraceString
      ))
      null
    }
  }
}

object SmartClient {
  def main(args: Array[String]) {
    val clientConf = new ClientConf(args)
    if (!clientConf.init()) {
      System.err.println(clientConf.errMsg)
      System.exit(1)
    }
    
    clientConf.readMode() match {
      // This pattern matches every mode, so this branch always runs.
      case mode =>
        val reader = new ConsoleReader(mode match {
          case ReadMode.Console => new InputStreamReader(System.in)
          case ReadMode.SqlFile => new FileReader(clientConf.sqlFile)
          case ReadMode.Sqls => new StringReader(clientConf.sqls)
        })
        val connection = JdbcRunner.getConnection(clientConf)
        if (connection == null) System.exit(1)
        else {
          try {
            val statement = connection.createStatement();
            
            while (!reader.finished()) {
              val sql = reader.read()
              if (!sql.isEmpty) {
                // One Statement is reused for every query, and each statement is run with
                // executeQuery whatever its kind.
                val rs = statement.executeQuery(sql)
                val meta = rs.getMetaData()
                val columnCount = meta.getColumnCount()
                while (rs.next()) {
                  for (i <- 1 to columnCount) {
                    // getString returns null for SQL NULL, which the concatenation prints as
                    // "null".
                    System.out.print("" + rs.getString(i) + "\t");
                  }
                  System.out.println("")
                }
              }
            }
          } catch {
              case e: Throwable =>
                System.err.println(e.getStackTraceString)
                System.exit(1)
          } finally {
            connection.close()
          }
        }
    }
  }
}
