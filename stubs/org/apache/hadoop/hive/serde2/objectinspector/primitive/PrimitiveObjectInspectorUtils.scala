// Stand-in for the vendor's Hive PrimitiveObjectInspectorUtils: conversions between writables and java objects.
package org.apache.hadoop.hive.serde2.objectinspector.primitive

import org.apache.hadoop.hive.serde2.io.{ByteWritable, DoubleWritable, ShortWritable}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.io.{BooleanWritable, BytesWritable, FloatWritable, IntWritable, LongWritable, Text}

object PrimitiveObjectInspectorUtils {

  /** A java.lang value (or byte[] for binary) read from a writable or java value of the category. */
  def getJavaObject(o: Object, pc: PrimitiveCategory): Object = {
    if (o == null) return null
    (pc, o) match {
      case (PrimitiveCategory.BOOLEAN, w: BooleanWritable) => java.lang.Boolean.valueOf(w.get())
      case (PrimitiveCategory.BYTE, w: org.apache.hadoop.io.ByteWritable) => java.lang.Byte.valueOf(w.get())
      case (PrimitiveCategory.SHORT, w: org.apache.hadoop.io.ShortWritable) => java.lang.Short.valueOf(w.get())
      case (PrimitiveCategory.INT, w: IntWritable) => java.lang.Integer.valueOf(w.get())
      case (PrimitiveCategory.LONG, w: LongWritable) => java.lang.Long.valueOf(w.get())
      case (PrimitiveCategory.FLOAT, w: FloatWritable) => java.lang.Float.valueOf(w.get())
      case (PrimitiveCategory.DOUBLE, w: org.apache.hadoop.io.DoubleWritable) => java.lang.Double.valueOf(w.get())
      case (PrimitiveCategory.STRING, w: Text) => w.toString
      case (PrimitiveCategory.BINARY, w: BytesWritable) => w.copyBytes()
      case _ => o
    }
  }

  /** A fresh writable of the category holding the value of a writable or java value. */
  def getWritableObject(o: Object, pc: PrimitiveCategory): Object = {
    val j = getJavaObject(o, pc)
    if (j == null) return null
    pc match {
      case PrimitiveCategory.BOOLEAN => new BooleanWritable(j.asInstanceOf[java.lang.Boolean])
      case PrimitiveCategory.BYTE => new ByteWritable(j.asInstanceOf[java.lang.Byte])
      case PrimitiveCategory.SHORT => new ShortWritable(j.asInstanceOf[java.lang.Short])
      case PrimitiveCategory.INT => new IntWritable(j.asInstanceOf[java.lang.Integer])
      case PrimitiveCategory.LONG => new LongWritable(j.asInstanceOf[java.lang.Long])
      case PrimitiveCategory.FLOAT => new FloatWritable(j.asInstanceOf[java.lang.Float])
      case PrimitiveCategory.DOUBLE => new DoubleWritable(j.asInstanceOf[java.lang.Double])
      case PrimitiveCategory.STRING => new Text(j.toString)
      case PrimitiveCategory.BINARY => new BytesWritable(j.asInstanceOf[Array[Byte]])
      case _ => throw new RuntimeException("Unsupported primitive category " + pc)
    }
  }
}
