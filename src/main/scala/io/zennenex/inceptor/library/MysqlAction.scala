/*
 * Runs one MySQL metadata script for a library. execute picks the script for the requested
 * version, or the latest one when none is given, then builds a runner from the metastore URL and
 * driver in the Hive configuration. It then runs the script, or on a dry run only prints its path.
 * Subclasses supply operationType and sqlRegex.
 */
package io.zennenex.inceptor.library

import java.io.File
import java.sql.SQLException

import org.apache.hadoop.hive.conf.HiveConf

protected abstract class MysqlAction(
    library: String, versionStr: String, dryRunBoolean: Boolean, hiveConf: HiveConf, jdbcUrl: String, needLock: Boolean)
  extends InceptorLibraryBaseAction(
    library, versionStr, dryRunBoolean, hiveConf, jdbcUrl, needLock) {
  override protected val databaseType: String = "mysql"
  /**
   * Null until setRunner is called; execute sets it just before runScript, so a non-dry runScript
   * call needs setRunner first.
   */
  var runner: LibraryRunner = null

  override def runScript(script: String, dryRun: Boolean): Unit = {
    if (dryRun) {
      println(getLibraryOperationDirectory() + File.separatorChar + script)
    } else {
      try {
        runner.runScript(getLibraryOperationDirectory() + File.separator + script)
      } catch {
        case e: SQLException => println("Error in running metadata script: "
          + getLibraryOperationDirectory() + File.separator + script, e)
      }
    }
  }

  /**
   * Takes the text between the first dash and the last dot, so "x-1.2.sql" gives "1.2".
   */
  def getVersionByScript(script: String): String = {
    script.substring(script.indexOf('-') + 1, script.lastIndexOf('.'))
  }

  def setRunner(mysqlUrl: String, mysqlDriver: String, mysqlUsername: String, mysqlPassword: String) {
    runner = new RDBMSRunner(mysqlUrl, mysqlDriver, mysqlUsername, mysqlPassword)
  }

  def getScriptsToUpdateMysql(version: String): String = null

  def execute(): Boolean = {
    val script =
      if (version == null) {
        if (!dryRun) {
          println("Since Library version is not specified, use the latest " + operationType + " script")
        }
        findLatestScript(null)
      } else {
        getScriptOfVersion(null, version)
      }
    if (script == null) {
      println("No " + operationType + " script of mysql side was found of library: " + libraryName)
      return false
    }
    // The runner is rebuilt on each execute, from the configured metastore URL and driver plus the
    // base class credentials, and must exist before runScript.
    setRunner(LibraryUtils.getValidConfVar(hiveConf, HiveConf.ConfVars.METASTORECONNECTURLKEY),
      LibraryUtils.getValidConfVar(hiveConf, HiveConf.ConfVars.METASTORE_CONNECTION_DRIVER),
      userName, passWord)
    try {
      runScript(script, dryRun)
      true
    } catch {
      case e: Exception =>
        println("Error in executing mysql scripts, cause: ", e)
        false
    }
  }
}
