// Stand-in for Hive's serde2 PrimitiveTypeInfo.
package org.apache.hadoop.hive.serde2.typeinfo

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory

class PrimitiveTypeInfo(typeName: String, category: PrimitiveCategory) extends TypeInfo {
  override def getCategory: Category = Category.PRIMITIVE

  def getPrimitiveCategory: PrimitiveCategory = category

  override def getTypeName: String = typeName
}
