// Stand-in for the vendor's Hive writable constant inspectors (a literal argument of a function).
package org.apache.hadoop.hive.serde2.objectinspector.primitive

import org.apache.hadoop.hive.serde2.objectinspector.ConstantObjectInspector
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo

class WritableConstantObjectInspector(ti: PrimitiveTypeInfo, private var value: Object)
  extends WritablePrimitiveObjectInspector(ti) with ConstantObjectInspector {

  def this() = this(null, null)

  override def getWritableConstantValue: Object = value
}
