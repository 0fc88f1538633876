// Stand-in for Hive's serde2 StandardListObjectInspector.
package org.apache.hadoop.hive.serde2.objectinspector

/**
 * This only names its type and category; Hive's list inspector also reads list elements and
 * length.
 */
class StandardListObjectInspector(elementOI: ObjectInspector) extends ObjectInspector {
  override def getTypeName: String = "array<" + elementOI.getTypeName + ">"

  override def getCategory: ObjectInspector.Category = ObjectInspector.Category.LIST
}
