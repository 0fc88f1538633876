// Stand-in for the vendor's Hive SerDeException.
package org.apache.hadoop.hive.serde2

class SerDeException(message: String) extends Exception(message)
