// Stand-in for the vendor's Hive time value: a java.sql.Time made from milliseconds.
package org.apache.hadoop.hive.common.`type`

class HiveTime(millis: Long) extends java.sql.Time(millis)
