/*
 * Install variant of the MySQL action: it takes its operation name from LibraryUtils and matches
 * script files such as name-1.2.sql, with one or two digits on each side of the dot.
 */
package io.zennenex.inceptor.library

import org.apache.hadoop.hive.conf.HiveConf

protected class MysqlInstallAction(
                                    libraryName: String, versionStr: String, dryRunBoolean: Boolean,
                                    hiveConf: HiveConf, jdbcUrl: String, needLock: Boolean)
  extends MysqlAction(
    libraryName, versionStr, dryRunBoolean, hiveConf, jdbcUrl, needLock) {
  override protected val operationType: String = LibraryUtils.installDirName
  override protected var sqlRegex: String = "^" + operationType + "-+[0-9]{1,2}+\\.{1}[0-9]{1,2}+\\.sql$"
}
