/*
 * Store column types, each a singleton object, so a type can be matched as a pattern and compared
 * by identity, as getExprType does. SGStruct is a class instead, holding its nested columns.
 */
package io.zennenex.stargate.schema

/** A column type of a store table; T is the type of its values. */
abstract class SGColumnType[T] extends Serializable

case object SGByte extends SGColumnType[Byte]

case object SGShort extends SGColumnType[Short]

case object SGInt extends SGColumnType[Int]

case object SGLong extends SGColumnType[Long]

case object SGBoolean extends SGColumnType[Boolean]

case object SGDecimal extends SGColumnType[java.math.BigDecimal]

case object SGDouble extends SGColumnType[Double]

case object SGFloat extends SGColumnType[Float]

case object SGTimestamp extends SGColumnType[java.sql.Timestamp]

case object SGString extends SGColumnType[String]

/**
 * SGChar and SGVarchar2 hold Strings like SGString, but they are distinct objects, so a match must
 * name each one.
 */
case object SGChar extends SGColumnType[String]

case object SGVarchar2 extends SGColumnType[String]

case object SGDate extends SGColumnType[java.sql.Date]

case object SGBinary extends SGColumnType[Array[Byte]]

case object SGTime extends SGColumnType[java.sql.Time]

class SGStruct(val sgCols: Array[SGColumn]) extends SGColumnType[Array[Any]] {
  /**
   * Prints each nested column as name:type.
   */
  override def toString: String = sgCols.mkString("SGStruct(", ",", ")")
}
