// Stand-in for the vendor's Spark StargateJdbcRDD: the argument keys of a db-link scan.
package org.apache.spark.rdd

object StargateJdbcRDD {
  val JdbcURLKey = "stargate.jdbc.url"
  val JdbcUserKey = "stargate.jdbc.user"
  val JdbcPasswordKey = "stargate.jdbc.password"
}
