// Stand-in for the vendor's Hive PrimitiveObjectInspector interface and its PrimitiveCategory enum (with the
// vendor's VARCHAR2 and TIME).
package org.apache.hadoop.hive.serde2.objectinspector

import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo

trait PrimitiveObjectInspector extends ObjectInspector {
  def getPrimitiveCategory: PrimitiveObjectInspector.PrimitiveCategory

  def getTypeInfo: PrimitiveTypeInfo

  /** The value as a writable of this type, or null. */
  def getPrimitiveWritableObject(o: Object): Object

  /** The value as a java.lang object (Integer, String...) of this type, or null. */
  def getPrimitiveJavaObject(o: Object): Object

  def copyObject(o: Object): Object

  def preferWritable(): Boolean
}

object PrimitiveObjectInspector {

  /** Enum value; equal by name, so copies made by a serializer still match the constants. */
  class PrimitiveCategory private[PrimitiveObjectInspector] (private val n: String, private val o: Int)
    extends Serializable {
    def name(): String = n

    def ordinal(): Int = o

    override def toString: String = n

    override def equals(other: Any): Boolean = other match {
      case c: PrimitiveCategory => c.n == n
      case _ => false
    }

    override def hashCode(): Int = n.hashCode
  }

  object PrimitiveCategory {
    val VOID = new PrimitiveCategory("VOID", 0)
    val BOOLEAN = new PrimitiveCategory("BOOLEAN", 1)
    val BYTE = new PrimitiveCategory("BYTE", 2)
    val SHORT = new PrimitiveCategory("SHORT", 3)
    val INT = new PrimitiveCategory("INT", 4)
    val LONG = new PrimitiveCategory("LONG", 5)
    val FLOAT = new PrimitiveCategory("FLOAT", 6)
    val DOUBLE = new PrimitiveCategory("DOUBLE", 7)
    val STRING = new PrimitiveCategory("STRING", 8)
    val BINARY = new PrimitiveCategory("BINARY", 9)
    val UNKNOWN = new PrimitiveCategory("UNKNOWN", 10)
    val DATE = new PrimitiveCategory("DATE", 11)
    val TIMESTAMP = new PrimitiveCategory("TIMESTAMP", 12)
    val DECIMAL = new PrimitiveCategory("DECIMAL", 13)
    val VARCHAR = new PrimitiveCategory("VARCHAR", 14)
    val CHAR = new PrimitiveCategory("CHAR", 15)
    val VARCHAR2 = new PrimitiveCategory("VARCHAR2", 16)
    val TIME = new PrimitiveCategory("TIME", 17)

    def values(): Array[PrimitiveCategory] = Array(VOID, BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING,
      BINARY, UNKNOWN, DATE, TIMESTAMP, DECIMAL, VARCHAR, CHAR, VARCHAR2, TIME)

    def valueOf(name: String): PrimitiveCategory = values().find(_.name() == name).getOrElse(
      throw new IllegalArgumentException("No enum constant PrimitiveCategory." + name))
  }
}
