// Stand-in for the vendor's Hive FunctionInfo: a registered function name and its class.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF

class FunctionInfo(isNative: Boolean, displayName: String, genericUDTFClass: Class[_ <: GenericUDTF]) {
  /** A new instance of the table function. */
  def getGenericUDTF: GenericUDTF = genericUDTFClass.newInstance()
}
