// Stand-in for the vendor's Spark streaming Time: a point in time of a streaming batch, in milliseconds.
package org.apache.spark.streamsql.streaming.experimental

case class Time(milliseconds: Long)
