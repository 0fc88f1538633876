/*
 * Uninstalls a library. It first checks the metadata database and Inceptor connectivity, then
 * reads the installed version, chooses an uninstall script and runs it. Afterwards it deletes the
 * library's row. For data_dictionary, a MysqlUninstallAction runs first, and its failure stops the
 * uninstall. In dry run the script is only passed to runScript and the metadata row stays.
 */
package io.zennenex.inceptor.library

import org.apache.hadoop.hive.metastore.HiveMetaException
import java.sql.SQLException

import org.apache.hadoop.hive.conf.HiveConf

protected[library] class InceptorUninstallAction(library: String, versionStr: String, dryRunBoolean: Boolean,
                                                 hiveConf: HiveConf, jdbcUrl: String, needLock: Boolean)
  extends InceptorAction(library, versionStr, dryRunBoolean, hiveConf, jdbcUrl, needLock) {

  override protected val operationType: String = LibraryUtils.uninstallDirName
  /**
   * operationType is declared just above, so it is set before this string is built. The pattern
   * matches names like "<operationType>-1.2.sql".
   */
  override protected var sqlRegex: String = "^" + operationType + "-+[0-9]{1,2}+\\.{1}[0-9]{1,2}+\\.sql$"

  /**
   * The version is ignored; the exact name match removes the library row but not its "_lock" row.
   */
  def getScriptsToUpdateMysql(version: String): String = {
    "delete from INCEPTOR_LIBRARY where library_name = '" + libraryName + "'"
  }

  override def executeInternal(): Boolean = {
    testConnectionToMetaData
    testInceptor()
    // Any lookup failure is treated the same as "not installed".
    val currentVersion: String = try {
      getLibraryVersion
    } catch {
      case e: HiveMetaException => null
    }

    if (currentVersion == null) {
      println("Warn! Library " + libraryName + " has no version info, " +
        "which means the library has not been installed, or was interrupted by exception when installing")
    }

    // when uninstalling data_dictionary, also run its mysql uninstall action
    if (libraryName == "data_dictionary") {
      // Gets no JDBC URL and no lock; the runner is given the metastore connection settings
      // directly below.
      val mysqlUninstallOp: MysqlUninstallAction = new MysqlUninstallAction(libraryName, version, dryRun, hiveConf, null, false)
      mysqlUninstallOp.setRunner(LibraryUtils.getValidConfVar(hiveConf, HiveConf.ConfVars.METASTORECONNECTURLKEY),
        LibraryUtils.getValidConfVar(hiveConf, HiveConf.ConfVars.METASTORE_CONNECTION_DRIVER), userName, passWord)
      val ret = try {
        mysqlUninstallOp.execute()
      } catch {
        case e: SQLException => {
          println("Error in " + operationType + " of database " + databaseType, e)
          // Returns false instead of rethrowing, so the Inceptor script never runs.
          return false
        }
      }
      if (!ret) {
        return false
      }
    }

    val script: String = if (version == null) {
      // If currentVersion is null, getScriptOfVersion itself resolves to the latest script's
      // version.
      val scriptOfCurrentVersion = getScriptOfVersion(null, currentVersion)
      if (scriptOfCurrentVersion == null) {
        if (!dryRun) {
          println("Since Library version is not specified, use the latest uninstall script")
        }
        findLatestScript(null)
      }
      else {
        if (!dryRun) {
          println("Since Library version is not specified, use the uninstall script of current version")
        }
        scriptOfCurrentVersion
      }
    } else {
      // An explicit version with no matching script yields null, which is reported just below.
      getScriptOfVersion(null, version)
    }

    if (script == null) {
      println("Error! No uninstall script was found. library: " + libraryName + ", version: " + version)
      false
    } else {
      runScript(script, dryRun)
      if (!dryRun) {
        // The version written comes from the chosen script's name, not from the version argument.
        runUpdateSqlInMysql(getScriptsToUpdateMysql(getVersionByScript(script)))
      }
      true
    }
  }

}
