// Stand-in for Hive's serde2 StandardStructObjectInspector: fields by name over Object[]/List rows.
package org.apache.hadoop.hive.serde2.objectinspector

import scala.collection.JavaConverters._

class StandardStructObjectInspector(names: java.util.List[String], ois: java.util.List[ObjectInspector])
  extends StructObjectInspector {

  private val fields: java.util.List[StructField] = names.asScala.zip(ois.asScala).map { case (n, oi) =>
    new StructField {
      def getFieldName: String = n.toLowerCase

      def getFieldObjectInspector: ObjectInspector = oi
    }: StructField
  }.asJava

  override def getAllStructFieldRefs: java.util.List[_ <: StructField] = fields

  override def getTypeName: String =
    fields.asScala.map(f => f.getFieldName + ":" + f.getFieldObjectInspector.getTypeName).mkString("struct<", ",", ">")
}
