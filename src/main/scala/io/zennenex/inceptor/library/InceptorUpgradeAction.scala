/*
 * Upgrades an installed library by finding upgrade scripts named like upgrade-1.2-1.3.sql in the
 * library's operation directory and running them in order. executeInternal reads the installed
 * version and picks a target, which is the highest available target when none is given. It then
 * asks findUpgradeScriptsCascade to chain scripts from the installed version to that target, and
 * getScriptOfVersion finds each step. When no chain is found, the library is uninstalled and the
 * target version is installed instead. After the scripts run, the data_dictionary library also
 * gets a MySQL upgrade, and the last script's target version is written to the INCEPTOR_LIBRARY
 * table unless this is a dry run.
 */
package io.zennenex.inceptor.library

import java.io.File
import java.util.regex.Pattern

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaException
import org.apache.hadoop.util.VersionUtil

import scala.collection.mutable.ArrayBuffer


protected class InceptorUpgradeAction(libraryName: String,
                                      versionStr: String,
                                      dryRunBoolean: Boolean,
                                      hiveConf: HiveConf,
                                      jdbcUrl: String,
                                      needLock: Boolean)
  extends InceptorAction(libraryName, versionStr, dryRunBoolean, hiveConf, jdbcUrl, needLock) {
  override protected val operationType = LibraryUtils.upgradeDirName
  /**
   * Matches names such as upgrade-1.2-1.3.sql, where each version is one or two digits, a dot, and
   * one or two digits. Other methods build narrower patterns by text-replacing pieces of this
   * exact string, so its spelling must stay in step with those replace calls.
   */
  override protected var sqlRegex: String = "^" + operationType +
    "-+[0-9]{1,2}+\\.{1}[0-9]{1,2}-+[0-9]{1,2}+\\.{1}[0-9]{1,2}+\\.sql$"

  @throws[HiveMetaException]
  override def getScriptOfVersion(currentVersion: String, toVersion: String): String = {
    // Both branches swap the source pattern for the literal current version; for "1.2" the pattern
    // becomes ^upgrade-+1.2-+[0-9]{1,2}+\.{1}[0-9]{1,2}+\.sql$, where the version's unescaped dot
    // matches any character.
    var upgradeRegex: String = null
    if (toVersion == null) {
      upgradeRegex = sqlRegex.replace(operationType + "-+[0-9]{1,2}+\\.{1}[0-9]{1,2}",
        operationType + "-+" + currentVersion)
    } else {
      upgradeRegex = sqlRegex.replace(operationType + "-+[0-9]{1,2}+\\.{1}[0-9]{1,2}",
        operationType + "-+" + currentVersion)
      // Once the source part is replaced, the only version pattern left is the target's, so this
      // pins it too, e.g. to upgrade-1.2-1.3.sql for target "1.3".
      upgradeRegex = upgradeRegex.replace("[0-9]{1,2}+\\.{1}[0-9]{1,2}", toVersion)
    }
    val fileList: ArrayBuffer[File] = InceptorLibraryBaseAction.filePattern(
      new File(getLibraryOperationDirectory()), Pattern.compile(upgradeRegex)
    )
    // No script from this version gives null, which findUpgradeScriptsCascade treats as a gap in
    // the upgrade chain.
    if (fileList.size == 0) {
      return null
    }
    // More than one script from the same version would make the next step ambiguous, so this
    // throws rather than picking one.
    if (fileList.size > 1) {
      throw new HiveMetaException("Duplicate scripts were found in " +
        "Data Dictionary Script Dir: " + getLibraryOperationDirectory())
    }
    fileList(0).getName
  }

  def getLatestVersion(): String = {
    // Returns null when no upgrade script exists. Otherwise it returns the highest target,
    // compared part by part as numbers, so 1.10 is above 1.9.
    val fileList: ArrayBuffer[File] = InceptorLibraryBaseAction.filePattern(
      new File(getLibraryOperationDirectory()), Pattern.compile(sqlRegex))
    if (fileList.size == 0) {
      return null
    }
    var tempTargetVersion: String = null
    var targetVersion: String = "0"
    val currentVersion: String = getLibraryVersion()
    for (fileIndex <- 0 until fileList.size) {
      val fileName: String = fileList(fileIndex).getName()
      // Names without a dot past the first character are skipped; for upgrade-1.2-1.3.sql the
      // target read is "1.3".
      if (fileName.lastIndexOf('.') > 0) {
        tempTargetVersion = fileName.substring(fileName.lastIndexOf('-') +
          1, fileName.lastIndexOf('.'))
        if (VersionUtil.compareVersions(tempTargetVersion, targetVersion) > 0) {
          targetVersion = tempTargetVersion
        }
      }

    }
    targetVersion
  }

  /**
   * replace regex of current first version, then find the latest target second version
   *
   */
  def getLatestSecondVersion(firstVersionCurrent: String, targetFirstVersion: String): String = {
    // Both version patterns are narrowed to major firstVersionCurrent; with "1" the pattern
    // becomes ^upgrade-+1+\.{1}[0-9]{1,2}-+1\.{1}[0-9]{1,2}+\.sql$, so only scripts whose source
    // and target both have that major version match.
    var firstVersionRegex = sqlRegex.replace(operationType + "-+[0-9]{1,2}+\\.{1}[0-9]{1,2}",
      operationType + "-+" + firstVersionCurrent + "+\\.{1}[0-9]{1,2}")
    firstVersionRegex = firstVersionRegex.replace("[0-9]{1,2}+\\.{1}[0-9]{1,2}",
      firstVersionCurrent + "\\.{1}[0-9]{1,2}")
    val fileList: ArrayBuffer[File] = InceptorLibraryBaseAction.filePattern(
      new File(getLibraryOperationDirectory()), Pattern.compile(firstVersionRegex))
    var tempSecondVersion: Int = 0
    var tempVersion: String = null
    var latestSecondVersion: Int = 0
    if (fileList.size == 0) {
      return null
    }
    //find the largest second version
    for (i <- 0 to fileList.size - 1) {
      tempVersion = getVersionByScript(fileList(i).getName)
      tempSecondVersion = tempVersion.substring(tempVersion.indexOf('.') + 1).toInt
      // The i == 0 test seeds the maximum from the first file; with targets 1.3 and 1.5 the result
      // is "5", the minor part only.
      if (i == 0 || tempSecondVersion > latestSecondVersion) {
        latestSecondVersion = tempSecondVersion
      }
    }
    latestSecondVersion.toString
  }

  /**
   * Among scripts whose source equals the given or installed version, returns the one with the
   * highest target, or null if none matches or the installed version can't be read.
   */
  @throws[HiveMetaException]
  override def findLatestScript(currentVersion: String): String = {
    val fileList: ArrayBuffer[File] = InceptorLibraryBaseAction.filePattern(
      new File(getLibraryOperationDirectory()), Pattern.compile(sqlRegex)
    )
    if (fileList.size == 0) {
      return null
    }

    var latestVersion: String = "0"
    var latestVersionIndex: Int = 0
    var targetVersion: String = null
    var currentVersionInScript: String = null
    var currentLibraryVersion: String = null
    var hasMatchedScript: Boolean = false
    try {
      currentLibraryVersion = if (currentVersion == null) getLibraryVersion() else currentVersion
    } catch {
      case e: HiveMetaException => {
        return null
      }
    }
    if (currentLibraryVersion == null) {
      return null
    }
    for (fileIndex <- 0 until fileList.size) {
      val fileName: String = fileList(fileIndex).getName()
      if (fileName.lastIndexOf('.') > 0) {
        // Versions are compared part by part as numbers, so 1.10 is above 1.9. The source is the text
        // between the first and last '-'; the target is the text between the last '-' and the last
        // '.'.
        currentVersionInScript = fileName.substring(fileName.indexOf('-') +
          1, fileName.lastIndexOf('-'))
        targetVersion = fileName.substring(fileName.lastIndexOf('-') +
          1, fileName.lastIndexOf('.'))

        if (VersionUtil.compareVersions(currentVersionInScript, currentLibraryVersion) == 0) {
          hasMatchedScript = true
          // A match at index 0 keeps latestVersionIndex 0, and later matches replace it only with
          // a strictly higher target, so on equal targets the earlier file wins.
          if (fileIndex == 0) {
            latestVersion = targetVersion
          } else if (VersionUtil.compareVersions(targetVersion, latestVersion) > 0) {
            latestVersion = targetVersion
            latestVersionIndex = fileIndex
          }
        }
      }
    }
    if (hasMatchedScript) {
      fileList(latestVersionIndex).getName()
    } else {
      null
    }
  }

  /**
   * Returns the target version, the text between the last '-' and the last '.', e.g. "1.3" for
   * upgrade-1.2-1.3.sql; a name whose indices give an invalid range returns null instead of
   * throwing.
   */
  override def getVersionByScript(script: String): String = {
    var version: String = null
    try {
      version = script.substring(script.lastIndexOf('-') + 1, script.lastIndexOf('.'))
    } catch {
      case _: Exception =>
    }

    return version
  }

  /**
   * Returns the source version, the text between the first and last '-', e.g. "1.2" for
   * upgrade-1.2-1.3.sql, or null when the range is invalid.
   */
  def getCurrentVersionByScript(script: String): String = {
    var version: String = null
    try {
      version = script.substring(script.indexOf('-') + 1, script.lastIndexOf('-'))
    } catch {
      case _: Exception =>
    }

    return version
  }

  /**
   * Builds the statement that records version as the installed version of this library's row in
   * INCEPTOR_LIBRARY.
   */
  def getScriptsToUpdateMysql(version: String): String = {
    "update INCEPTOR_LIBRARY set library_version = '" + version + "' where library_name = '" + libraryName + "'"
  }

  override def executeInternal(): Boolean = {
    testConnectionToMetaData
    testInceptor()
    var currentVersion: String = null
    // A version that can't be read is treated as not installed, and the upgrade stops with false.
    try {
      currentVersion = getLibraryVersion()
    } catch {
      case e: HiveMetaException => currentVersion = null
    }
    var scripts: ArrayBuffer[String] = null
    var mysqlRet: Boolean = false
    if (currentVersion == null) {
      println("Error! Library " + libraryName + " of version " +
        currentVersion + " has not been installed yet, please use install option instead")
      return false
    }
    // With no requested version, the target becomes the highest target among all upgrade scripts;
    // if there are none, version stays null and the reinstall path below runs.
    if (version == null) {
      if (!dryRun)
        println("Since Library version is not specified, use the latest install script")
      version = getLatestVersion()
    }
    if (version != null) {
      scripts = findUpgradeScriptsCascade(currentVersion, version)
    }
    // A null list means the target is not above the installed version, a step in the chain is
    // missing, or no target is known. The library is then uninstalled at its installed version and
    // installed at the target, with the upgrade flag set on the install.
    if (scripts == null) {
      if (!dryRun)
        println("No available upgrade scripts were found, using uninstall and install scripts instead")
      val uninstallOp: InceptorUninstallAction = new InceptorUninstallAction(libraryName, getLibraryVersion(), dryRun, hiveConf, jdbcUrl, false)
      // The LDAP credentials are copied only when both are set, so each sub-action authenticates
      // as this one does.
      if (getLdapUsername != null && getLdapPassword != null) {
        uninstallOp.setLdapUsername(getLdapUsername)
        uninstallOp.setLdapPassword(getLdapPassword)
      }
      if (!uninstallOp.execute()) {
        return false
      }
      val installOp: InceptorInstallAction = new InceptorInstallAction(libraryName, version, dryRun, hiveConf, jdbcUrl, false)
      if (ldapUsername != null && ldapPassword != null) {
        installOp.setLdapUsername(ldapUsername)
        installOp.setLdapPassword(ldapPassword)
      }
      installOp.setUpgrade(true)
      return installOp.execute()
    } else {
      // Scripts run in chain order, and each one's source is the previous one's target.
      if (scripts.size != 0) {
        for (i <- 0 to scripts.size - 1) {
          runScript(scripts(i), dryRun)
        }
      }
      mysqlRet = true
      // Only data_dictionary has MySQL-side upgrade steps, and their failure returns false before
      // any version is recorded.
      if (libraryName == "data_dictionary") {
        val mysqlUpgradeOp = new MysqlUpgradeAction(libraryName, version, dryRun, hiveConf, null, false)
        mysqlRet = mysqlUpgradeOp.execute()
      }
      if (!mysqlRet) {
        println("Error in upgrade mysql of library " + libraryName)
        return false
      }
      // The recorded version is the target of the last script run, which can be past version if
      // the chain stepped over it.
      if (!dryRun) runUpdateSqlInMysql(getScriptsToUpdateMysql(getVersionByScript(scripts(scripts.size - 1))))
      return true
    }
  }

  // Versions are compared as first * 100 + second, e.g. "2.5" -> 205
  def findUpgradeScriptsCascade(currentVersion: String, toVersion: String): ArrayBuffer[String] = {
    // A target not above the current version gives null, which executeInternal handles by
    // reinstalling.
    if (VersionUtil.compareVersions(toVersion, currentVersion) <= 0) {
      return null
    }

    var scriptList: ArrayBuffer[String] = new ArrayBuffer[String]()
    var currentVersionIterStr: String = currentVersion
    var upgradeScript: String = null
    var versionReachedStr: String = null
    val firstVersionCurrent: Int = currentVersion.toDouble.toInt
    val secondVersionCurrent: Int = currentVersion.substring(currentVersion.indexOf('.') + 1).toInt
    val firstVersionTarget: Int = toVersion.toDouble.toInt
    val secondVersionTarget: Int = toVersion.substring(toVersion.indexOf('.') + 1).toInt
    var currentVersionValue: Int = firstVersionCurrent * 100 + secondVersionCurrent
    var toVersionValue: Int = firstVersionTarget * 100 + secondVersionTarget
    var reachedVersionFirst: Int = 0
    var reachedVersionSecond: Int = 0

    // Each pass takes the single script that starts at the version reached so far and moves to its
    // target, stopping once the value reaches or passes the target. Going from 1.2 to 1.5 with
    // upgrade-1.2-1.3.sql and upgrade-1.3-1.5.sql, the value goes from 102 to 103 to 105, and both
    // scripts are listed.
    while (currentVersionValue < toVersionValue) {
      upgradeScript = getScriptOfVersion(currentVersionIterStr, null)
      if (upgradeScript != null) {
        scriptList += upgradeScript
        versionReachedStr = getVersionByScript(upgradeScript)
        reachedVersionFirst = versionReachedStr.toDouble.toInt
        reachedVersionSecond = versionReachedStr.substring(versionReachedStr.indexOf('.') + 1).toInt
        currentVersionValue = reachedVersionFirst * 100 + reachedVersionSecond
        // The next source is rebuilt from the parsed numbers, so a target written as 1.03 is
        // looked up as 1.3.
        currentVersionIterStr = reachedVersionFirst + "." + reachedVersionSecond
      } else {
        // A missing step clears the list and forces the loop to end, so callers get null rather
        // than a partial chain.
        println("Missing upgrade script from version " + currentVersionIterStr)
        scriptList = null
        currentVersionValue = toVersionValue
      }
    }
    scriptList
  }


}
