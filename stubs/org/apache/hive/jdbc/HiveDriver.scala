// Stand-in for the vendor's HiveServer2 JDBC driver: jdbc:zennenex2://host:port/db, over the line protocol
// of the HiveServer2 services (one HTTP POST a request with ;transportMode=http). DriverManager loads it
// through META-INF/services/java.sql.Driver, and it registers itself.
package org.apache.hive.jdbc

import java.sql.{Connection, DriverManager, DriverPropertyInfo, SQLFeatureNotSupportedException}
import java.util.Properties

class HiveDriver(prefix: String, server: String) extends java.sql.Driver {
  DriverManager.registerDriver(this)

  def this() = this("jdbc:zennenex2://", "HiveServer2")

  def connect(url: String, info: Properties): Connection =
    if (acceptsURL(url)) new HiveConnection(url, server).connection else null

  def acceptsURL(url: String): Boolean = url != null && url.startsWith(prefix)

  def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array()

  def getMajorVersion: Int = 1

  def getMinorVersion: Int = 0

  def jdbcCompliant(): Boolean = false

  def getParentLogger = throw new SQLFeatureNotSupportedException("getParentLogger")
}
