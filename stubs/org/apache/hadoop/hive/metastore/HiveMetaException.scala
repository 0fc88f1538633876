// Stand-in for the vendor's Hive HiveMetaException: the error of metastore schema tools.
package org.apache.hadoop.hive.metastore

class HiveMetaException(message: String, cause: Throwable) extends Exception(message, cause) {
  def this(message: String) = this(message, null)
}
