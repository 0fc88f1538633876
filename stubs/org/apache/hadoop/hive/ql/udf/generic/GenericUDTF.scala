// Stand-in for the vendor's Hive GenericUDTF: a table function that forwards rows to its collector.
package org.apache.hadoop.hive.ql.udf.generic

import org.apache.hadoop.hive.ql.exec.UDFArgumentException
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, StructObjectInspector}

abstract class GenericUDTF {
  private var collector: Collector = _

  def initialize(argOIs: Array[ObjectInspector]): StructObjectInspector =
    throw new UDFArgumentException("initialize not implemented")

  def process(args: Array[AnyRef]): Unit

  def close(): Unit

  final def setCollector(collector: Collector): Unit = this.collector = collector

  protected final def forward(o: Object): Unit = collector.collect(o)
}
