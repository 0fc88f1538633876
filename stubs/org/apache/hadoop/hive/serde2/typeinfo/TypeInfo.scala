// Stand-in for Hive's serde2 TypeInfo.
package org.apache.hadoop.hive.serde2.typeinfo

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category

abstract class TypeInfo extends Serializable {
  def getCategory: Category

  def getTypeName: String

  override def toString: String = getTypeName

  /**
   * Any two TypeInfos with the same type name are equal, even of different classes, unlike Hive,
   * whose subclasses also require the same class.
   */
  override def equals(o: Any): Boolean = o match {
    case t: TypeInfo => t.getTypeName == getTypeName
    case _ => false
  }

  override def hashCode(): Int = getTypeName.hashCode
}
