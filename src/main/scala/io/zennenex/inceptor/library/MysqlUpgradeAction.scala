/*
 * Upgrade variant of the MySQL action whose execute runs no upgrade script itself: it runs an
 * uninstall and then an install of the same library and version.
 */
package io.zennenex.inceptor.library

import org.apache.hadoop.hive.conf.HiveConf

protected class MysqlUpgradeAction(
                                    libraryName: String, versionStr: String, dryRunBoolean: Boolean,
                                    hiveConf: HiveConf, jdbcUrl: String, needLock: Boolean)
  extends MysqlAction(
    libraryName, versionStr, dryRunBoolean, hiveConf, jdbcUrl, needLock) {
  override protected val operationType: String = LibraryUtils.upgradeDirName
  override protected var sqlRegex: String = "^" + operationType + "-+[0-9]{1,2}+\\.{1}[0-9]{1,2}+\\.sql$"

  /**
   * The install runs only if the uninstall returned true, and its result is returned; both
   * sub-actions get a null JDBC URL and no lock.
   */
  override def execute(): Boolean = {
    val mysqlUninstallOp = new MysqlUninstallAction(libraryName, version, dryRun, hiveConf, null, false)
    if (mysqlUninstallOp.execute()) {
      val mysqlInstallOp = new MysqlInstallAction(libraryName, version, dryRun, hiveConf, null, false)
      return mysqlInstallOp.execute()
    }
    false
  }
}
