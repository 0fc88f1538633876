// Stand-in for the vendor's Hive UDFArgumentException: a bad function argument, with its ErrorMsg.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.metadata.HiveException

class UDFArgumentException(message: String) extends HiveException(message) {
  def this() = this(null: String)

  def this(msg: ErrorMsg) = this(msg.getErrorCode + ": " + msg.getMsg)

  def this(msg: ErrorMsg, reason: String) = this(msg.getErrorCode + ": " + msg.getMsg(reason))

  /** The arguments fill the message's {0}, {1}...; a message without them gets them appended. */
  def this(msg: ErrorMsg, args: Array[String]) = this(msg.getErrorCode + ": " +
    (if (msg.getMsg.contains("{0}")) msg.format(args: _*) else msg.getMsg(args.mkString(", "))))
}
