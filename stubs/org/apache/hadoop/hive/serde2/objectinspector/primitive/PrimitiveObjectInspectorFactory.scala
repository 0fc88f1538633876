// Stand-in for the vendor's Hive PrimitiveObjectInspectorFactory.
package org.apache.hadoop.hive.serde2.objectinspector.primitive

import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.typeinfo.{PrimitiveTypeInfo, TypeInfoFactory}

/**
 * Each call builds a new inspector, while Hive returns one shared inspector per category.
 */
object PrimitiveObjectInspectorFactory {
  def getPrimitiveWritableObjectInspector(pc: PrimitiveCategory): WritablePrimitiveObjectInspector =
    new WritablePrimitiveObjectInspector(TypeInfoFactory.getPrimitiveTypeInfo(pc))

  def getPrimitiveJavaObjectInspector(pc: PrimitiveCategory): JavaPrimitiveObjectInspector =
    new JavaPrimitiveObjectInspector(TypeInfoFactory.getPrimitiveTypeInfo(pc))

  def getPrimitiveWritableConstantObjectInspector(ti: PrimitiveTypeInfo, value: Object): WritableConstantObjectInspector =
    new WritableConstantObjectInspector(ti, value)
}
