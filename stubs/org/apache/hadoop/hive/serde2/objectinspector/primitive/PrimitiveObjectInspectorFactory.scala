// Stand-in for the vendor's Hive PrimitiveObjectInspectorFactory.
package org.apache.hadoop.hive.serde2.objectinspector.primitive

import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.typeinfo.{PrimitiveTypeInfo, TypeInfoFactory}

object PrimitiveObjectInspectorFactory {
  val writableBooleanObjectInspector = new WritablePrimitiveObjectInspector(TypeInfoFactory.booleanTypeInfo)
  val writableByteObjectInspector = new WritablePrimitiveObjectInspector(TypeInfoFactory.byteTypeInfo)
  val writableShortObjectInspector = new WritablePrimitiveObjectInspector(TypeInfoFactory.shortTypeInfo)
  val writableIntObjectInspector = new WritablePrimitiveObjectInspector(TypeInfoFactory.intTypeInfo)
  val writableLongObjectInspector = new WritablePrimitiveObjectInspector(TypeInfoFactory.longTypeInfo)
  val writableFloatObjectInspector = new WritablePrimitiveObjectInspector(TypeInfoFactory.floatTypeInfo)
  val writableDoubleObjectInspector = new WritablePrimitiveObjectInspector(TypeInfoFactory.doubleTypeInfo)
  val writableStringObjectInspector = new WritablePrimitiveObjectInspector(TypeInfoFactory.stringTypeInfo)
  val writableBinaryObjectInspector = new WritablePrimitiveObjectInspector(TypeInfoFactory.binaryTypeInfo)

  def getPrimitiveWritableObjectInspector(pc: PrimitiveCategory): WritablePrimitiveObjectInspector =
    new WritablePrimitiveObjectInspector(TypeInfoFactory.getPrimitiveTypeInfo(pc))

  def getPrimitiveJavaObjectInspector(pc: PrimitiveCategory): JavaPrimitiveObjectInspector =
    new JavaPrimitiveObjectInspector(TypeInfoFactory.getPrimitiveTypeInfo(pc))

  def getPrimitiveWritableConstantObjectInspector(ti: PrimitiveTypeInfo, value: Object): WritableConstantObjectInspector =
    new WritableConstantObjectInspector(ti, value)
}
