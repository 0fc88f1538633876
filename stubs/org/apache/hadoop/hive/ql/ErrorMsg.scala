// Stand-in for the vendor's Hive ErrorMsg enum: the constants this project names, each with its code and
// message text ({0}, {1}... take the arguments given with it).
package org.apache.hadoop.hive.ql

import java.text.MessageFormat

/**
 * Unlike Hive's ErrorMsg, which is a Java enum, this is a plain class with a private constructor,
 * so there is no values(), valueOf or ordinal. Each constant also holds only its name, code and
 * message, with no SQL state.
 */
class ErrorMsg private (val name: String, val errorCode: Int, val mesg: String) {
  def getErrorCode: Int = errorCode

  def getMsg: String = mesg

  def getMsg(reason: String): String = mesg + " " + reason

  def format(args: String*): String = MessageFormat.format(mesg, args.map(_.asInstanceOf[AnyRef]): _*)

  override def toString: String = name
}

object ErrorMsg {
  val GENERIC_ERROR = new ErrorMsg("GENERIC_ERROR", 40000, "Exception while processing")
  val UNABLE_TO_RESOLVE_PRECOMPILE_VARIABLE = new ErrorMsg("UNABLE_TO_RESOLVE_PRECOMPILE_VARIABLE", 10400,
    "Unable to resolve precompile variable")
  val ERROR_11292 = new ErrorMsg("ERROR_11292", 11292, "Argument {0} of graph function must be primitive, got {1}.")
  val ERROR_11293 = new ErrorMsg("ERROR_11293", 11293, "Optional argument of graph function must be constant.")
  val ERROR_11294 = new ErrorMsg("ERROR_11294", 11294, "Cannot read constant argument {0}: {1}.")
  val ERROR_11295 = new ErrorMsg("ERROR_11295", 11295, "Argument type must be {0}, got {1}.")
  val ERROR_11296 = new ErrorMsg("ERROR_11296", 11296, "Cannot cast to the graph output type.")
  val ERROR_11297 = new ErrorMsg("ERROR_11297", 11297, "Cannot cast the graph value.")
  val ERROR_11298 = new ErrorMsg("ERROR_11298", 11298, "Persisted graph rows are missing:")
  val ERROR_11299 = new ErrorMsg("ERROR_11299", 11299, "Persisted graph key-value rows are missing:")
  val ERROR_11300 = new ErrorMsg("ERROR_11300", 11300, "Invalid graph argument:")
  val ERROR_11301 = new ErrorMsg("ERROR_11301", 11301, "Wrong number of arguments for graph function:")
  val ERROR_11302 = new ErrorMsg("ERROR_11302", 11302, "Invalid graph vertex:")
  val ERROR_11303 = new ErrorMsg("ERROR_11303", 11303, "Record set is larger than the threshold.")
  val ERROR_11304 = new ErrorMsg("ERROR_11304", 11304, "Shortest path did not converge.")
  val ERROR_11305 = new ErrorMsg("ERROR_11305", 11305, "Only DROP TABLE is supported by the DDL stats analyzer.")
  val ERROR_11306 = new ErrorMsg("ERROR_11306", 11306, "Unsupported semantic analyzer type for stats.")
}
