// Stand-in for the vendor's Spark StargateRDD: the records of one store table, as Writables.
package org.apache.spark.rdd

import _root_.io.zennenex.idbc.StargateDatasource
import org.apache.spark.{Partition, SparkContext, TaskContext}

import scala.reflect.ClassTag

class StargateRDD[T: ClassTag](sc: SparkContext, ds: StargateDatasource) extends RDD[T](sc, Nil) {
  override protected def getPartitions: Array[Partition] = Array(new Partition {
    override def index: Int = 0
  })

  override def compute(split: Partition, context: TaskContext): Iterator[T] = ds.records().map(_.asInstanceOf[T])
}
