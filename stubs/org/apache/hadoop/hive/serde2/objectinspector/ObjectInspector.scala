// Stand-in for the vendor's Hive ObjectInspector interface and its Category enum.
package org.apache.hadoop.hive.serde2.objectinspector

trait ObjectInspector {
  def getTypeName: String

  def getCategory: ObjectInspector.Category
}

object ObjectInspector {

  /** Enum value; equal by name, so copies made by a serializer still match the constants. */
  class Category private[ObjectInspector] (private val n: String, private val o: Int) extends Serializable {
    def name(): String = n

    def ordinal(): Int = o

    override def toString: String = n

    override def equals(other: Any): Boolean = other match {
      case c: Category => c.n == n
      case _ => false
    }

    override def hashCode(): Int = n.hashCode
  }

  object Category {
    val PRIMITIVE = new Category("PRIMITIVE", 0)
    val LIST = new Category("LIST", 1)
    val MAP = new Category("MAP", 2)
    val STRUCT = new Category("STRUCT", 3)
    val UNION = new Category("UNION", 4)

    def values(): Array[Category] = Array(PRIMITIVE, LIST, MAP, STRUCT, UNION)
  }
}
