/*
 * Runs SQL statements for one client session and serves their rows and schemas afterwards. The
 * constructor binds a Hive SessionState, writes the session id into its conf and builds one
 * InceptorDriver that every Inceptor-path statement reuses. execute routes a statement to the CBO
 * console, the Inceptor driver, a Hive Driver or another command processor in one step.
 * preCompile, setParameters and startExecution split an Inceptor query into stages that run in
 * that order on the same driver. The isInceptorQuery flag left by the last statement decides
 * whether fetch and schema calls read the Inceptor driver or fall back to the Hive base handler.
 */
package io.zennenex.inceptor

import java.io._
import java.util.{ArrayList => JArrayList, List => JList}

import io.zennenex.inceptor.precompiler.{CBOConsole, SQLContext}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars
import org.apache.hadoop.hive.metastore.api.Schema
import org.apache.hadoop.hive.ql.Driver
import org.apache.hadoop.hive.ql.processors.{CommandProcessorFactory, CommandProcessorResponse}
import org.apache.hadoop.hive.ql.session.SessionState
import org.apache.hadoop.hive.service.HiveServer.HiveServerHandler
import org.apache.hadoop.hive.service._
import org.apache.spark.SparkEnv

/**
 * driver, isHiveQuery, localCached and localCachedResult are not declared here; they come from
 * HiveServerHandler and are shared with its fetch and schema methods.
 */
class InceptorServerHandler(sessionID: String) extends HiveServerHandler(sessionID) with LogHelper{

  // The stream this handler last opened on the session temp file, closed when the next one replaces it
  // or the session closes.
  private var tmpOutput: PrintStream = null

	/**
	 * tmpOutput must be declared above this line: setupSessionIO assigns it during construction,
	 * and a later initializer to null would drop that stream without closing it.
	 */
	private val (sessionState: SessionState, conf: Configuration) = SessionState.get match {
  	case null => val conf = new HiveConf()
  	  				val ss = SessionState.start(conf)
  	  				setupSessionIO(ss)
  	  				(ss,conf)
  	case ss => (ss, ss.getConf)
  }
  // Defaults and session ids go into conf before the driver below is built from it.
  InceptorConfVars.initializeWithDefaults(conf)
  // session id used for transactions
  conf.set(ConfVars.HYPERBASE_TRANSACTION_SESSIONID.varname, sessionID)
  conf.set(ConfVars.HIVESESSIONID.varname, sessionID)
  // Built once per handler, so compiled state from preCompile survives until setParameters and
  // startExecution use it.
  private val inceptorDriver = {
    val d = new InceptorDriver(conf.asInstanceOf[HiveConf])
    d.init()
    d
  }

  SparkEnv.set(InceptorServer.sparkEnv)
  // Set by execute and preCompile; fetch and schema calls read it to pick the Inceptor driver or
  // the base class.
  private var isInceptorQuery = false

  def this() = this("NON_TRANSACTION_USAGE")

  def execute(command: String){
    var cmd = command
    val cboConsole = new CBOConsole()

    localCached = false
    localCachedResult = null

    // Only an exact four-word form matches, compared case-sensitively: "SELECT * FROM t" becomes
    // "SELECT * FROM t LIMIT 10", while "select * from t" or a query with a WHERE clause stays
    // unchanged.
    if (InceptorConfVars.getBoolVar(conf, InceptorConfVars.NGMR_DISABLE_SELECT_STAR)) {
      val newCommand = cmd.replace('\n', ' ').split(' ').filter(!_.trim.isEmpty)
      log.debug(newCommand.mkString(","))
      if (newCommand.size == 4) {
        val pattern = Seq("SELECT", "*", "FROM")
        if (newCommand.toSeq.dropRight(1) == pattern) {
          cmd += " LIMIT 10"
        }
      }

    }

    if (InceptorServer.sqlReWriterForPOC != null){
      cmd = InceptorServer.sqlReWriterForPOC.rewrite(cmd)
    }

    val length = HiveConf.getIntVar(getHiveConf, HiveConf.ConfVars.HIVE_LOG_SQL_TRUNCATE)
    // The log shows the whole command when it is shorter than the limit, otherwise only its first
    // length characters.
    if (length > cmd.length) logInfo("Execution command: " + cmd) else logInfo("Execution command: " + cmd.substring(0, length))

    val cmd_trimmed = cmd.trim()
    // The first word picks the processor, and cmdArgs is the rest: "set a=1" gives "set" and
    // "a=1". A non-driver processor gets only the rest.
    val tokens = cmd_trimmed.split("\\s")
    val cmdArgs = cmd_trimmed.substring(tokens(0).length).trim()
    var response: CommandProcessorResponse = null

    // Close the inactive driver == driver of last query. Allow pooling of max 1 driver.
    if (driver != null) {
      driver.close()
      driver = null
    }

    // When no processor matches the first word and the CBO console declines, response stays null
    // and the match below throws.
    val proc = CommandProcessorFactory.get(tokens(0))

    // cbo_ commands drop the current driver before the cbo console handles them
    if (cmd.toLowerCase.startsWith("cbo_")) {
      isInceptorQuery = false
      driver = null
      setupSessionIO(sessionState)

    }

    // The CBO console is tried first; when it takes the command, no processor runs and its schema
    // becomes the response.
    if (cboConsole.execute(cmd, sessionState)) {
      response = new CommandProcessorResponse(0, null, null, cboConsole.getSchema())

    } else if (proc != null) {
      proc match {
        // With USE_NGMR set, the factory's Hive Driver is destroyed and the shared inceptorDriver
        // runs the statement instead.
        case d: Driver if InceptorConfVars.getBoolVar(conf, InceptorConfVars.USE_NGMR) =>
          isInceptorQuery = true
          driver = inceptorDriver
          //first close hive driver
          d.destroy()
          response = driver.run(cmd)

        case d: Driver =>
          isInceptorQuery = false
          isHiveQuery = true
          driver = d

          setupSessionIO(sessionState)

          response = d.run(cmd)

        case _ =>
          isInceptorQuery = false
          driver = null
          isHiveQuery = false
          setupSessionIO(sessionState)

          response = proc.run(cmdArgs)

      }
    }
    // The query context is marked free only when it asked for thread locking, and under its own
    // lock.
    val sqlContext = SQLContext.getCurrentQueryContext

    if (sqlContext != null && sqlContext._needThreadLock){
      sqlContext.synchronized {
        sqlContext._isInUsed = false
      }
    }
    // A null response and a nonzero code both end as HiveServerException.
    Option(response) match {
      case Some(resp) => {
        val code = resp.getResponseCode
        if (code != 0) {
          throw new HiveServerException(resp.getErrorMessage, code, resp.getSQLState)
        }
      }
      case None => throw new HiveServerException()
    }
  }

  // The Inceptor path only compiles here; the Hive path runs the statement at once, and other
  // processors are rejected with code -10000. The SELECT * limit, the rewriter and the CBO console
  // are not applied.
  def preCompile(command: String){

    val cmd = command

    // Drop the previous query's cached rows so fetchX never serves them for this statement.
    localCached = false
    localCachedResult = null

    val cmd_trimmed = cmd.trim()
    val tokens = cmd_trimmed.split("\\s")
    var response: CommandProcessorResponse = null

    // Close the inactive driver == driver of last query. Allow pooling of max 1 driver.
    if (driver != null) {
      driver.close()
      driver = null
    }

    val proc = CommandProcessorFactory.get(tokens(0))

    if (proc != null) {
      proc match {
        case d: Driver if InceptorConfVars.getBoolVar(conf, InceptorConfVars.USE_NGMR) =>
          isInceptorQuery = true
          driver = inceptorDriver
          //first close hive driver
          d.destroy()
          response = driver.preCompile(cmd)

        case d: Driver =>
          isHiveQuery = true
          driver = d

          setupSessionIO(sessionState)

          response = driver.run(cmd)

        case _ =>
          throw new HiveServerException("Wrong driver used ", -10000, null)

      }
    }
    Option(response) match {
      case Some(resp) => {
        val code = resp.getResponseCode
        if (code != 0) {
          throw new HiveServerException(resp.getErrorMessage, code, resp.getSQLState)
        }
      }
      case None => throw new HiveServerException()
    }
  }

  // Binds one row of parameter values into the statement left compiled by preCompile.
  def setParameters(row:  ParameterObjects, actType: ActionType){
    var response =driver.setParameters(row.getValue())
    Option(response) match {
      case Some(resp) => {
        val code = resp.getResponseCode
        if (code != 0) {
          throw new HiveServerException(resp.getErrorMessage, code, resp.getSQLState)
        }
      }
      case None => throw new HiveServerException()
    }
  }

  def startExecution(){

    val length = HiveConf.getIntVar(getHiveConf, HiveConf.ConfVars.HIVE_LOG_SQL_TRUNCATE)
    // The cast needs the driver that preCompile set on the Inceptor path; the command text is read
    // back from its compiled plan for logging.
    val cmd = driver.asInstanceOf[InceptorDriver].operatorVariableContext.currentWork.pctx.getContext.getCmd
    if (length > cmd.length) logInfo("Execution command: " + cmd) else logInfo("Execution command: " + cmd.substring(0, length))

    var response =driver.startExecution()
    Option(response) match {
      case Some(resp) => {
        val code = resp.getResponseCode
        if (code != 0) {
          throw new HiveServerException("Query returned non-zero code: " + code + ", cause: " + resp.getErrorMessage(), code, resp.getSQLState)
        }
      }
      case None => throw new HiveServerException()
    }
  }

  // Each call closes the previous stream and reopens the session temp file, which FileOutputStream
  // truncates. If the file cannot be opened, output goes to standard out; if UTF-8 is unsupported,
  // both streams become null.
  def setupSessionIO(session: SessionState) {
    try {
      val tmpOutputFile = session.getTmpOutputFile
      logInfo("Putting temp output to file " + tmpOutputFile.toString)
      if (tmpOutput != null) tmpOutput.close()
      tmpOutput = new PrintStream(new FileOutputStream(tmpOutputFile), true, "UTF-8")
      session.out = tmpOutput
      session.err = new PrintStream(System.err, true, "UTF-8")
    } catch {
      case e: IOException =>
        try {
          session.in = null
          session.out = new PrintStream(System.out, true, "UTF-8")
          session.err = new PrintStream(System.err, true, "UTF-8")
        } catch {
          case e1: UnsupportedEncodingException =>
            e1.printStackTrace
            session.out = null
            session.err = null
        }
    }
  }

  override def fetchAll(): JList[String] = {
    val res = new JArrayList[String]

    if (isInceptorQuery){
      // A single getResults call fills the list with whatever batch the driver returns.
      driver.getResults(res)
      res
    } else {
      super.fetchAll()
    }

  }

  override def fetchN(numRows: Int): JList[String] = {
    val res = new JArrayList[String]
    if (isInceptorQuery){
      // The row cap set here stays on the driver for later getResults calls.
      driver.setMaxRows(numRows)
      driver.getResults(res)
      res
    } else {
      super.fetchN(numRows)
    }
  }

  def fetchOne: String = {

    // Returns an empty string both when no row is left and for non-Inceptor queries.
    if (isInceptorQuery){
      val list = fetchN(1)
      list.isEmpty match {
        case true => ""
        case _ => list.get(0)
      }
    } else ""
  }

  override def fetchX(index: Int, numRows: Int): JList[String] = {
    var res = new JArrayList[String]

    if (isInceptorQuery) {
      // The first call rewinds the fetch task and drains every row into the cache; later calls,
      // until the next statement clears it, only slice the cache.
      if (!localCached){
        localCached = true
        localCachedResult = new JArrayList[String](1024)
        driver.getPlan.getFetchTask.rewind()
        while (driver.getResults(res)) {
          localCachedResult.addAll(res)
          res.clear()
        }
      }

      if (index < localCachedResult.size && numRows > 0) {
        // With 25 cached rows, index 20 and numRows 10 give endIndex 25 and five rows; index 25 or
        // numRows 0 give an empty list. The slice is copied, so callers cannot change the cache.
        val endIndex = if (index + numRows > localCachedResult.size) localCachedResult.size else index + numRows

        res = new JArrayList[String](localCachedResult.subList(index, endIndex))
      }
      res

    } else {
      super.fetchX(index, numRows)
    }
  }

  def getRowNum: Int = {
    // numRows 0 fills the cache without returning rows.
    fetchX(0, 0)
    localCachedResult.size
  }

  override def getSchema: Schema = {
    var schema = isInceptorQuery match {
      case true => driver.getSchema()
      case false =>  if (driver==null || !driver.isInstanceOf[Driver]) null else super.getSchema
    }
    // Callers never get null: a missing schema becomes an empty Schema.
    if (schema == null) new Schema() else schema
  }

  override def getThriftSchema:Schema = {
    var schema = isInceptorQuery match {
      case true => driver.getThriftSchema(): Schema
      case false =>  if (driver==null || !driver.isInstanceOf[Driver]) null else super.getThriftSchema: Schema
    }
    if (schema == null) new Schema() else schema
  }

  def cancel {
    cancelSessionByID(sessionID)
  }

  def getSessionID = sessionID

  // A different id cancels that Spark job group; the handler's own id is only logged.
  def cancelSessionByID(_sessionID: String){
    if (_sessionID == sessionID){
      logInfo("Can't cancel current session operations" + _sessionID)
    } else {
      logInfo("Cancel all running spark jobs - " + _sessionID)
      InceptorEnv.sc.cancelJobGroup(_sessionID)
    }
  }

  def closeSessionState(){
    // The temp stream is closed before the session state.
    if (tmpOutput != null) tmpOutput.close()
    if (sessionState!=null){
      sessionState.close()
    }
  }
}
