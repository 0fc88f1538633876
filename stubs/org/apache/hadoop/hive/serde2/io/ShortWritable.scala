// Stand-in for the vendor's Hive serde2 ShortWritable (smallint values).
package org.apache.hadoop.hive.serde2.io

class ShortWritable(s: Short) extends org.apache.hadoop.io.ShortWritable(s) {
  def this() = this(0: Short)
}
