// Stand-in for the vendor's public Spark BlockRDD: an RDD whose partitions are stored blocks.
package org.apache.spark.rdd.storage

import org.apache.spark.SparkContext
import org.apache.spark.rdd.BlockRDD
import org.apache.spark.storage.BlockId

import scala.reflect.ClassTag

class PublicBlockRDD[T: ClassTag](sc: SparkContext, blockIds: Array[BlockId]) extends BlockRDD[T](sc, blockIds)
