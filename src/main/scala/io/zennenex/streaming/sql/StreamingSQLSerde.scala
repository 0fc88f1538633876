/*
 * Turns objects of a configured data class into rows of Hadoop writables, working in the
 * deserialize direction only. initialize reads the column names and types from the table
 * properties and builds a struct inspector over standard writable inspectors. For each column it
 * then looks up a getter on the class named by the DataTypeClass property and classifies the
 * getter's return type into a type code. deserialize calls each cached getter on the incoming
 * object and converts the result with the converter at that code's index in desers. initialize
 * must run before getObjectInspector or deserialize, since both read the state it fills.
 */
package io.zennenex.streaming.sql

import java.lang.reflect.Method
import java.util

import io.zennenex.inceptor.LogHelper
import org.apache.hadoop.hive.serde2.io.{DoubleWritable, ShortWritable}
import org.apache.hadoop.hive.serde2.`lazy`.LazySimpleSerDe
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, ObjectInspectorFactory}
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils
import org.apache.hadoop.hive.serde2.{AbstractSerDe, SerDeException, SerDeStats}
import org.apache.hadoop.io._

import scala.collection.mutable.ArrayBuffer

/**
  * to inceptor serde
  */
class StreamingSQLSerde extends AbstractSerDe with LogHelper {
  type DeSer = Object => Object

  /**
   * Each code is the index of its converter in desers, so the order of the appends below must
   * match these values; codes 7 to 12 are for return types whose names contain scala.
   */
  val SHORT = 0
  val INT = 1
  val LONG = 2
  val FLOAT = 3
  val DOUBLE = 4
  val BOOLEAN = 5
  val STRING = 6
  val SSHORT = 7
  val SINT = 8
  val SLONG = 9
  val SFLOAT = 10
  val SDOUBLE = 11
  val SBOOLEAN = 12

  /**
   * Filled by initialize: one getter and one type code per column, in column order, with colNum as
   * their shared length.
   */
  var colNum = 0
  var columnNames: util.List[String] = _
  var columnTypes: Array[Int] = _
  var columnGetMethods: Array[Method] = _
  var cachedObjectInspector: ObjectInspector = _

  // Converters to writables, indexed by the column type codes above
  var desers = new ArrayBuffer[DeSer]()

  // Each numeric or boolean converter unboxes the getter's result into the writable's constructor,
  // so a null result throws there; Text throws on null through toString.
  desers += { value => new ShortWritable(value.asInstanceOf[java.lang.Short]) }
  desers += { value => new IntWritable(value.asInstanceOf[java.lang.Integer]) }
  desers += { value => new LongWritable(value.asInstanceOf[java.lang.Long]) }
  desers += { value => new FloatWritable(value.asInstanceOf[java.lang.Float]) }
  desers += { value => new DoubleWritable(value.asInstanceOf[java.lang.Double]) }
  desers += { value => new BooleanWritable(value.asInstanceOf[java.lang.Boolean]) }
  // Text uses toString, so char and Character columns, which are mapped to STRING, become
  // one-character strings.
  desers += { value => new Text(value.toString) }
  desers += { value => new ShortWritable(value.asInstanceOf[Short]) }
  desers += { value => new IntWritable(value.asInstanceOf[java.lang.Integer]) }
  desers += { value => new LongWritable(value.asInstanceOf[Long]) }
  desers += { value => new FloatWritable(value.asInstanceOf[Float]) }
  desers += { value => new DoubleWritable(value.asInstanceOf[Double]) }
  desers += { value => new BooleanWritable(value.asInstanceOf[Boolean]) }

  override def initialize(conf: org.apache.hadoop.conf.Configuration, tbl: java.util.Properties): Unit = {
    val serdeParams = LazySimpleSerDe.initSerdeParams(conf, tbl, this.getClass.getName);
    var structFieldNames = serdeParams.getColumnNames();
    var structFieldTypeinfos = serdeParams.getColumnTypes();

    var structFieldObjectInspectors = new util.ArrayList[ObjectInspector]()
    for (colIndex <- 0 until structFieldTypeinfos.size()) {
      // Each field reads its column as the standard writable for the declared Hive type, so that
      // type has to agree with the writable the column's converter produces.
      structFieldObjectInspectors.add(TypeInfoUtils.getStandardWritableObjectInspectorFromTypeInfo(structFieldTypeinfos.get(colIndex)))
    }

    cachedObjectInspector = ObjectInspectorFactory.getStandardStructObjectInspector(structFieldNames, structFieldObjectInspectors);

    columnNames = serdeParams.getColumnNames()
    colNum = columnNames.size()
    columnTypes = new Array[Int](colNum)
    columnGetMethods = new Array[Method](colNum)

    // The property holds a fully qualified class name, which Class.forName resolves with the
    // default class loader.
    val sourceDataTypeClassName: String = tbl.getProperty("DataTypeClass")
    try {
      val sourceDataTypeClass: Class[_] = Class.forName(sourceDataTypeClassName)
      sourceDataTypeClass.getDeclaredMethods()

      for (colIndex <- 0 until columnNames.size()) {
        val columnName = columnNames.get(colIndex)
        // The getter name is "get" plus the upper-cased column name, so column price needs
        // getPRICE. Only methods declared on the class itself are found, and a missing getter
        // throws NoSuchMethodException, which the catch below does not turn into a SerDeException.
        val columnGetMethod = sourceDataTypeClass.getDeclaredMethod("get" + columnName.toUpperCase)
        val columnClassType = columnGetMethod.getReturnType
        columnGetMethods(colIndex) = columnGetMethod

        // For a primitive, toString gives the bare name, such as "int". For a class it gives
        // "class java.lang.Integer", which becomes "class java.lang.integer" after lowercasing, so
        // the branches below test with contains.
        val columnClassTypeName: String = columnClassType.toString.toLowerCase
        var columnType = STRING
        if (columnClassType.isPrimitive) {
          // Only the listed primitive names are matched; any other primitive, such as byte, raises
          // a MatchError.
          columnClassTypeName match {
            case "short" => columnType = SHORT
            case "int" => columnType = INT
            case "long" => columnType = LONG
            case "double" => columnType = DOUBLE
            case "float" => columnType = FLOAT
            case "boolean" => columnType = BOOLEAN
            case "string" => columnType = STRING
            case "char" => columnType = STRING
          }
        } else {
          if (columnClassTypeName.contains("java.lang.short")) {
            columnType = SHORT
          } else if (columnClassTypeName.contains("java.lang.integer")) {
            columnType = INT
          } else if (columnClassTypeName.contains("java.lang.long")) {
            columnType = LONG
          } else if (columnClassTypeName.contains("java.lang.double")) {
            columnType = DOUBLE
          } else if (columnClassTypeName.contains("java.lang.float")) {
            columnType = FLOAT
          } else if (columnClassTypeName.contains("java.lang.boolean")) {
            columnType = BOOLEAN
          } else if (columnClassTypeName.contains("java.lang.string")) {
            columnType = STRING
          } else if (columnClassTypeName.contains("java.lang.character")) {
            columnType = STRING
          } else if (columnClassTypeName.contains("scala.short")) {
            columnType = SSHORT
          } else if (columnClassTypeName.contains("scala.int")) {
            columnType = SINT
          } else if (columnClassTypeName.contains("scala.long")) {
            columnType = SLONG
          } else if (columnClassTypeName.contains("scala.double")) {
            columnType = SDOUBLE
          } else if (columnClassTypeName.contains("scala.float")) {
            columnType = SFLOAT
          } else if (columnClassTypeName.contains("scala.boolean")) {
            columnType = SBOOLEAN
          } else if (columnClassTypeName.contains("scala.char")) {
            columnType = STRING
          } else {
            // Any other reference type aborts initialize, so every column must have a supported
            // getter type.
            throw new RuntimeException("Unsupported data type " + columnClassTypeName + ".")
          }
        }
        columnTypes(colIndex) = columnType
      }
    } catch {
      // A missing data class fails initialization, as deserialize cannot run without its getters.
      case e: ClassNotFoundException => throw new SerDeException(e.toString())
    }
  }

  override def getSerializedClass(): Class[_ <: Writable] =
    throw new UnsupportedOperationException("StreamingSQLSerde.getSerializedClass")

  override def getSerDeStats(): SerDeStats = new SerDeStats

  override def getObjectInspector(): ObjectInspector = cachedObjectInspector

  override def serialize(o: scala.Any, objectInspector: ObjectInspector): Writable =
    throw new UnsupportedOperationException("StreamingSQLSerde.serialize")

  override def deserialize(writable: Writable): Array[Object] = {
    var fields = new Array[Object](colNum)
    for (columnIndex <- 0 until colNum) {
      val columnGetMethod = columnGetMethods(columnIndex)
      // The getter is invoked on the passed object itself, so it must be an instance of the
      // DataTypeClass rather than a serialized form.
      val columnObj = columnGetMethod.invoke(writable)
      fields(columnIndex) = desers(columnTypes(columnIndex))(columnObj)
    }
    fields
  }
}
