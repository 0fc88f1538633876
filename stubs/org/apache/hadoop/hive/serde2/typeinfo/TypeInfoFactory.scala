// Stand-in for the vendor's Hive serde2 TypeInfoFactory (with its timeTypeInfo).
package org.apache.hadoop.hive.serde2.typeinfo

import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory

object TypeInfoFactory {
  val voidTypeInfo = new PrimitiveTypeInfo("void", PrimitiveCategory.VOID)
  val booleanTypeInfo = new PrimitiveTypeInfo("boolean", PrimitiveCategory.BOOLEAN)
  val byteTypeInfo = new PrimitiveTypeInfo("tinyint", PrimitiveCategory.BYTE)
  val shortTypeInfo = new PrimitiveTypeInfo("smallint", PrimitiveCategory.SHORT)
  val intTypeInfo = new PrimitiveTypeInfo("int", PrimitiveCategory.INT)
  val longTypeInfo = new PrimitiveTypeInfo("bigint", PrimitiveCategory.LONG)
  val floatTypeInfo = new PrimitiveTypeInfo("float", PrimitiveCategory.FLOAT)
  val doubleTypeInfo = new PrimitiveTypeInfo("double", PrimitiveCategory.DOUBLE)
  val stringTypeInfo = new PrimitiveTypeInfo("string", PrimitiveCategory.STRING)
  val dateTypeInfo = new PrimitiveTypeInfo("date", PrimitiveCategory.DATE)
  val timestampTypeInfo = new PrimitiveTypeInfo("timestamp", PrimitiveCategory.TIMESTAMP)
  val binaryTypeInfo = new PrimitiveTypeInfo("binary", PrimitiveCategory.BINARY)
  val decimalTypeInfo = new PrimitiveTypeInfo("decimal", PrimitiveCategory.DECIMAL)
  val varcharTypeInfo = new PrimitiveTypeInfo("varchar", PrimitiveCategory.VARCHAR)
  val charTypeInfo = new PrimitiveTypeInfo("char", PrimitiveCategory.CHAR)
  val varchar2TypeInfo = new PrimitiveTypeInfo("varchar2", PrimitiveCategory.VARCHAR2)
  val timeTypeInfo = new PrimitiveTypeInfo("time", PrimitiveCategory.TIME)

  private val primitives = Seq(voidTypeInfo, booleanTypeInfo, byteTypeInfo, shortTypeInfo, intTypeInfo,
    longTypeInfo, floatTypeInfo, doubleTypeInfo, stringTypeInfo, dateTypeInfo, timestampTypeInfo,
    binaryTypeInfo, decimalTypeInfo, varcharTypeInfo, charTypeInfo, varchar2TypeInfo, timeTypeInfo)
    .map(t => t.getTypeName -> t).toMap

  def getPrimitiveTypeInfo(typeName: String): PrimitiveTypeInfo = primitives.getOrElse(typeName.toLowerCase,
    throw new RuntimeException("Cannot find type " + typeName))

  def getStructTypeInfo(names: java.util.List[String], typeInfos: java.util.List[TypeInfo]): TypeInfo =
    new StructTypeInfo(names, typeInfos)

  def getListTypeInfo(elementTypeInfo: TypeInfo): TypeInfo = new ListTypeInfo(elementTypeInfo)

  def getMapTypeInfo(keyTypeInfo: TypeInfo, valueTypeInfo: TypeInfo): TypeInfo = new MapTypeInfo(keyTypeInfo, valueTypeInfo)
}
