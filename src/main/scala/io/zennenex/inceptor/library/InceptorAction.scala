/*
 * Base for library actions against Inceptor. It picks a CliRunner when no JDBC URL is given, and
 * otherwise builds a BeeLineRunner inside execute, after the LDAP credentials have been set.
 * execute takes the library lock if needed, runs the subclass's executeInternal, turns any
 * exception into false, and releases the lock in finally. Scripts are resolved under the library
 * operation directory, or only printed on a dry run.
 */
package io.zennenex.inceptor.library

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaException
import java.io.File

abstract class InceptorAction(libraryName: String,
                     versionStr: String,
                     dryRunBoolean: Boolean,
                     hiveConf: HiveConf,
                     jdbcUrl: String,
                     needLock: Boolean)
  extends InceptorLibraryBaseAction(libraryName, versionStr, dryRunBoolean, hiveConf, jdbcUrl, needLock) {

  override val databaseType: String = "inceptor"
  var ldapUsername: String = null
  var ldapPassword: String = null
  override var runner: LibraryRunner =
    if (jdbcUrl == null) new CliRunner() else null

  override def execute(): Boolean = {
    // Deferred to here so that credentials set before execute reach the BeeLine runner.
    if (runner == null) {
      runner = new BeeLineRunner(hiveConf, jdbcUrl, ldapUsername, ldapPassword)
    }
    if (needLock) {
      this.lockLibrary()
    }
    try {
      this.executeInternal()
    } catch {
      case e: Exception =>
        print("Error occurred when " + operationType + "ing. ", e.getMessage)
        e.printStackTrace()
        false
    } finally {
      if (needLock) {
        try {
          this.unlockLibrary()
        } catch {
          // A failed unlock is only reported, so it cannot replace the result or the original
          // error.
          case e: Exception =>
            println("Fail to release the lock, " +
              "please check the reason and release the lock in mysql table 'INCEPTOR_LIBRARY'.")
        }
      }
    }
  }

  def executeInternal(): Boolean

  override def runScript(script: String, dryRun: Boolean): Unit = {
    if (dryRun) {
      println(getLibraryOperationDirectory + File.separatorChar + script)
    } else {
      runner.runScript(getLibraryOperationDirectory + File.separatorChar + script)
    }
  }

  def testInceptor(): Unit = {
    val testSql = "show tables like 'TDH'"
    println("Checking the status of inceptor. . .")
    try {
      runner.runCommand(testSql)
    } catch {
      case e: Exception =>
        throw new HiveMetaException("Fail to connect to inceptor using information given. ", e)
    }
  }

  override def getVersionByScript(script: String): String = {
    // Takes the text between the first '-' and the last '.', e.g. 'upgrade-1.2.sql' gives '1.2'.
    script.substring(script.indexOf('-') + 1, script.lastIndexOf('.'))
  }

  def getLdapUsername: String = ldapUsername

  def getLdapPassword: String = ldapPassword

  def setLdapUsername(ldapName: String): Unit = {
    ldapUsername = ldapName
  }

  def setLdapPassword(ldapPass: String): Unit = {
    ldapPassword = ldapPass
  }
}
