// Stand-in for the vendor's Hive date value: a java.sql.Date made from milliseconds.
package org.apache.hadoop.hive.common.`type`

class HiveDate(millis: Long) extends java.sql.Date(millis)
