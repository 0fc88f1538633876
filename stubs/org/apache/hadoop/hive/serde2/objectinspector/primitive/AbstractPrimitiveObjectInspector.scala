// Stand-in for the vendor's Hive AbstractPrimitiveObjectInspector: a primitive inspector of one type.
package org.apache.hadoop.hive.serde2.objectinspector.primitive

import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, PrimitiveObjectInspector}
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo

abstract class AbstractPrimitiveObjectInspector(protected var typeInfo: PrimitiveTypeInfo)
  extends PrimitiveObjectInspector {

  override def getCategory: ObjectInspector.Category = ObjectInspector.Category.PRIMITIVE

  override def getPrimitiveCategory: PrimitiveObjectInspector.PrimitiveCategory = typeInfo.getPrimitiveCategory

  override def getTypeInfo: PrimitiveTypeInfo = typeInfo

  override def getTypeName: String = typeInfo.getTypeName

  override def toString: String = getClass.getSimpleName + "(" + getTypeName + ")"
}
