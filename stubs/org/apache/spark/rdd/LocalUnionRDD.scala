// Stand-in for the vendor's Spark LocalUnionRDD: the union of a local (driver-side) query.
package org.apache.spark.rdd

import org.apache.spark.SparkContext

import scala.reflect.ClassTag

class LocalUnionRDD[T: ClassTag](sc: SparkContext, rdds: Seq[RDD[T]]) extends UnionRDD[T](sc, rdds)
