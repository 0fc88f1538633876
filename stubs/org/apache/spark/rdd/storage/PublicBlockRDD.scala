// Stand-in for the vendor's public Spark BlockRDD: an RDD whose partitions are stored blocks. It holds the
// RDD that stored them, so Spark's cleaner keeps those blocks while this RDD is in use.
package org.apache.spark.rdd.storage

import org.apache.spark.rdd.{BlockRDD, RDD}
import org.apache.spark.storage.BlockId

import scala.reflect.ClassTag

class PublicBlockRDD[T: ClassTag](@transient val storedBy: RDD[_], blockIds: Array[BlockId])
  extends BlockRDD[T](storedBy.context, blockIds)
