// Stand-in for Hive's serde2 MapTypeInfo.
package org.apache.hadoop.hive.serde2.typeinfo

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category

class MapTypeInfo(keyTypeInfo: TypeInfo, valueTypeInfo: TypeInfo) extends TypeInfo {
  override def getCategory: Category = Category.MAP

  def getMapKeyTypeInfo: TypeInfo = keyTypeInfo

  def getMapValueTypeInfo: TypeInfo = valueTypeInfo

  override def getTypeName: String = "map<" + keyTypeInfo.getTypeName + "," + valueTypeInfo.getTypeName + ">"
}
