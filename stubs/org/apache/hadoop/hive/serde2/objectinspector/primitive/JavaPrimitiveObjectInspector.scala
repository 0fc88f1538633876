// Stand-in for the vendor's Hive java primitive inspectors: values are java.lang objects (byte[] for binary).
package org.apache.hadoop.hive.serde2.objectinspector.primitive

import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo

class JavaPrimitiveObjectInspector(ti: PrimitiveTypeInfo) extends AbstractPrimitiveObjectInspector(ti) {

  def this() = this(null)

  override def getPrimitiveWritableObject(o: Object): Object =
    PrimitiveObjectInspectorUtils.getWritableObject(o, getPrimitiveCategory)

  override def getPrimitiveJavaObject(o: Object): Object = o

  override def copyObject(o: Object): Object = o match {
    case b: Array[Byte] => b.clone()
    case _ => o
  }

  override def preferWritable(): Boolean = false
}
