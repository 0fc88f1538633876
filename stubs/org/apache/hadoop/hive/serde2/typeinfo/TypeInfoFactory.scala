// Stand-in for the vendor's Hive TypeInfoFactory: the primitive type infos.
package org.apache.hadoop.hive.serde2.typeinfo

import org.apache.hadoop.hive.serde.serdeConstants._
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory

object TypeInfoFactory {
  val voidTypeInfo = new PrimitiveTypeInfo(VOID_TYPE_NAME)
  val booleanTypeInfo = new PrimitiveTypeInfo(BOOLEAN_TYPE_NAME)
  val byteTypeInfo = new PrimitiveTypeInfo(TINYINT_TYPE_NAME)
  val shortTypeInfo = new PrimitiveTypeInfo(SMALLINT_TYPE_NAME)
  val intTypeInfo = new PrimitiveTypeInfo(INT_TYPE_NAME)
  val longTypeInfo = new PrimitiveTypeInfo(BIGINT_TYPE_NAME)
  val floatTypeInfo = new PrimitiveTypeInfo(FLOAT_TYPE_NAME)
  val doubleTypeInfo = new PrimitiveTypeInfo(DOUBLE_TYPE_NAME)
  val stringTypeInfo = new PrimitiveTypeInfo(STRING_TYPE_NAME)
  val binaryTypeInfo = new PrimitiveTypeInfo(BINARY_TYPE_NAME)
  val dateTypeInfo = new PrimitiveTypeInfo("date")
  val timestampTypeInfo = new PrimitiveTypeInfo("timestamp")
  val decimalTypeInfo = new PrimitiveTypeInfo("decimal")
  val timeTypeInfo = new PrimitiveTypeInfo("time")

  /**
   * Parameterized names such as varchar(10) throw here, and each call builds a new instance; Hive
   * parses those parameters and caches type infos.
   */
  def getPrimitiveTypeInfo(typeName: String): PrimitiveTypeInfo = {
    if (!PrimitiveTypeInfo.names.exists(_._1 == typeName.toLowerCase)) {
      throw new RuntimeException("Cannot getPrimitiveTypeInfo for " + typeName)
    }
    new PrimitiveTypeInfo(typeName.toLowerCase)
  }

  def getPrimitiveTypeInfo(pc: PrimitiveCategory): PrimitiveTypeInfo =
    getPrimitiveTypeInfo(PrimitiveTypeInfo.names.find(_._2 == pc).map(_._1).getOrElse(
      throw new RuntimeException("Cannot getPrimitiveTypeInfo for " + pc)))

  def getStructTypeInfo(names: java.util.List[String], typeInfos: java.util.List[TypeInfo]): TypeInfo =
    new StructTypeInfo(names, typeInfos)

  def getListTypeInfo(elementTypeInfo: TypeInfo): TypeInfo = new ListTypeInfo(elementTypeInfo)
}
