// Stand-in for Hive's serde2 ListTypeInfo.
package org.apache.hadoop.hive.serde2.typeinfo

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category

class ListTypeInfo(elementTypeInfo: TypeInfo) extends TypeInfo {
  override def getCategory: Category = Category.LIST

  def getListElementTypeInfo: TypeInfo = elementTypeInfo

  override def getTypeName: String = "array<" + elementTypeInfo.getTypeName + ">"
}
