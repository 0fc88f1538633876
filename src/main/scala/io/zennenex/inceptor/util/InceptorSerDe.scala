/*
 * Turns rows of primitive columns into byte records and back, using the column types that
 * initialize reads from the table properties. serialize walks a struct through its object
 * inspectors and writes each field with a DataOutputStream; deserialize reads the fields back with
 * a DataInputStream in the same order and the same per-type form. Both depend on initialize having
 * run first, and both sides must use the same type list, since the bytes hold no type or column
 * count.
 */
package io.zennenex.inceptor.util

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.util.Properties

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.serde.serdeConstants
import org.apache.hadoop.hive.serde2.io.{ByteWritable, DoubleWritable, ShortWritable}
import org.apache.hadoop.hive.serde2.objectinspector.{PrimitiveObjectInspector, StructObjectInspector, ObjectInspector}
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory
import org.apache.hadoop.io._

/**
 * Binary serde of primitive rows. A row is written field by field in column order: a null flag,
 * then the value in a fixed form for its column type, so equal values of one type give equal
 * bytes. deserialize gives a new Object[] of new writables (hive ByteWritable, ShortWritable and
 * DoubleWritable for tinyint, smallint and double).
 */
class InceptorSerDe {
  /**
   * Stays unset until initialize runs; serialize and deserialize both loop over it.
   */
  private var columnTypes: Array[PrimitiveObjectInspector.PrimitiveCategory] = _

  def initialize(conf: Configuration, tbl: Properties): Unit = {
    val types = tbl.getProperty(serdeConstants.LIST_COLUMN_TYPES, "")
    // An empty property would split into one empty name, so it maps to zero columns instead. Names
    // are trimmed, so "int, string" gives INT and STRING.
    columnTypes = (if (types.isEmpty) Array[String]() else types.split(","))
      .map(t => TypeInfoFactory.getPrimitiveTypeInfo(t.trim).getPrimitiveCategory)
  }

  def serialize(row: Any, oi: ObjectInspector): Writable = {
    val soi = oi.asInstanceOf[StructObjectInspector]
    val fields = soi.getAllStructFieldRefs
    val bytes = new ByteArrayOutputStream()
    val out = new DataOutputStream(bytes)
    // Field i of the struct is paired with type i, so the struct needs at least as many fields as
    // there are types; any extra fields are not written.
    for (i <- columnTypes.indices) {
      val f = fields.get(i)
      val v = f.getFieldObjectInspector.asInstanceOf[PrimitiveObjectInspector]
        .getPrimitiveJavaObject(soi.getStructFieldData(row.asInstanceOf[AnyRef], f))
      // A null takes one 0 byte. The INT 5 becomes 01 00 00 00 05, since DataOutputStream writes
      // big-endian.
      if (v == null) {
        out.writeByte(0)
      } else {
        out.writeByte(1)
        columnTypes(i) match {
          case PrimitiveObjectInspector.PrimitiveCategory.BOOLEAN => out.writeBoolean(v.asInstanceOf[java.lang.Boolean])
          case PrimitiveObjectInspector.PrimitiveCategory.BYTE => out.writeByte(v.asInstanceOf[java.lang.Byte].intValue())
          case PrimitiveObjectInspector.PrimitiveCategory.SHORT => out.writeShort(v.asInstanceOf[java.lang.Short].intValue())
          case PrimitiveObjectInspector.PrimitiveCategory.INT => out.writeInt(v.asInstanceOf[java.lang.Integer])
          case PrimitiveObjectInspector.PrimitiveCategory.LONG => out.writeLong(v.asInstanceOf[java.lang.Long])
          case PrimitiveObjectInspector.PrimitiveCategory.FLOAT => out.writeFloat(v.asInstanceOf[java.lang.Float])
          case PrimitiveObjectInspector.PrimitiveCategory.DOUBLE => out.writeDouble(v.asInstanceOf[java.lang.Double])
          // The length prefix counts UTF-8 bytes, not characters ("é" gives 2). Only getLength
          // bytes are written because Text's buffer may be longer.
          case PrimitiveObjectInspector.PrimitiveCategory.STRING =>
            val t = new Text(v.asInstanceOf[String])
            out.writeInt(t.getLength)
            out.write(t.getBytes, 0, t.getLength)
          case PrimitiveObjectInspector.PrimitiveCategory.BINARY =>
            val b = v.asInstanceOf[Array[Byte]]
            out.writeInt(b.length)
            out.write(b)
          // Date, timestamp, decimal and other categories cannot be written, even though
          // initialize accepts them.
          case other => throw new UnsupportedOperationException("InceptorSerDe cannot write " + other)
        }
      }
    }
    out.flush()
    new BytesWritable(bytes.toByteArray)
  }

  /**
   * Yields an Object[] with one slot per column type; null fields stay null.
   */
  def deserialize(w: Writable): AnyRef = {
    val bw = w.asInstanceOf[BytesWritable]
    // getLength bounds the read, because a BytesWritable's backing array may be longer than its
    // data.
    val in = new DataInputStream(new ByteArrayInputStream(bw.getBytes, 0, bw.getLength))
    val row = new Array[AnyRef](columnTypes.length)
    for (i <- columnTypes.indices) {
      // Any flag other than 0 reads a value. A type outside the nine cases ends in a MatchError,
      // and short input ends in an EOFException.
      row(i) = if (in.readByte() == 0) null else columnTypes(i) match {
        case PrimitiveObjectInspector.PrimitiveCategory.BOOLEAN => new BooleanWritable(in.readBoolean())
        case PrimitiveObjectInspector.PrimitiveCategory.BYTE => new ByteWritable(in.readByte())
        case PrimitiveObjectInspector.PrimitiveCategory.SHORT => new ShortWritable(in.readShort())
        case PrimitiveObjectInspector.PrimitiveCategory.INT => new IntWritable(in.readInt())
        case PrimitiveObjectInspector.PrimitiveCategory.LONG => new LongWritable(in.readLong())
        case PrimitiveObjectInspector.PrimitiveCategory.FLOAT => new FloatWritable(in.readFloat())
        case PrimitiveObjectInspector.PrimitiveCategory.DOUBLE => new DoubleWritable(in.readDouble())
        case PrimitiveObjectInspector.PrimitiveCategory.STRING =>
          val b = new Array[Byte](in.readInt())
          in.readFully(b)
          new Text(b)
        case PrimitiveObjectInspector.PrimitiveCategory.BINARY =>
          val b = new Array[Byte](in.readInt())
          in.readFully(b)
          new BytesWritable(b)
      }
    }
    row
  }
}
