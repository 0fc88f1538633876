// Stand-in for Hive's HiveServerException: a failed command, with its error code and SQL state.
package org.apache.hadoop.hive.service

class HiveServerException(message: String, errorCode: Int, SQLState: String) extends Exception(message) {
  def this() = this(null, 0, null)

  def getErrorCode: Int = errorCode

  def getSQLState: String = SQLState
}
