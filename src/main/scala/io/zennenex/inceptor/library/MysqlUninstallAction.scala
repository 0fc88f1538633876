/*
 * Uninstall variant of the MySQL action: it uses the uninstall operation name from LibraryUtils
 * and accepts scripts named that name, a dash, then a version like 10.3 and .sql.
 */
package io.zennenex.inceptor.library

import org.apache.hadoop.hive.conf.HiveConf

protected class MysqlUninstallAction(
                                      libraryName: String, versionStr: String, dryRunBoolean: Boolean,
                                      hiveConf: HiveConf, jdbcUrl: String, needLock: Boolean)
  extends MysqlAction(
    libraryName, versionStr, dryRunBoolean, hiveConf, jdbcUrl, needLock) {
  override protected val operationType: String = LibraryUtils.uninstallDirName
  override protected var sqlRegex: String = "^" + operationType + "-+[0-9]{1,2}+\\.{1}[0-9]{1,2}+\\.sql$"
}
