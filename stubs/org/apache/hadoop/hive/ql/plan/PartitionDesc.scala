// Stand-in for Hive's PartitionDesc: the partition's spec and its properties (the table's
// parameters plus "partition_columns", the partition column names joined by '/').
package org.apache.hadoop.hive.ql.plan

import java.util.{LinkedHashMap, Properties}

import org.apache.hadoop.hive.ql.metadata.Partition

import scala.collection.JavaConverters._

class PartitionDesc(part: Partition) extends Serializable {
  private val properties = new Properties()
  part.getTable.getParameters.asScala.foreach(p => properties.setProperty(p._1, p._2))
  properties.setProperty("partition_columns", part.getTable.getPartCols.asScala.map(_.getName).mkString("/"))

  def getPartSpec: LinkedHashMap[String, String] = part.getSpec

  def getProperties: Properties = properties
}
