/*
 * Installs a named library into Inceptor and records it in a tracking table. executeInternal first
 * checks the metadata and Inceptor connections, then looks up any installed version. It stops with
 * false if a version exists, unless this is a dry run flagged as an upgrade. For data_dictionary,
 * a MySQL-side install runs first and can stop the whole action. It then chooses an install script
 * by exact version or takes the latest, runs it, and on a real run inserts the library and script
 * version into INCEPTOR_LIBRARY. setUpgrade must be called before execution for the upgrade flag
 * to change the existing-version check.
 */
package io.zennenex.inceptor.library

import java.sql.SQLException

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaException

protected class InceptorInstallAction(library: String, versionStr: String, dryRunBoolean: Boolean,
                            hiveConf: HiveConf, jdbcUrl: String, needLock: Boolean)
  extends InceptorAction(library, versionStr, dryRunBoolean, hiveConf, jdbcUrl, needLock) {

  override protected val operationType: String = LibraryUtils.installDirName
  /**
   * Matches script file names that start with the install directory name, then one or more
   * hyphens, then a dotted version of one or two digits on each side, ending in .sql.
   */
  override protected var sqlRegex: String = "^" + operationType + "-+[0-9]{1,2}+\\.{1}[0-9]{1,2}+\\.sql$"
  private var isUpgrade: Boolean = false

  /**
   * executeInternal calls this only after a non-dry run, passing the version parsed from the
   * chosen script's name rather than the requested version.
   */
  def getScriptsToUpdateMysql(version: String): String = {
    "insert into INCEPTOR_LIBRARY values('" + libraryName + "','" + version + "')"
  }

  override def executeInternal(): Boolean = {
    testConnectionToMetaData
    testInceptor()
    // A HiveMetaException from the lookup counts as "not installed", so a null version lets the
    // install continue.
    val currentVersion: String = try {
      getLibraryVersion
    } catch {
      case e: HiveMetaException => null
    }
    // Example: an installed version on a real run returns false; the same case with dryRun and
    // isUpgrade both true continues, so the scripts are only listed.
    if (currentVersion != null && (!dryRun || !isUpgrade)) {
      println("Library " + libraryName + " of version " + currentVersion + " has already been installed, " +
        "please use upgrade option instead")
      return false
    }
    // The MySQL step uses the metastore URL and driver from hiveConf; a SQLException or a false
    // result returns before any Inceptor script runs.
    if (libraryName == "data_dictionary") {
      val mysqlInstallOp: MysqlInstallAction = new MysqlInstallAction(libraryName, version, dryRun, hiveConf, null, false)
      mysqlInstallOp.setRunner(
        LibraryUtils.getValidConfVar(hiveConf, HiveConf.ConfVars.METASTORECONNECTURLKEY),
        LibraryUtils.getValidConfVar(hiveConf, HiveConf.ConfVars.METASTORE_CONNECTION_DRIVER),
        userName, passWord
      )
      val ret: Boolean = try {
        mysqlInstallOp.execute()
      } catch {
        case e: SQLException => {
          println("Error in " + operationType + " of database " + databaseType, e)
          false
        }
      }
      if (!ret) {
        return ret
      }
    }
    // A null script from either lookup means no matching file, which ends the action with false.
    val script: String = if (version == null) {
      if (!dryRun) {
        println("Since Library version is not specified, use the latest install script")
      }
      findLatestScript(null)
    } else {
      getScriptOfVersion(null, version)
    }
    if (script == null) {
      println("Error! No install script was found. library: " + libraryName + ", version: " + version)
      return false
    }
    runScript(script, dryRun)

    // A dry run leaves the tracking table unchanged.
    if(dryRun == false){
      runUpdateSqlInMysql(getScriptsToUpdateMysql(getVersionByScript(script)))
    }
    true
  }

  def IsUpgrade() = isUpgrade

  def setUpgrade(isUpgradeAction : Boolean) = this.isUpgrade = isUpgradeAction

}
