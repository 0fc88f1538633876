// Stand-in for the vendor's Hive StructField interface.
package org.apache.hadoop.hive.serde2.objectinspector

trait StructField {
  def getFieldName: String

  def getFieldObjectInspector: ObjectInspector

  def getFieldID: Int

  def getFieldComment: String
}
