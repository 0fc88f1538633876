// Stand-in for the vendor's Hive StructObjectInspector.
package org.apache.hadoop.hive.serde2.objectinspector

import java.util

abstract class StructObjectInspector extends ObjectInspector {
  def getAllStructFieldRefs: util.List[_ <: StructField]

  def getStructFieldRef(fieldName: String): StructField

  def getStructFieldData(data: Any, fieldRef: StructField): Object

  def getStructFieldsDataAsList(data: Any): util.List[Object]

  override def getCategory: ObjectInspector.Category = ObjectInspector.Category.STRUCT

  override def getTypeName: String = ObjectInspectorUtils.getStandardStructTypeName(this)
}
