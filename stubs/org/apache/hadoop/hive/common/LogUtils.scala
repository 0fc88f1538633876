// Stand-in for the vendor's Hive LogUtils: configures log4j from hive-log4j.properties on the classpath.
package org.apache.hadoop.hive.common

import org.apache.log4j.PropertyConfigurator

object LogUtils {

  class LogInitializationException(msg: String) extends Exception(msg)

  def initHiveLog4j: String = {
    val url = getClass.getClassLoader.getResource("hive-log4j.properties")
    if (url == null) {
      throw new LogInitializationException("hive-log4j.properties not found on the classpath")
    }
    PropertyConfigurator.configure(url)
    "Logging initialized using configuration in " + url
  }
}
