// Stand-in for the vendor's Hive StandardStructObjectInspector: reads rows given as Object[] or java.util.List.
package org.apache.hadoop.hive.serde2.objectinspector

import java.util

class StandardStructObjectInspector(structFieldNames: util.List[String],
                                    structFieldObjectInspectors: util.List[ObjectInspector])
  extends StructObjectInspector {
  import StandardStructObjectInspector.MyField

  protected var fields: util.ArrayList[MyField] = StandardStructObjectInspector.toFields(structFieldNames,
    structFieldObjectInspectors)

  protected def this() = this(new util.ArrayList[String](), new util.ArrayList[ObjectInspector]())

  override def getAllStructFieldRefs: util.List[_ <: StructField] = fields

  /**
   * This matches by name only, while Hive's lookup also accepts a field's position given as a
   * number.
   */
  override def getStructFieldRef(fieldName: String): StructField = {
    val it = fields.iterator()
    while (it.hasNext) {
      val f = it.next()
      if (f.getFieldName.equalsIgnoreCase(fieldName)) return f
    }
    throw new RuntimeException("cannot find field " + fieldName + " in " + getTypeName)
  }

  override def getStructFieldData(data: Any, fieldRef: StructField): Object = {
    if (data == null) return null
    val id = fieldRef.getFieldID
    data match {
      // A row shorter than the field's index gives null in this stub, while Hive indexes directly
      // and throws.
      case a: Array[_] => if (id < a.length) a(id).asInstanceOf[Object] else null
      case l: util.List[_] => if (id < l.size()) l.get(id).asInstanceOf[Object] else null
    }
  }

  /** The whole row as a list, as given. */
  override def getStructFieldsDataAsList(data: Any): util.List[Object] = data match {
    case null => null
    case a: Array[_] => util.Arrays.asList(a.asInstanceOf[Array[Object]]: _*)
    case l: util.List[_] => l.asInstanceOf[util.List[Object]]
  }
}

object StandardStructObjectInspector {

  private def toFields(names: util.List[String], ois: util.List[ObjectInspector]): util.ArrayList[MyField] = {
    val fields = new util.ArrayList[MyField]()
    for (i <- 0 until names.size()) {
      fields.add(new MyField(i, names.get(i), ois.get(i)))
    }
    fields
  }

  class MyField(fieldID: Int, fieldName: String, fieldObjectInspector: ObjectInspector) extends StructField {
    private val id = fieldID
    private val name = if (fieldName == null) null else fieldName.toLowerCase
    private val oi = fieldObjectInspector

    def this() = this(0, null, null)

    override def getFieldID: Int = id

    override def getFieldName: String = name

    override def getFieldObjectInspector: ObjectInspector = oi

    override def getFieldComment: String = null

    override def toString: String = id + ":" + name
  }
}
