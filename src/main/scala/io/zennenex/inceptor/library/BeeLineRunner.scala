/*
 * Runs Hive SQL through an in-process BeeLine client over JDBC. Each call builds a fresh argument
 * list with the URL, user and password, then starts a new BeeLine session on either a script file
 * (-f) or an inline statement (-e). A nonzero BeeLine status becomes an IOException, so a normal
 * return means success. getValidConfVar reads a required setting from the HiveConf given at
 * construction.
 */
package io.zennenex.inceptor.library

import java.io.IOException
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars
import org.apache.hive.beeline.BeeLine
import scala.collection.mutable.ArrayBuffer

class BeeLineRunner(hiveConf: HiveConf,
                    jdbcUrl: String,
                    username: String,
                    password: String) extends LibraryRunner {
  override def runScript(sqlScriptFile: String): Unit = {
    val argList: ArrayBuffer[String] = ArrayBuffer[String]()
    argList += "-u"
    argList += jdbcUrl
    argList += "-n"
    argList += username
    argList += "-p"
    argList += password
    argList += "-f"
    argList += sqlScriptFile
    val beeLine: BeeLine = new BeeLine()
    println("Running sql: " + sqlScriptFile)
    // Any nonzero status aborts with an IOException.
    val  status: Int = beeLine.begin(argList.toArray, null)
    if (status != 0) {
      throw new IOException(s"Schema script failed, errorcode $status")
    }
    println("Finishing sql: " + sqlScriptFile)
  }

  override def runCommand(command: String): Unit = {
    val argList: ArrayBuffer[String] = ArrayBuffer[String]()
    argList += "-u"
    argList += jdbcUrl
    argList += "-n"
    argList += username
    argList += "-p"
    argList += password
    argList += "-e"
    argList += command

    val beeLine: BeeLine = new BeeLine()
    println("Running command: " + command)
    val  status: Int = beeLine.begin(argList.toArray, null)
    if (status != 0) {
      // Commands reuse the script failure message, so only the status tells the two cases apart.
      throw new IOException(s"Schema script failed, errorcode $status")
    }
    println("Finishing command: " + command)
  }

  def getValidConfVar(confVar: ConfVars): String = {
    val confVarStr: String = hiveConf.get(confVar.varname)
    // An unset (null) value and an empty value are both rejected.
    if (confVarStr == null || confVarStr.isEmpty) {
      throw new IOException("Empty " + confVar.varname)
    }
    return confVarStr
  }
}
