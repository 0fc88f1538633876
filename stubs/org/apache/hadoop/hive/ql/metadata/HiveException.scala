// Stand-in for the vendor's Hive HiveException.
package org.apache.hadoop.hive.ql.metadata

import org.apache.hadoop.hive.ql.ErrorMsg

/**
 * Unlike Hive's HiveException, which offers getCanonicalErrorMsg, this stub does not keep the
 * ErrorMsg it was built from.
 */
class HiveException(message: String, cause: Throwable) extends Exception(message, cause) {
  def this() = this(null: String, null)

  def this(message: String) = this(message, null)

  def this(cause: Throwable) = this(if (cause == null) null else cause.toString, cause)

  def this(msg: ErrorMsg) = this(msg.getErrorCode + ": " + msg.getMsg, null)

  def this(msg: ErrorMsg, msgArgs: String*) = this(msg.getErrorCode + ": " +
    (if (msg.getMsg.contains("{0}")) msg.format(msgArgs: _*) else msg.getMsg(msgArgs.mkString(" "))), null)
}
