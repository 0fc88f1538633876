// Stand-in for the vendor's Hive FunctionRegistry: the table of function names (case-insensitive).
package org.apache.hadoop.hive.ql.exec

import java.util.concurrent.ConcurrentHashMap

import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF

object FunctionRegistry {
  private val mFunctions = new ConcurrentHashMap[String, FunctionInfo]()

  def registerGenericUDTF(isNative: Boolean, functionName: String, genericUDTFClass: Class[_ <: GenericUDTF]): Unit =
    mFunctions.put(functionName.toLowerCase, new FunctionInfo(isNative, functionName, genericUDTFClass))

  /** The function registered under the name, or null. */
  def getFunctionInfo(functionName: String): FunctionInfo = mFunctions.get(functionName.toLowerCase)
}
