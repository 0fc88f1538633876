// Stand-in for the vendor's Hive serdeConstants: property keys and type names.
package org.apache.hadoop.hive.serde

object serdeConstants {
  val SERIALIZATION_SORT_ORDER = "serialization.sort.order"
  val LIST_COLUMNS = "columns"
  val LIST_COLUMN_TYPES = "columns.types"

  val VOID_TYPE_NAME = "void"
  val BOOLEAN_TYPE_NAME = "boolean"
  val TINYINT_TYPE_NAME = "tinyint"
  val SMALLINT_TYPE_NAME = "smallint"
  val INT_TYPE_NAME = "int"
  val BIGINT_TYPE_NAME = "bigint"
  val FLOAT_TYPE_NAME = "float"
  val DOUBLE_TYPE_NAME = "double"
  val STRING_TYPE_NAME = "string"
  val BINARY_TYPE_NAME = "binary"
}
