// Stand-in for the vendor's Hive serde2 ByteWritable (tinyint values).
package org.apache.hadoop.hive.serde2.io

class ByteWritable(b: Byte) extends org.apache.hadoop.io.ByteWritable(b) {
  def this() = this(0: Byte)
}
