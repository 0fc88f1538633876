// Stand-in for the vendor's Hive ConstantObjectInspector interface.
package org.apache.hadoop.hive.serde2.objectinspector

trait ConstantObjectInspector extends ObjectInspector {
  def getWritableConstantValue: Object
}
