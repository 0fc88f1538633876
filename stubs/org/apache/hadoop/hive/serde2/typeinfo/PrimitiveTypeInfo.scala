// Stand-in for the vendor's Hive PrimitiveTypeInfo: a primitive type name and its category.
package org.apache.hadoop.hive.serde2.typeinfo

import org.apache.hadoop.hive.serde.serdeConstants._
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory

class PrimitiveTypeInfo(typeName: String) extends TypeInfo {
  private val name = typeName

  def this() = this(null)

  override def getCategory: ObjectInspector.Category = ObjectInspector.Category.PRIMITIVE

  override def getTypeName: String = name

  /**
   * A parameterized name such as varchar(20) or decimal(10,2) matches no entry in names and gives
   * UNKNOWN, unlike Hive, which looks up only the base name before the parentheses.
   */
  def getPrimitiveCategory: PrimitiveCategory = PrimitiveTypeInfo.categoryOf(name)

}

object PrimitiveTypeInfo {
  private[typeinfo] val names: Seq[(String, PrimitiveCategory)] = Seq(
    VOID_TYPE_NAME -> PrimitiveCategory.VOID,
    BOOLEAN_TYPE_NAME -> PrimitiveCategory.BOOLEAN,
    TINYINT_TYPE_NAME -> PrimitiveCategory.BYTE,
    SMALLINT_TYPE_NAME -> PrimitiveCategory.SHORT,
    INT_TYPE_NAME -> PrimitiveCategory.INT,
    BIGINT_TYPE_NAME -> PrimitiveCategory.LONG,
    FLOAT_TYPE_NAME -> PrimitiveCategory.FLOAT,
    DOUBLE_TYPE_NAME -> PrimitiveCategory.DOUBLE,
    STRING_TYPE_NAME -> PrimitiveCategory.STRING,
    BINARY_TYPE_NAME -> PrimitiveCategory.BINARY,
    "date" -> PrimitiveCategory.DATE,
    "timestamp" -> PrimitiveCategory.TIMESTAMP,
    "decimal" -> PrimitiveCategory.DECIMAL,
    "varchar" -> PrimitiveCategory.VARCHAR,
    "char" -> PrimitiveCategory.CHAR,
    "varchar2" -> PrimitiveCategory.VARCHAR2,
    "time" -> PrimitiveCategory.TIME)

  private def categoryOf(typeName: String): PrimitiveCategory =
    names.find(_._1 == typeName).map(_._2).getOrElse(PrimitiveCategory.UNKNOWN)
}
