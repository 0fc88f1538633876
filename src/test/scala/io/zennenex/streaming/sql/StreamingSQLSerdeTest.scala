/*
 * Checks that StreamingSQLSerde derives its row type from the getters of the class named in
 * DataTypeClass, alongside the columns and columns.types properties. It also checks that each
 * getter's value becomes a Hadoop writable, in column order. TestRow leaves write and readFields
 * empty, since these rows are never serialized. AllTypesRow has one getter for each supported
 * primitive and boxed type, and DateRow has one of a type the serde refuses.
 */
package io.zennenex.streaming.sql

import java.io.{DataInput, DataOutput}
import java.util.Properties

import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

abstract class TestRow extends StreamingDataType {
  override def write(out: DataOutput): Unit = {}

  override def readFields(in: DataInput): Unit = {}
}

/**
 * Each getter is get plus the column name upper-cased, as getSTR for str, and returns a fixed
 * value the test expects back.
 */
class AllTypesRow extends TestRow {
  def getS: Short = 1
  def getI: Int = 2
  def getL: Long = 3L
  def getF: Float = 4.5f
  def getD: Double = 5.5
  def getB: Boolean = true
  def getC: Char = 'c'
  def getSTR: String = "s"
  def getJS: java.lang.Short = 6.toShort
  def getJI: java.lang.Integer = 7
  def getJL: java.lang.Long = 8L
  def getJF: java.lang.Float = 9.5f
  def getJD: java.lang.Double = 10.5
  def getJB: java.lang.Boolean = false
  def getJC: java.lang.Character = 'x'
}

class DateRow extends TestRow {
  def getDAY: java.util.Date = new java.util.Date(0)
}

class StreamingSQLSerdeTest {

  def serde(columns: String, types: String, rowClass: Class[_]): StreamingSQLSerde = {
    val tbl = new Properties
    tbl.setProperty("columns", columns)
    tbl.setProperty("columns.types", types)
    tbl.setProperty("DataTypeClass", rowClass.getName)
    val serde = new StreamingSQLSerde
    serde.initialize(new Configuration, tbl)
    serde
  }

  @Test
  def eachGetterTypeBecomesItsWritable(): Unit = {
    val s = serde("s,i,l,f,d,b,c,str,js,ji,jl,jf,jd,jb,jc",
      "smallint:int:bigint:float:double:boolean:string:string:smallint:int:bigint:float:double:boolean:string",
      classOf[AllTypesRow])
    assertEquals("struct<s:smallint,i:int,l:bigint,f:float,d:double,b:boolean,c:string,str:string," +
      "js:smallint,ji:int,jl:bigint,jf:float,jd:double,jb:boolean,jc:string>", s.getObjectInspector.getTypeName)
    // The writable's class name is printed with its value, so both type and value are checked;
    // Char and Character come out as Text.
    val row = s.deserialize(new AllTypesRow).map(v => v.getClass.getSimpleName + "(" + v + ")")
    assertEquals(Seq("ShortWritable(1)", "IntWritable(2)", "LongWritable(3)", "FloatWritable(4.5)",
      "DoubleWritable(5.5)", "BooleanWritable(true)", "Text(c)", "Text(s)", "ShortWritable(6)", "IntWritable(7)",
      "LongWritable(8)", "FloatWritable(9.5)", "DoubleWritable(10.5)", "BooleanWritable(false)", "Text(x)"), row.toSeq)
  }

  @Test
  def otherGetterTypesAreRefused(): Unit = {
    try {
      serde("day", "string", classOf[DateRow])
      fail()
    } catch {
      // The expected message names the class in lower case.
      case e: RuntimeException => assertEquals("Unsupported data type class java.util.date.", e.getMessage)
    }
  }
}
