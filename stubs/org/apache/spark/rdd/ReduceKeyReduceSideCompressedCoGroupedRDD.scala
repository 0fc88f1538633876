// Stand-in for the vendor's Spark cogroup of byte records: each key once, with one list of values per input.
package org.apache.spark.rdd

import java.util

import _root_.io.zennenex.inceptor.InceptorEnv
import _root_.io.zennenex.inceptor.execution.ReduceKeyReduceSide
import _root_.io.zennenex.inceptor.util.CompressedBytesMap
import org.apache.spark._

import scala.collection.JavaConversions._

/**
 * Inputs partitioned by `part` already hold reduce-side records and are read in place; the others
 * are shuffled with `part` through InceptorEnv's shuffle serializer.
 */
class ReduceKeyReduceSideCompressedCoGroupedRDD(rdds: Seq[RDD[_ <: Product2[_, _]]],
                                                part: Partitioner,
                                                offheapTech: Boolean,
                                                trieTech: Boolean,
                                                safetySize: Int,
                                                partialSize: Int,
                                                partialId: Array[Boolean],
                                                parallelJoin: Boolean,
                                                trieKeyChunkMB: Int,
                                                usePaladin: Boolean,
                                                canOmitMismatch: Boolean,
                                                referRDDIdx: Int)
  extends RDD[(ReduceKeyReduceSide, Array[util.ArrayList[Any]])](rdds.head.context, Nil) {

  override val partitioner: Option[Partitioner] = Some(part)

  override def getDependencies: Seq[Dependency[_]] = rdds.map { r =>
    if (r.partitioner == Some(part)) {
      new OneToOneDependency(r)
    } else {
      new ShuffleDependency[Any, Any, Any](r.asInstanceOf[RDD[_ <: Product2[Any, Any]]], part,
        Some(InceptorEnv.shuffleSerializerClass.newInstance()))
    }
  }

  /** Each partition carries the partitions it reads of the inputs read in place (null for the others). */
  override protected def getPartitions: Array[Partition] = Array.tabulate[Partition](part.numPartitions) { i =>
    new ReduceKeyReduceSideCompressedCoGroupedRDD.CoGroupedPartition(i, dependencies.map {
      case dep: OneToOneDependency[_] => dep.rdd.partitions(i)
      case _ => null
    }.toArray)
  }

  override def compute(split: Partition, context: TaskContext): Iterator[(ReduceKeyReduceSide, Array[util.ArrayList[Any]])] = {
    val map = new CompressedBytesMap(rdds.size, null, trieTech, trieKeyChunkMB * 1024 * 1024)
    dependencies.zipWithIndex.foreach {
      case (dep: OneToOneDependency[_], i) =>
        val r = dep.rdd.asInstanceOf[RDD[Product2[Any, Any]]]
        val parentSplit = split.asInstanceOf[ReduceKeyReduceSideCompressedCoGroupedRDD.CoGroupedPartition].parents(i)
        r.iterator(parentSplit, context).foreach(kv =>
          map.putValue(i, kv._1.asInstanceOf[ReduceKeyReduceSide], kv._2, true))
      case (dep: ShuffleDependency[_, _, _], i) =>
        SparkEnv.get.shuffleManager.getReader[Any, Any](dep.shuffleHandle, split.index, split.index + 1, context)
          .read().foreach(kv => map.putValue(i, kv._1.asInstanceOf[ReduceKeyReduceSide], kv._2, true))
    }
    map.getIteratorOnce().map(e => (e.getKey, e.getValue.asInstanceOf[Array[util.ArrayList[Any]]]))
  }
}

object ReduceKeyReduceSideCompressedCoGroupedRDD {
  class CoGroupedPartition(override val index: Int, val parents: Array[Partition]) extends Partition
}
