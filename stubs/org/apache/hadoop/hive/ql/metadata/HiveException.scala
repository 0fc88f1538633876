// Stand-in for the vendor's Hive HiveException.
package org.apache.hadoop.hive.ql.metadata

import org.apache.hadoop.hive.ql.ErrorMsg

class HiveException(message: String, cause: Throwable) extends Exception(message, cause) {
  def this() = this(null, null)

  def this(message: String) = this(message, null)

  def this(cause: Throwable) = this(if (cause == null) null else cause.toString, cause)

  def this(msg: ErrorMsg) = this(msg.getErrorCode + ": " + msg.getMsg, null)
}
