// Stand-in for the vendor's Hive serde2 ObjectInspector (with its Category enum).
package org.apache.hadoop.hive.serde2.objectinspector

trait ObjectInspector {
  def getTypeName: String

  def getCategory: ObjectInspector.Category
}

object ObjectInspector {

  final class Category private (n: String, o: Int) extends Serializable {
    def name(): String = n

    def ordinal(): Int = o

    override def toString: String = n

    private def readResolve(): AnyRef = Category.values()(o)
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
