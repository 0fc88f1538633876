// Stand-in for the vendor's Hive writable primitive inspectors: values are writables of the type.
package org.apache.hadoop.hive.serde2.objectinspector.primitive

import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo

class WritablePrimitiveObjectInspector(ti: PrimitiveTypeInfo) extends AbstractPrimitiveObjectInspector(ti) {

  def this() = this(null)

  override def getPrimitiveWritableObject(o: Object): Object = o

  override def getPrimitiveJavaObject(o: Object): Object =
    PrimitiveObjectInspectorUtils.getJavaObject(o, getPrimitiveCategory)

  override def copyObject(o: Object): Object = PrimitiveObjectInspectorUtils.getWritableObject(o, getPrimitiveCategory)

  override def preferWritable(): Boolean = true
}
