// Stand-in for Hive's TimestampWritable: a java.sql.Timestamp as a Writable (milliseconds and nanoseconds).
package org.apache.hadoop.hive.serde2.io

import java.io.{DataInput, DataOutput}
import java.sql.Timestamp

import org.apache.hadoop.io.WritableComparable

class TimestampWritable(private var timestamp: Timestamp) extends WritableComparable[TimestampWritable] {
  def this() = this(new Timestamp(0))

  /**
   * This writes the 8-byte milliseconds and then the 4-byte nanoseconds, so the bytes differ from
   * Hive's compact seconds-and-nanos format.
   */
  def write(out: DataOutput): Unit = {
    out.writeLong(timestamp.getTime)
    out.writeInt(timestamp.getNanos)
  }

  def readFields(in: DataInput): Unit = {
    timestamp = new Timestamp(in.readLong())
    timestamp.setNanos(in.readInt())
  }

  def compareTo(other: TimestampWritable): Int = timestamp.compareTo(other.timestamp)

  override def equals(other: Any): Boolean = other match {
    case t: TimestampWritable => timestamp == t.timestamp
    case _ => false
  }

  override def hashCode: Int = timestamp.hashCode

  override def toString: String = timestamp.toString
}
