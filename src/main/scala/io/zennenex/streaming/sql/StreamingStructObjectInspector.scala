/*
 * A Hive StructObjectInspector for struct-shaped values: it reports its category as STRUCT and has
 * its type name built by ObjectInspectorUtils from its own struct field refs.
 */
package io.zennenex.streaming.sql

import java.util

import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, ObjectInspectorUtils, StructField, StructObjectInspector}

class StreamingStructObjectInspector extends StructObjectInspector {
  override def getAllStructFieldRefs(): util.List[_ <: StructField] = ???

  override def getStructFieldRef(s: String): StructField = ???

  override def getStructFieldData(o: scala.Any, structField: StructField): AnyRef = ???

  override def getStructFieldsDataAsList(o: scala.Any): util.List[AnyRef] = ???

  /**
   * Returning STRUCT makes Hive callers read values through the struct field methods, not as
   * primitives, lists or maps.
   */
  override def getCategory(): ObjectInspector.Category = ObjectInspector.Category.STRUCT

  /**
   * ObjectInspectorUtils builds the name from this inspector's struct field refs, giving a form
   * like struct<a:int,b:string>.
   */
  override def getTypeName(): String = ObjectInspectorUtils.getStandardStructTypeName(this)
}
