// Stand-in for the vendor's Hive serde2 PrimitiveObjectInspector (with its PrimitiveCategory enum,
// including the vendor's VARCHAR2 and TIME).
package org.apache.hadoop.hive.serde2.objectinspector

trait PrimitiveObjectInspector extends ObjectInspector {
  def getPrimitiveCategory: PrimitiveObjectInspector.PrimitiveCategory

  override def getCategory: ObjectInspector.Category = ObjectInspector.Category.PRIMITIVE
}

object PrimitiveObjectInspector {

  final class PrimitiveCategory private (n: String, o: Int) extends Serializable {
    def name(): String = n

    def ordinal(): Int = o

    override def toString: String = n

    private def readResolve(): AnyRef = PrimitiveCategory.values()(o)
  }

  object PrimitiveCategory {
    private val all = new scala.collection.mutable.ArrayBuffer[PrimitiveCategory]()
    private def v(n: String) = { all += new PrimitiveCategory(n, all.size); all.last }

    val VOID = v("VOID")
    val BOOLEAN = v("BOOLEAN")
    val BYTE = v("BYTE")
    val SHORT = v("SHORT")
    val INT = v("INT")
    val LONG = v("LONG")
    val FLOAT = v("FLOAT")
    val DOUBLE = v("DOUBLE")
    val STRING = v("STRING")
    val DATE = v("DATE")
    val TIMESTAMP = v("TIMESTAMP")
    val BINARY = v("BINARY")
    val DECIMAL = v("DECIMAL")
    val VARCHAR = v("VARCHAR")
    val CHAR = v("CHAR")
    val VARCHAR2 = v("VARCHAR2")
    val TIME = v("TIME")
    val UNKNOWN = v("UNKNOWN")

    def values(): Array[PrimitiveCategory] = all.toArray
  }
}
