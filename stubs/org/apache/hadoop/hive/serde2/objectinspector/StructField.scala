// Stand-in for Hive's serde2 StructField.
package org.apache.hadoop.hive.serde2.objectinspector

trait StructField {
  def getFieldName: String

  def getFieldObjectInspector: ObjectInspector
}
