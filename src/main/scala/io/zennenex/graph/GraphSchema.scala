/*
 * Defines typed graph columns over Hive primitive categories and coerces runtime values into the
 * matching Scala type. Each GraphType pairs a PrimitiveCategory with an isNative flag and a cast
 * method. The numeric types accept their boxed or unboxed value and otherwise parse the value's
 * toString. The non-native types reject every cast with a UDFArgumentException. GraphSchema binds
 * a column name to a type, and its category and inspector overloads always wrap it in
 * OutputGraphType.
 */
package io.zennenex.graph

import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.UDFArgumentException
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory

abstract class GraphType[T](val inceptorType: PrimitiveCategory,
                            val isNative: Boolean) {
  /**
   * Returns o as T or throws; a null o matches no typed pattern, so its toString call throws
   * NullPointerException.
   */
  def cast(o: Any): T
}

case object GraphBoolean extends GraphType[Boolean](PrimitiveCategory.BOOLEAN, true) {
  override def cast(o: Any): Boolean = {
    o match {
      case x: Boolean => x
      case x: java.lang.Boolean => x
      // Strings are not parsed here, so "true" as a String is rejected.
      case _ => throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Invalid parameter.")
    }
  }
}

case object GraphByte extends GraphType[Byte](PrimitiveCategory.BYTE, true) {
  override def cast(o: Any): Byte = {
    o match {
      case x: Byte => x
      case x: java.lang.Byte => x
      // "127" yields 127, while "128" is out of Byte range and valueOf throws
      // NumberFormatException.
      case _ => java.lang.Byte.valueOf(o.toString)
    }
  }
}

case object GraphShort extends GraphType[Short](PrimitiveCategory.SHORT, true) {
  override def cast(o: Any): Short = {
    o match {
      case x: Short => x
      case x: java.lang.Short => x
      case _ => java.lang.Short.valueOf(o.toString)
    }
  }
}

case object GraphInt extends GraphType[Int](PrimitiveCategory.INT, true) {
  override def cast(o: Any): Int = {
    o match {
      case x: Int => x
      case x: java.lang.Integer => x
      case _ => java.lang.Integer.valueOf(o.toString)
    }
  }
}

case object GraphLong extends GraphType[Long](PrimitiveCategory.LONG, true) {
  override def cast(o: Any): Long = {
    o match {
      case x: Long => x
      case x: java.lang.Long => x
      case _ => java.lang.Long.valueOf(o.toString)
    }
  }
}

case object GraphString extends GraphType[String](PrimitiveCategory.STRING, true) {
  override def cast(o: Any): String = {
    o match {
      case x: String => x
      case _ => o.toString
    }
  }
}

/**
 * Carries only a result category; values of this type are never converted, so cast always fails.
 */
case class OutputGraphType(pc: PrimitiveCategory) extends GraphType[Any](pc, false) {
  override def cast(o: Any): Any =
    throw new UDFArgumentException(ErrorMsg.ERROR_11296)
}

/**
 * No category at all; the failure message includes the rejected value's text.
 */
case object GraphAny extends GraphType[Unit](null, false) {
  override def cast(o: Any): Unit =
    throw new UDFArgumentException(ErrorMsg.ERROR_11297, o.toString)
}

case object GraphFloat extends GraphType[Float](PrimitiveCategory.FLOAT, true) {
  override def cast(o: Any): Float = {
    o match {
      case x: Float => x
      case x: java.lang.Float => x
      case _ => java.lang.Float.valueOf(o.toString)
    }
  }
}

case object GraphDouble extends GraphType[Double](PrimitiveCategory.DOUBLE, true) {
  override def cast(o: Any): Double = {
    o match {
      case x: Double => x
      case x: java.lang.Double => x
      case _ => java.lang.Double.valueOf(o.toString)
    }
  }
}

case object GraphByteArray extends GraphType[Array[Byte]](PrimitiveCategory.BINARY, true) {
  override def cast(o: Any): Array[Byte] = {
    o match {
      case x: Array[Byte] => x
      // Each element is unboxed as a Byte, so a list holding Integer elements throws
      // ClassCastException.
      case x: java.util.ArrayList[_] => x.toArray().map(_.asInstanceOf[Byte])
      // Encodes with the platform default charset.
      case _ => o.toString.getBytes
    }
  }
}

class GraphSchema(val columnName: String, val columnType: GraphType[_])

object GraphSchema {
  def apply(columnName: String, columnType: GraphType[_]): GraphSchema =
    new GraphSchema(columnName, columnType)

  def apply(columnName: String, pc: PrimitiveCategory): GraphSchema =
    new GraphSchema(columnName, OutputGraphType(pc))

  def apply(columnName: String, poi: PrimitiveObjectInspector): GraphSchema =
    new GraphSchema(columnName, OutputGraphType(poi.getPrimitiveCategory))
}
