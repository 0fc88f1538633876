// Stand-in for Hive's metastore Schema: the columns of a result.
package org.apache.hadoop.hive.metastore.api

import java.util.{ArrayList => JArrayList, List => JList}

class Schema(fieldSchemas: JList[FieldSchema]) {
  def this() = this(new JArrayList[FieldSchema])

  def getFieldSchemas: JList[FieldSchema] = fieldSchemas
}
