/*
 * Runs SQL through one CliDriver kept per runner, in local mode with authorization, the
 * authenticator and the remote metastore URIs cleared. Each call clones a fixed prefix (-N with -f
 * for a file, or -N with -e for a statement), appends the target and then the override pairs. A
 * nonzero driver result is raised as a HiveException.
 */
package io.zennenex.inceptor.library

import scala.collection.mutable.ArrayBuffer
import org.apache.hadoop.hive.cli.CliDriver
import org.apache.hadoop.hive.conf.HiveConf.ConfVars
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.metadata.HiveException

class CliRunner extends LibraryRunner {

  val cli: CliDriver = new CliDriver()
  val zennenexConf = "--transwarpconf"
  var fileArgs: ArrayBuffer[String] = ArrayBuffer[String]("-N", "-f")
  var execArgs: ArrayBuffer[String] = ArrayBuffer[String]("-N", "-e")
  /**
   * Flag and value pairs: every setting is preceded by the zennenexConf flag, e.g.
   * HIVEEXECMODE=local.
   */
  var params: Array[String] = Array(zennenexConf, ConfVars.HIVE_AUTHORIZATION_ENABLED + "=false",
    zennenexConf, ConfVars.METASTORE_AUTHORIZATION_STORAGE_AUTH_CHECKS + "=false",
    zennenexConf, ConfVars.HIVE_AUTHENTICATOR_MANAGER + "=",
    zennenexConf, ConfVars.METASTOREURIS + "=",
    zennenexConf, ConfVars.METASTORE_USE_THRIFT_SASL + "=false",
    zennenexConf, ConfVars.HIVEEXECMODE + "=local")

  /**
    * run sql with Inceptor.
    */
  override def runScript(sql: String): Unit = {
    // Cloning keeps fileArgs unchanged, so arguments from earlier calls never pile up.
    val fullQuery = fileArgs.clone()
    fullQuery += sql
    fullQuery ++= params
    println("Running sql: " + sql)
    if (cli.run(fullQuery.toArray) != 0) {
      throw new HiveException(ErrorMsg.GENERIC_ERROR,", error encountered when running sql with Inceptor")
    }
    println("Finishing sql: " + sql)
  }

  /**
    * run command with Inceptor.
    */
  override def runCommand(cmd: String): Unit = {
    // Same cloning as runScript, here on execArgs.
    val fullQuery = execArgs.clone()
    fullQuery += cmd
    fullQuery ++= params
    println("Running cmd: " + cmd)
    if (cli.run(fullQuery.toArray) != 0) {
      throw new HiveException(ErrorMsg.GENERIC_ERROR, ", error encountered when running sql with Inceptor")
    }
    println("Finishing cmd: " + cmd)
  }
}
