// Stand-in for the vendor's Hive ObjectInspectorUtils: standard inspectors and copies of primitive and struct values.
package org.apache.hadoop.hive.serde2.objectinspector

import java.util

import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory

object ObjectInspectorUtils {

  class ObjectInspectorCopyOption private[ObjectInspectorUtils] (n: String) {
    def name(): String = n

    override def toString: String = n
  }

  object ObjectInspectorCopyOption {
    val DEFAULT = new ObjectInspectorCopyOption("DEFAULT")
    val JAVA = new ObjectInspectorCopyOption("JAVA")
    val WRITABLE = new ObjectInspectorCopyOption("WRITABLE")
  }

  def getStandardObjectInspector(oi: ObjectInspector): ObjectInspector =
    getStandardObjectInspector(oi, ObjectInspectorCopyOption.DEFAULT)

  /**
   * Only primitive and struct inspectors are handled here, and list, map and union inspectors
   * throw, while Hive gives standard inspectors for those too.
   */
  def getStandardObjectInspector(oi: ObjectInspector, option: ObjectInspectorCopyOption): ObjectInspector = oi match {
    case poi: PrimitiveObjectInspector =>
      if (writable(poi, option)) {
        PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(poi.getPrimitiveCategory)
      } else {
        PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(poi.getPrimitiveCategory)
      }
    case soi: StructObjectInspector =>
      val fields = soi.getAllStructFieldRefs
      val names = new util.ArrayList[String]()
      val ois = new util.ArrayList[ObjectInspector]()
      for (i <- 0 until fields.size()) {
        names.add(fields.get(i).getFieldName)
        ois.add(getStandardObjectInspector(fields.get(i).getFieldObjectInspector, option))
      }
      ObjectInspectorFactory.getStandardStructObjectInspector(names, ois)
    case _ => throw new RuntimeException("Unsupported object inspector " + oi.getTypeName)
  }

  def copyToStandardObject(o: Object, oi: ObjectInspector): Object =
    copyToStandardObject(o, oi, ObjectInspectorCopyOption.DEFAULT)

  def copyToStandardJavaObject(o: Object, oi: ObjectInspector): Object =
    copyToStandardObject(o, oi, ObjectInspectorCopyOption.JAVA)

  /** A fresh copy readable by getStandardObjectInspector(oi, option); a struct becomes an ArrayList. */
  def copyToStandardObject(o: Object, oi: ObjectInspector, option: ObjectInspectorCopyOption): Object = {
    if (o == null) return null
    // Lists, maps and unions throw here, while Hive copies them as well.
    oi match {
      case poi: PrimitiveObjectInspector =>
        if (writable(poi, option)) {
          PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(poi.getPrimitiveCategory)
            .copyObject(poi.getPrimitiveWritableObject(o))
        } else {
          PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(poi.getPrimitiveCategory)
            .copyObject(poi.getPrimitiveJavaObject(o))
        }
      case soi: StructObjectInspector =>
        val fields = soi.getAllStructFieldRefs
        val result = new util.ArrayList[Object](fields.size())
        for (i <- 0 until fields.size()) {
          result.add(copyToStandardObject(soi.getStructFieldData(o, fields.get(i)),
            fields.get(i).getFieldObjectInspector, option))
        }
        result
      case _ => throw new RuntimeException("Unsupported object inspector " + oi.getTypeName)
    }
  }

  /** The type name struct<name:type,...> of the inspector's fields. */
  def getStandardStructTypeName(soi: StructObjectInspector): String = {
    val fields = soi.getAllStructFieldRefs
    (0 until fields.size()).map(i => fields.get(i).getFieldName + ":" + fields.get(i).getFieldObjectInspector.getTypeName)
      .mkString("struct<", ",", ">")
  }

  private def writable(poi: PrimitiveObjectInspector, option: ObjectInspectorCopyOption): Boolean =
    option == ObjectInspectorCopyOption.WRITABLE ||
      (option == ObjectInspectorCopyOption.DEFAULT && poi.preferWritable())
}
