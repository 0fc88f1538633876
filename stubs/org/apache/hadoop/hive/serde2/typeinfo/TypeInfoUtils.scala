// Stand-in for the vendor's Hive TypeInfoUtils: type lists from type strings, and standard inspectors of types.
package org.apache.hadoop.hive.serde2.typeinfo

import java.util

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory

object TypeInfoUtils {

  /** Primitive type names separated by ':' or ','. */
  def getTypeInfosFromTypeString(typeString: String): util.ArrayList[TypeInfo] = {
    val infos = new util.ArrayList[TypeInfo]()
    typeString.split("[:,]").filter(_.trim.nonEmpty).foreach(t =>
      infos.add(TypeInfoFactory.getPrimitiveTypeInfo(t.trim.toLowerCase)))
    infos
  }

  def getStandardWritableObjectInspectorFromTypeInfo(typeInfo: TypeInfo): ObjectInspector = typeInfo match {
    case p: PrimitiveTypeInfo => PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(p.getPrimitiveCategory)
    case _ => throw new RuntimeException("Unsupported type " + typeInfo.getTypeName)
  }
}
