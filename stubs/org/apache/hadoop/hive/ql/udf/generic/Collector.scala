// Stand-in for the vendor's Hive Collector: receives the rows a table function forwards.
package org.apache.hadoop.hive.ql.udf.generic

trait Collector {
  def collect(input: Object): Unit
}
