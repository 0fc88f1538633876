// Stand-in for the vendor's Hive TypeInfo.
package org.apache.hadoop.hive.serde2.typeinfo

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector

abstract class TypeInfo extends Serializable {
  def getCategory: ObjectInspector.Category

  def getTypeName: String

  override def toString: String = getTypeName
}
