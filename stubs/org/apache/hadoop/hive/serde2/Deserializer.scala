// Stand-in for Hive's serde2 Deserializer.
package org.apache.hadoop.hive.serde2

import java.util.Properties

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.io.Writable

/**
 * Unlike Hive's Deserializer, this trait has no getSerDeStats.
 */
trait Deserializer {
  def initialize(conf: Configuration, tbl: Properties): Unit

  def deserialize(blob: Writable): AnyRef

  def getObjectInspector: ObjectInspector
}
