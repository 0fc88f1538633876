package io.zennenex.idbc

import java.util.Properties

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.serde2.Deserializer
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.typeinfo.{PrimitiveTypeInfo, StructTypeInfo, TypeInfo, TypeInfoFactory, TypeInfoUtils}
import org.apache.hadoop.io.Writable

import scala.collection.JavaConverters._

/**
 * Turns a store record (a tab-separated line, \N for null, struct fields separated by \u0002) into
 * a row: an array of Java values typed by the table's "columns" and "columns.types" properties.
 */
class StargateSerDe extends Deserializer {
  private var datasource: StargateDatasource = _
  private var rowTypeInfo: StructTypeInfo = _

  def initStargateDatasource(ds: StargateDatasource): Unit = datasource = ds

  override def initialize(conf: Configuration, props: Properties): Unit = {
    rowTypeInfo = TypeInfoFactory.getStructTypeInfo(props.getProperty("columns").split(",").toSeq.asJava,
      TypeInfoUtils.getTypeInfosFromTypeString(props.getProperty("columns.types"))).asInstanceOf[StructTypeInfo]
  }

  override def getObjectInspector: ObjectInspector = TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(rowTypeInfo)

  override def deserialize(w: Writable): AnyRef = parse(w.toString, rowTypeInfo, "\t").asInstanceOf[AnyRef]

  private def parse(s: String, t: TypeInfo, separator: String): Any = {
    if (s == "\\N") null
    else t.getCategory match {
      case Category.STRUCT =>
        val st = t.asInstanceOf[StructTypeInfo]
        s.split(separator, -1).zip(st.getAllStructFieldTypeInfos.asScala).map(v => parse(v._1, v._2, "\u0002"))
      case Category.PRIMITIVE => t.asInstanceOf[PrimitiveTypeInfo].getPrimitiveCategory match {
        case PrimitiveCategory.BOOLEAN => java.lang.Boolean.valueOf(s)
        case PrimitiveCategory.BYTE => java.lang.Byte.valueOf(s)
        case PrimitiveCategory.SHORT => java.lang.Short.valueOf(s)
        case PrimitiveCategory.INT => Integer.valueOf(s)
        case PrimitiveCategory.LONG => java.lang.Long.valueOf(s)
        case PrimitiveCategory.FLOAT => java.lang.Float.valueOf(s)
        case PrimitiveCategory.DOUBLE => java.lang.Double.valueOf(s)
        case PrimitiveCategory.DECIMAL => new java.math.BigDecimal(s)
        case PrimitiveCategory.DATE => java.sql.Date.valueOf(s)
        case PrimitiveCategory.TIMESTAMP => java.sql.Timestamp.valueOf(s)
        case PrimitiveCategory.TIME => java.sql.Time.valueOf(s)
        case _ => s
      }
      case _ => s
    }
  }
}
