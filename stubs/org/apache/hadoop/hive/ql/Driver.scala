// Stand-in for the vendor's Hive Driver: hands each statement to one embedded H2 database in file mode with
// AUTO_SERVER (so every process on this machine sees the same tables), kept in the warehouse directory
// setting. Rows come back as Hive's fetch gives them: values tab-separated, NULL for null.
package org.apache.hadoop.hive.ql

import java.sql.{Connection, DriverManager, PreparedStatement, ResultSet, SQLException, Statement}
import java.util.{List => JList}

import scala.collection.JavaConversions._

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.api.{FieldSchema, Schema}
import org.apache.hadoop.hive.ql.exec.FetchTask
import org.apache.hadoop.hive.ql.processors.{CommandProcessor, CommandProcessorResponse}

class Driver(conf: HiveConf) extends CommandProcessor {
  private var connection: Connection = _
  private var statement: Statement = _
  private var resultSet: ResultSet = _
  private var maxRows = 100

  def this() = this(new HiveConf)

  def init(): Unit = {}

  def run(command: String): CommandProcessorResponse = {
    close()
    respond {
      connect()
      val scroll = ResultSet.TYPE_SCROLL_INSENSITIVE
      command.trim match {
        case Driver.ShowTables(pattern) =>
          val ps = connection.prepareStatement("SELECT LOWER(TABLE_NAME) AS tab_name FROM INFORMATION_SCHEMA.TABLES" +
            " WHERE TABLE_SCHEMA = SCHEMA() AND LOWER(TABLE_NAME) LIKE ? ORDER BY 1", scroll, ResultSet.CONCUR_READ_ONLY)
          ps.setString(1, Option(pattern).getOrElse("*").toLowerCase.replace('*', '%'))
          statement = ps
          resultSet = ps.executeQuery()
        case _ =>
          statement = connection.createStatement(scroll, ResultSet.CONCUR_READ_ONLY)
          if (statement.execute(command)) resultSet = statement.getResultSet
      }
    }
  }

  private def connect(): Unit = if (connection == null) {
    val dir = HiveConf.getVar(conf, HiveConf.ConfVars.METASTOREWAREHOUSE)
    connection = DriverManager.getConnection("jdbc:h2:file:" + dir + "/inceptor;AUTO_SERVER=TRUE", "sa", "")
  }

  def getResults(res: JList[String]): Boolean = {
    var added = 0
    if (resultSet != null) {
      val columns = resultSet.getMetaData.getColumnCount
      while (added < maxRows && resultSet.next()) {
        res.add((1 to columns).map(i => Option(resultSet.getString(i)).getOrElse("NULL")).mkString("\t"))
        added += 1
      }
    }
    added > 0
  }

  def setMaxRows(maxRows: Int): Unit = this.maxRows = maxRows

  def getSchema(): Schema = if (resultSet == null) null else {
    val meta = resultSet.getMetaData
    val fields = (1 to meta.getColumnCount).map(i =>
      new FieldSchema(meta.getColumnLabel(i).toLowerCase, meta.getColumnTypeName(i).toLowerCase, null))
    new Schema(java.util.Arrays.asList(fields: _*))
  }

  def getThriftSchema(): Schema = getSchema()

  def getPlan: QueryPlan = new QueryPlan(new FetchTask(resultSet))

  def close(): Int = {
    if (statement != null) statement.close()
    statement = null
    resultSet = null
    0
  }

  def destroy(): Unit = {
    close()
    if (connection != null) connection.close()
    connection = null
  }

  /** Compiles the statement, whose parameters are JDBC's ? markers, without running it. */
  def preCompile(command: String): CommandProcessorResponse = {
    close()
    respond {
      connect()
      statement = connection.prepareStatement(command, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
    }
  }

  /** Binds the precompiled statement's parameters to the values of a java.util.List, in order. */
  def setParameters(values: AnyRef): CommandProcessorResponse = respond {
    val ps = statement.asInstanceOf[PreparedStatement]
    values.asInstanceOf[JList[AnyRef]].zipWithIndex.foreach { case (value, i) => ps.setObject(i + 1, value) }
  }

  /** Runs the precompiled statement with the values bound last; its rows are fetched as run's are. */
  def startExecution(): CommandProcessorResponse = respond {
    val ps = statement.asInstanceOf[PreparedStatement]
    resultSet = if (ps.execute()) ps.getResultSet else null
  }

  private def respond(work: => Unit): CommandProcessorResponse = try {
    work
    new CommandProcessorResponse(0)
  } catch {
    case e: SQLException => new CommandProcessorResponse(e.getErrorCode, e.getMessage, e.getSQLState)
  }
}

object Driver {
  private val ShowTables = "(?is)show\\s+tables(?:\\s+like\\s+'(.*)')?\\s*;?".r
}
