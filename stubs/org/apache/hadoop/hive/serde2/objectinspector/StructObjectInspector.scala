// Stand-in for the vendor's Hive StructObjectInspector.
package org.apache.hadoop.hive.serde2.objectinspector

import java.util

abstract class StructObjectInspector extends ObjectInspector {
  def getAllStructFieldRefs: util.List[_ <: StructField]

  def getStructFieldRef(fieldName: String): StructField

  def getStructFieldData(data: Any, fieldRef: StructField): Object

  def getStructFieldsDataAsList(data: Any): util.List[Object]

  override def getCategory: ObjectInspector.Category = ObjectInspector.Category.STRUCT

  override def getTypeName: String = {
    val fields = getAllStructFieldRefs
    val sb = new StringBuilder("struct<")
    for (i <- 0 until fields.size()) {
      if (i > 0) sb.append(",")
      sb.append(fields.get(i).getFieldName).append(":").append(fields.get(i).getFieldObjectInspector.getTypeName)
    }
    sb.append(">").toString()
  }
}
