/*
 * Shared helpers for library actions: operation directory names, reading a required Hive setting,
 * reading a dependency version from a script name, and printing aligned listings, usage or errors
 * before exiting.
 */
package io.zennenex.inceptor.library

import java.io.IOException

import org.apache.commons.cli.{HelpFormatter, Options}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars
import org.apache.hadoop.hive.metastore.HiveMetaException

protected object LibraryUtils {
  val installDirName: String = "install"
  val uninstallDirName: String = "uninstall"
  val upgradeDirName: String = "upgrade"
  val dataDirName: String = "data"

  /**
   * Throws IOException when the setting is unset or empty, so callers never receive a blank value.
   */
  @throws[IOException]
  def getValidConfVar(hiveConf: HiveConf, confVar: ConfVars): String = {
    val confVarStr: String = hiveConf.get(confVar.varname)
    if (confVarStr == null || confVarStr.isEmpty) {
      throw new IOException("Empty " + confVar.varname)
    }
    confVarStr
  }

  /**
   * The script name must split on '-' into exactly six fields, and the fifth field is the
   * dependency version; any other count throws HiveMetaException.
   */
  @throws[HiveMetaException]
  def getDependencyVersionOfString(dataDictionaryScriptName: String): String = {
    if (dataDictionaryScriptName.split("-").size != 6) {
      throw new HiveMetaException("Informal script : " + dataDictionaryScriptName)
    }
    dataDictionaryScriptName.split("-")(4)
  }

  @throws[HiveMetaException]
  def getDependencyVersionOfInt(dataDictionaryScriptName: String): Int = {
    if (dataDictionaryScriptName.split("-").size != 6) {
      throw new HiveMetaException("Informal script : " + dataDictionaryScriptName)
    }

    val nameList: Array[String] = dataDictionaryScriptName.split("-")
    // Dots are removed before parsing, so "1.2" becomes 12 and "1.10" becomes 110.
    val dependVersion: String = nameList(4).replaceAll("\\.", "")
    dependVersion.toInt
  }

  def formatMysqlInfo(connectionURL: String, driver: String, userName: String): String = {
    "URL:\t " + connectionURL + "; " + "Driver :\t " + driver + "; " + "User:\t " + userName
  }

  /**
   * Pads the name to spaceNum + 7 columns before printing the version. With spaceNum 10, "abc"
   * gets 14 spaces, and a name over 17 characters is cut to its first 14 plus "……" with no
   * padding.
   */
  def printSpaceForLibray(libraryName: String, libraryVersion: String, spaceNum: Int): Unit = {
    var numOfSpace: Int = spaceNum + 7 - libraryName.length
    var libraryNamePrint: String = libraryName
    if (libraryName.length > spaceNum + 7) {
      libraryNamePrint = libraryName.substring(0, spaceNum + 4) + "……"
    }
    print(libraryNamePrint)
    while (numOfSpace > 0) {
      print(" ")
      numOfSpace -= 1
    }
    println(libraryVersion)
  }

  def printAndExit(cmdLineOptions: Options): Unit = {
    val formatter: HelpFormatter = new HelpFormatter
    formatter.printHelp("InceptorLibrary", cmdLineOptions)
    System.exit(1)
  }

  /**
   * println with two arguments prints them as one tuple, message and throwable together, before
   * exiting with status 1.
   */
  def printErrorAndExit(msg: String, e: Throwable): Unit = {
    println(msg, e)
    System.exit(1)
    println("*** LibraryTool failed ***")
  }
}
