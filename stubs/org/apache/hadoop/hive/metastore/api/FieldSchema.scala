// Stand-in for Hive's metastore FieldSchema.
package org.apache.hadoop.hive.metastore.api

class FieldSchema(name: String, typeName: String, comment: String) extends Serializable {
  def getName: String = name

  def getType: String = typeName
}
