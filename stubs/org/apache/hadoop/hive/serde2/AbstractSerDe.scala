// Stand-in for the vendor's Hive AbstractSerDe: the serializer/deserializer base of a table format.
package org.apache.hadoop.hive.serde2

import java.util.Properties

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.io.Writable

abstract class AbstractSerDe {
  def initialize(conf: Configuration, tbl: Properties): Unit

  def getSerializedClass(): Class[_ <: Writable]

  def serialize(obj: Any, objInspector: ObjectInspector): Writable

  def getSerDeStats(): SerDeStats

  def deserialize(blob: Writable): Object

  def getObjectInspector(): ObjectInspector
}
