// Stand-in for the vendor's Hive TableDesc (with getDeserializer(conf)): the table's properties, its
// name under "name" and its SerDe class under "serialization.lib", as in Hive.
package org.apache.hadoop.hive.ql.plan

import java.util.Properties

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.serde2.Deserializer

class TableDesc(properties: Properties) extends Serializable {
  def getProperties: Properties = properties

  def getTableName: String = properties.getProperty("name")

  def getDeserializer(conf: Configuration): Deserializer = {
    val de = Class.forName(properties.getProperty("serialization.lib")).newInstance().asInstanceOf[Deserializer]
    de.initialize(conf, properties)
    de
  }
}
