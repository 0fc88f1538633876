// Stand-in for Hive's serde2 StructObjectInspector.
package org.apache.hadoop.hive.serde2.objectinspector

abstract class StructObjectInspector extends ObjectInspector {
  def getAllStructFieldRefs: java.util.List[_ <: StructField]

  override def getCategory: ObjectInspector.Category = ObjectInspector.Category.STRUCT
}
