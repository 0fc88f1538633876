// Stand-in for Hive's serde2 StructTypeInfo.
package org.apache.hadoop.hive.serde2.typeinfo

import java.util

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category

import scala.collection.JavaConverters._

/**
 * Lacks Hive's getStructFieldTypeInfo, which looks up one field's type by name.
 */
class StructTypeInfo(names: util.List[String], typeInfos: util.List[TypeInfo]) extends TypeInfo {
  private val fieldNames = new util.ArrayList[String](names)
  private val fieldTypeInfos = new util.ArrayList[TypeInfo](typeInfos)

  override def getCategory: Category = Category.STRUCT

  def getAllStructFieldNames: util.ArrayList[String] = fieldNames

  def getAllStructFieldTypeInfos: util.ArrayList[TypeInfo] = fieldTypeInfos

  override def getTypeName: String =
    fieldNames.asScala.zip(fieldTypeInfos.asScala).map(f => f._1 + ":" + f._2.getTypeName).mkString("struct<", ",", ">")
}
