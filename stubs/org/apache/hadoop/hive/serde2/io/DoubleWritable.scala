// Stand-in for the vendor's Hive serde2 DoubleWritable (double values).
package org.apache.hadoop.hive.serde2.io

class DoubleWritable(d: Double) extends org.apache.hadoop.io.DoubleWritable(d) {
  def this() = this(0.0)
}
