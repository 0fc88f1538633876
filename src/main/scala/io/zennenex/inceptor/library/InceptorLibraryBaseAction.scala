/*
 * Finds a library's versioned SQL scripts on disk and keeps that library's bookkeeping rows in the
 * metadata database over JDBC. The companion object filters a directory's entries by a regular
 * expression. The abstract action builds the script directory from the shell home, the library
 * name, the database type and the operation type. It then picks a script either by an exact
 * version or by the highest version found. Each metadata call opens its own connection and closes
 * it in finally. Subclasses supply operationType, databaseType, sqlRegex and runner, plus the
 * steps that run scripts and parse versions. The lock and version rows all live in
 * INCEPTOR_LIBRARY, so that table has to exist first.
 */
package io.zennenex.inceptor.library

import org.apache.hadoop.hive.metastore.HiveMetaException
import java.io.{IOException, File}
import java.sql._
import java.util.regex.Pattern
import java.util.Calendar

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.util.VersionUtil

import scala.collection.mutable.ArrayBuffer

protected[library] object InceptorLibraryBaseAction {

  /**
   * Suffix added by the file-name helpers; the subclasses' sqlRegex patterns also end in .sql.
   */
  val sqlExtention: String = ".sql"

  /**
   * Only direct children are checked. A null path, a path that is not a directory, or an empty
   * directory gives an empty buffer, not an exception. Results come in listFiles order, which is
   * unsorted.
   */
  def filePattern(file: File, p: Pattern): ArrayBuffer[File] = {
    val list = new ArrayBuffer[File]
    if (file != null && file.isDirectory) {
      // listFiles returns null on an I/O error, so that case is checked before indexing.
      val files = file.listFiles
      if (files != null && files.length > 0) {
        /*
         * for each file in the directory
         */
        for (i <- 0 until files.length) {
          if (fileMatchPattern(files(i).getName, p)) {
            list += files(i)
          }
        }
      }
    }
    list
  }

  /**
   * matches() must match the whole file name, not just a substring, so patterns need no anchors to
   * reject extra prefixes or suffixes.
   */
  protected def fileMatchPattern(fileName: String, p: Pattern): Boolean = {
    val fMatcher = p.matcher(fileName)
    fMatcher.matches
  }
}

protected[library] abstract class InceptorLibraryBaseAction(library: String, versionStr: String,
                                                            dryRunBoolean: Boolean, hiveConf: HiveConf,
                                                            jdbcUrl: String, needLock: Boolean) {

  /**
   * Abstract, so each concrete action must define it.
   */
  var runner: LibraryRunner

  protected val libraryName: String = library
  /**
   * Target version from the caller; subclasses treat null as "not specified".
   */
  protected var version: String = versionStr
  protected val dryRun: Boolean = dryRunBoolean
  protected val operationType: String
  protected val databaseType: String
  /**
   * The version part must appear in this exact text, because getScriptOfVersion swaps it out with
   * a plain string replace, not a regex replace.
   */
  protected var sqlRegex: String

  /**
   * This may be null when it is not configured; getConnectionToMetaData refuses a null or empty
   * user name.
   */
  protected val userName: String = hiveConf.get(HiveConf.ConfVars.METASTORE_CONNECTION_USER_NAME.varname)
  protected val passWord: String = hiveConf.get(HiveConf.ConfVars.METASTOREPWD.varname)

  protected val connectionURL: String = {
    LibraryUtils.getValidConfVar(hiveConf, HiveConf.ConfVars.METASTORECONNECTURLKEY)
  }

  protected val driver: String = {
    LibraryUtils.getValidConfVar(hiveConf, HiveConf.ConfVars.METASTORE_CONNECTION_DRIVER)
  }

  /**
   * Read once, when the object is built. dryRun is declared earlier, so it is already set when
   * this check prints. An unset or empty variable falls back to the fixed default path.
   */
  protected val inceptorHome: String = if (System.getenv("NGMR_SHELL_HOME") == null || System.getenv("NGMR_SHELL_HOME") == "") {
    println("WARN! NGMR_SHELL_HOME is not set, use default /usr/lib/ngmr-shell")
    "/usr/lib/ngmr-shell"
  } else {
    if (!dryRun) {
      println("NGMR_SHELL_HOME: " + System.getenv("NGMR_SHELL_HOME"))
    }
    System.getenv("NGMR_SHELL_HOME")
  }

  /*
   * replace the version pattern in sqlRegex with the target version, then scan the script dir to get the matching sql file
   * toVersion is the destination version, if toVersion is null, the version of the latest script is used
   */
  @throws(classOf[HiveMetaException])
  def getScriptOfVersion(currentVersion: String, toVersion: String): String = {
    // With no target, the version is parsed, through the subclass, from the name of the
    // highest-version script.
    val targetVersion: String = if (toVersion == null) {
      getVersionByScript(findLatestScript(null))
    } else {
      toVersion
    }
    // Example: the pattern ^uninstall-+[0-9]{1,2}+\.{1}[0-9]{1,2}+\.sql$ with targetVersion "1.2"
    // becomes ^uninstall-+1.2+\.sql$, and the result is matched against the directory listing.
    val baseRegex: String = sqlRegex.replace("[0-9]{1,2}+\\.{1}[0-9]{1,2}", targetVersion)
    val fileList: ArrayBuffer[File] = InceptorLibraryBaseAction.filePattern(new File(getLibraryOperationDirectory),
      Pattern.compile(baseRegex))
    /*
     * each version may have only one script in the dir
     */
    if (fileList.size == 0) {
      // Null means no script exists for that version; callers use this to fall back to another
      // script.
      return null
    }
    else if (fileList.size > 1) {
      // More than one match makes the choice ambiguous, so the code fails rather than picking one.
      throw new HiveMetaException("Duplicate scripts were found in Library Script Dir: " + getLibraryOperationDirectory)
    }
    else {
      fileList(0).getName
    }
  }

  /*
   * get sql file name by it's version
   */
  def getOperationFileName(fileVersion: String): String = {
    fileVersion + InceptorLibraryBaseAction.sqlExtention
  }

  /*
   * get the current library operation's directory
   */
  def getLibraryOperationDirectory(): String = {
    // For example, /usr/lib/ngmr-shell/library/<library>/<databaseType>/<operationType> on a Unix
    // path separator.
    inceptorHome + File.separatorChar + "library" + File.separatorChar + libraryName + File.separatorChar + databaseType + File.separatorChar + operationType
  }

  /*
   * get sql file path by it's version
   */
  def getOperationFileNameWithFullPath(fileVersion: String): String = {
    // Only builds the path; unlike getScriptOfVersion, it does not check that the file exists.
    getLibraryOperationDirectory + File.separatorChar + fileVersion + InceptorLibraryBaseAction.sqlExtention
  }

  /*
   * scan the library operation directory, and return the file name with latest version
   */
  @throws(classOf[HiveMetaException])
  def findLatestScript(currentVersion: String): String = {

    // Uses the unmodified sqlRegex, so scripts of every version are candidates.
    val fileList: ArrayBuffer[File] = InceptorLibraryBaseAction.filePattern(new File(getLibraryOperationDirectory), Pattern.compile(sqlRegex))
    if (fileList.size == 0) {
      throw new HiveMetaException("No script was found in : " + getLibraryOperationDirectory)
    }
    var latestVersion: String = "0"
    var latestVersionIndex: Int = 0
    for (fileIndex <- 0 until fileList.size) {
      val fileName: String = fileList(fileIndex).getName
      if (fileName.lastIndexOf('.') > 0) {
        // The version is the text between the first '-' and the last '.', so "uninstall-1.10.sql"
        // gives "1.10".
        val version: String = fileName.substring(fileName.indexOf('-') + 1, fileName.lastIndexOf('.'))
        // The first file seeds the comparison. Later files replace it only when strictly newer, so
        // on a tie the earlier file wins.
        if (fileIndex == 0) {
          latestVersion = version
        }
        else if (VersionUtil.compareVersions(version, latestVersion) > 0) {
          latestVersion = version
          latestVersionIndex = fileIndex
        }
      }
    }
    fileList(latestVersionIndex).getName
  }

  /*
   * get mysql connection to metadata database
   */
  @throws(classOf[HiveMetaException])
  protected def getConnectionToMetaData(printInfo: Boolean): Connection = {
    try {
      if (printInfo) {
        println("Mysql Connection URL:\t " + connectionURL)
        println("Mysql Connection Driver :\t " + driver)
        println("Mysql Connection User:\t " + userName)
      }
      // A missing user is rejected before the driver is loaded or any connection is tried.
      if (userName == null || userName.isEmpty) {
        throw new HiveMetaException("UserName empty ")
      }
      else {
        // Loading the class lets DriverManager find drivers that register themselves on load.
        Class.forName(driver)
        DriverManager.getConnection(connectionURL, userName, passWord)
      }
    } catch {
      // Each failure is rethrown as a HiveMetaException carrying the URL, driver and user as
      // formatted by LibraryUtils; the password is not passed in.
      case e: IOException => {
        throw new HiveMetaException("Failed to get schema version with, " + LibraryUtils.formatMysqlInfo(connectionURL, driver, userName), e)
      }
      case e: SQLException => {
        throw new HiveMetaException("Failed to get schema version." + LibraryUtils.formatMysqlInfo(connectionURL, driver, userName), e)
      }
      case e: ClassNotFoundException => {
        throw new HiveMetaException("Failed to load driver" + LibraryUtils.formatMysqlInfo(connectionURL, driver, userName), e)
      }
    }
  }

  /*
   * run update sql in mysql, e.g. to update the INCEPTOR_LIBRARY table
   */
  protected def runUpdateSqlInMysql(cmd: String): Unit = {
    // Opens a new connection for each statement; finally closes it whether the update succeeds or
    // throws.
    val mysqlConn: Connection = getConnectionToMetaData(false)
    try {
      val stmt: Statement = mysqlConn.createStatement
      stmt.executeUpdate(cmd)
    } catch {
      case e: SQLException => {
        throw new HiveMetaException("Failed to Run schema version.", e)
      }
    } finally {
      mysqlConn.close()
    }
  }

  /*
   * run query sql in mysql, the returned result is always null
   */
  @throws(classOf[HiveMetaException])
  protected def runQuerySqlInMysql(cmd: String): ResultSet = {
    val mysqlConn: Connection = getConnectionToMetaData(false)
    var result: ResultSet = null
    try {
      val stmt: Statement = mysqlConn.createStatement
      stmt.executeQuery(cmd)
    } catch {
      case e: Exception => {
        throw new HiveMetaException("Failed to Run schema version.", e)
      }
    } finally {
      mysqlConn.close()
    }
    result
  }

  /*
   * if we can get the connection to metadata database by JDBC correctly
   */
  @throws(classOf[HiveMetaException])
  protected def testConnectionToMetaData {
    // Opens a connection only to prove the database can be reached; opening errors already come
    // out as HiveMetaException.
    val conn: Connection = getConnectionToMetaData(false)
    try {
      conn.close()
    }
    catch {
      case e: SQLException => {
        throw new HiveMetaException("Failed to close metadata connection", e)
      }
    }
  }

  /*
   * create library metatable in metadata database if it does not exist
   */
  def createLibraryTableIfNotExists(): Unit = {
    val metaDataConn: Connection = getConnectionToMetaData(false)
    // library_name is the primary key, so there is one row per name. The lock rows in lockLibrary
    // rely on this too.
    val createMetaTableSql: String = "create table if not exists INCEPTOR_LIBRARY(library_name varchar(200) PRIMARY KEY, " +
      "library_version varchar(100))"
    try {
      val stmt: Statement = metaDataConn.createStatement()
      stmt.executeUpdate(createMetaTableSql)
    } catch {
      case e: SQLException => {
        throw new HiveMetaException("Error in create metatable for Inceptor Library", e)
      }
    } finally {
      metaDataConn.close()
    }
  }

  /**
   * return current library version
   *
   * @return current library version
   */
  @throws(classOf[HiveMetaException])
  protected def getLibraryVersion(): String = {
    val metaDataConn: Connection = getConnectionToMetaData(false)
    val versionQuery: String = "select library_version from INCEPTOR_LIBRARY where library_name = ?"
    var currentSchemaVersion: String = null
    try {
      // The library name is bound as a parameter, not joined into the SQL text.
      val stmt: PreparedStatement = metaDataConn.prepareStatement(versionQuery)
      stmt.setString(1, library)
      val res: ResultSet = stmt.executeQuery()
      currentSchemaVersion = null
      // No row leaves null, which callers read as "not installed".
      if (res.next) {
        currentSchemaVersion = res.getString(1)
      }
    } catch {
      case e: SQLException => {
        throw new HiveMetaException("Failed to get schema version.", e)
      }
    } finally {
      metaDataConn.close()
    }
    currentSchemaVersion
  }

  /*
   * print the library version, for info operation
   */
  @throws(classOf[HiveMetaException])
  def showInfo() {
    testConnectionToMetaData
    // Prints "null" when the library has no version row.
    println("Library " + library + " version:\t " + getLibraryVersion)
  }

  /*
   * get and print the name and version of all libraries
   */
  @throws(classOf[HiveMetaException])
  def getAndPrintLibraries(): Unit = {
    testConnectionToMetaData
    val metaDataConn: Connection = getConnectionToMetaData(false)
    val versionQuery: String = "select library_name, library_version from INCEPTOR_LIBRARY"
    try {
      val stmt: Statement = metaDataConn.createStatement
      val res: ResultSet = stmt.executeQuery(versionQuery)
      println("Library                              Version")
      // There is no filter, so any "<name>_lock" rows held at the time are listed as well.
      while (res.next) {
        LibraryUtils.printSpaceForLibray(res.getString(1), res.getString(2), 30)
      }
    } catch {
      case e: SQLException => {
        throw new HiveMetaException("Failed to get schema version.", e)
      }
    } finally {
      metaDataConn.close()
    }

  }

  @throws(classOf[HiveMetaException])
  def lockLibrary(): Unit = {
    // In dry run no lock is taken and nothing is written.
    if (!dryRun) {
      // The lock is a row named after the library plus "_lock", with the current time in the
      // version column. While that row exists, the primary key makes a second insert fail, and the
      // process then exits with status 1.
      val fetchLockSql: String = "insert into INCEPTOR_LIBRARY values('" + libraryName + "_lock','" + Calendar.getInstance.getTime + "')"
      try {
        runUpdateSqlInMysql(fetchLockSql)
      } catch {
        case e: Exception => {
          println("Fail to get library lock, there may be another process operating the library, detail: " + e.getMessage)
          System.exit(1)
        }
      }
    }
  }

  @throws(classOf[HiveMetaException])
  def unlockLibrary(): Unit = {
    if (!dryRun) {
      // Removes the lock row; if the delete fails, the process exits with status 1 and the row
      // stays.
      val releaseLockSql: String = "delete from INCEPTOR_LIBRARY where library_name = '" + libraryName + "_lock'"
      try {
        runUpdateSqlInMysql(releaseLockSql)
      } catch {
        case e: Exception => {
          println("Fail to release library lock, please clean the lock record in mysql by manual, cause: " + e.getMessage)
          System.exit(1)
        }
      }
    }
  }

  /*
   * execute the Action, implemented by subclass
   */
  def execute(): Boolean

  /*
   * run the given script, in dryRun mode, just print it
   */
  def runScript(script: String, dryRun: Boolean): Unit

  /*
   * get script's version based on it's file format
   */
  def getVersionByScript(script: String): String

  /*
   * generate the sql to update the INCEPTOR_LIBRARY table
   */
  def getScriptsToUpdateMysql(version: String): String
}
