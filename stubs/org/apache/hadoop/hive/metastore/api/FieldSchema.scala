// Stand-in for Hive's metastore FieldSchema: one column's name, type and comment.
package org.apache.hadoop.hive.metastore.api

class FieldSchema(name: String, `type`: String, comment: String) {
  def getName: String = name

  def getType: String = `type`

  def getComment: String = comment
}
