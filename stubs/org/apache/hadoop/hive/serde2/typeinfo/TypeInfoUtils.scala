// Stand-in for Hive's serde2 TypeInfoUtils: parses type strings ("int", "struct<a:int>", "array<t>",
// "varchar(10)") and gives standard Java inspectors for them.
package org.apache.hadoop.hive.serde2.typeinfo

import java.util

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, ObjectInspectorFactory}

import scala.collection.JavaConverters._

object TypeInfoUtils {

  /** Type names separated by ':' or ',' at the top level, as in the "columns.types" property. */
  def getTypeInfosFromTypeString(typeString: String): util.ArrayList[TypeInfo] = {
    val result = new util.ArrayList[TypeInfo]()
    var pos = 0
    while (pos < typeString.length) {
      val (t, next) = parse(typeString, pos)
      result.add(t)
      pos = if (next < typeString.length) next + 1 else next
    }
    result
  }

  private def parse(s: String, start: Int): (TypeInfo, Int) = {
    var i = start
    while (i < s.length && (s(i).isLetterOrDigit || s(i) == '_')) i += 1
    val name = s.substring(start, i).trim.toLowerCase
    // The parameters in parentheses are skipped, so varchar(10) gives plain varchar, while Hive
    // keeps the length in its type info.
    if (i < s.length && s(i) == '(') i = s.indexOf(')', i) + 1
    // Names such as map and uniontype fall to the primitive case and throw, while Hive parses
    // them.
    name match {
      case "array" =>
        val (e, next) = parse(s, i + 1)
        (TypeInfoFactory.getListTypeInfo(e), next + 1)
      case "struct" =>
        val names = new util.ArrayList[String]()
        val types = new util.ArrayList[TypeInfo]()
        var p = i + 1
        while (s(p) != '>') {
          val colon = s.indexOf(':', p)
          names.add(s.substring(p, colon).trim)
          val (t, next) = parse(s, colon + 1)
          types.add(t)
          p = if (s(next) == ',') next + 1 else next
        }
        (TypeInfoFactory.getStructTypeInfo(names, types), p + 1)
      case _ => (TypeInfoFactory.getPrimitiveTypeInfo(name), i)
    }
  }

  def getStandardJavaObjectInspectorFromTypeInfo(typeInfo: TypeInfo): ObjectInspector = typeInfo.getCategory match {
    case Category.PRIMITIVE => PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(
      typeInfo.asInstanceOf[PrimitiveTypeInfo].getPrimitiveCategory)
    case Category.STRUCT =>
      val st = typeInfo.asInstanceOf[StructTypeInfo]
      ObjectInspectorFactory.getStandardStructObjectInspector(st.getAllStructFieldNames,
        st.getAllStructFieldTypeInfos.asScala.map(getStandardJavaObjectInspectorFromTypeInfo).asJava)
    case Category.LIST => ObjectInspectorFactory.getStandardListObjectInspector(
      getStandardJavaObjectInspectorFromTypeInfo(typeInfo.asInstanceOf[ListTypeInfo].getListElementTypeInfo))
  }

  /**
   * Only primitive types are handled, while Hive also builds struct, list, map and union
   * inspectors here.
   */
  def getStandardWritableObjectInspectorFromTypeInfo(typeInfo: TypeInfo): ObjectInspector = typeInfo match {
    case p: PrimitiveTypeInfo => PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(p.getPrimitiveCategory)
    case _ => throw new RuntimeException("Unsupported type " + typeInfo.getTypeName)
  }
}
