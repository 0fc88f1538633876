/*
 * Wraps an RDD of (GraphKey, value) rows and adds key-based operations to GraphRDD:
 * repartitioning, combining, grouping with aggregation buffers and a multi-way join through a
 * cogroup. Most transforms return a new KVGraphRDD that keeps the same operator wrapper and either
 * the current row object inspector or one derived by a caller-supplied function; persist and
 * rePartition instead replace the mutable rdd field in place. Every shuffle path builds a serde
 * from the row OI on each partition and serializes values to BytesWritable before shuffling with a
 * GraphKeyPartitioner. Afterwards it turns each ReduceKeyReduceSide back into a GraphKey and
 * deserializes the values. groupByKey chains a bounded map-side pre-aggregation,
 * combineByKeyInternal and a pass that merges adjacent entries sharing a key.
 */
package io.zennenex.graph

import java.util

import io.zennenex.InceptorRDDUtilities
import io.zennenex.graph.shuffle.{GraphKey, GraphKeyPartitioner}
import io.zennenex.inceptor.execution.serialization.OperatorSerializationWrapper
import io.zennenex.inceptor.execution.{ReduceKeyReduceSide, UDTFOperator, opSerWrapper2op}
import io.zennenex.inceptor.performance.HPUtils
import io.zennenex.inceptor.InceptorEnv
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector
import org.apache.hadoop.io.BytesWritable
import org.apache.spark.rdd.{RDD, ShuffledRDD}
import org.apache.spark.rdd.storage.PublicBlockRDD
import org.apache.spark.storage.{RDDBlockId, StorageLevel}
import org.apache.spark.{Partition, TaskContext}

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

class KVGraphRDD(@transient _rdd: RDD[(GraphKey, _)],
                 @transient _oi: StructObjectInspector,
                 _op: OperatorSerializationWrapper[UDTFOperator])
  extends GraphRDD(_rdd, _oi, _op) {

  /**
   * Keyed rows have no normalized form here, so this always throws.
   */
  override def normalizeGraphRDD(): GraphRDD = {
    throw new UnsupportedOperationException
  }

  /**
   * f must emit (GraphKey, value) pairs, and u derives the new row OI from the current one; the
   * operator wrapper is passed on unchanged.
   */
  def mapKVPartitionsWithContext(f: (TaskContext, Iterator[_]) => Iterator[(GraphKey, _)],
                                 u: StructObjectInspector => StructObjectInspector): KVGraphRDD = {
    new KVGraphRDD(rdd.mapPartitionsWithContext(f), u(rowOI), op)
  }

  def mapKVPartitionsWithIndex(f: (Int, Iterator[_]) => Iterator[(GraphKey, _)],
                               u: StructObjectInspector => StructObjectInspector): KVGraphRDD = {
    new KVGraphRDD(rdd.mapPartitionsWithIndex(f), u(rowOI), op)
  }

  /**
   * Rows are already keyed, so this always throws whatever keyPos is given.
   */
  override def makeKVGraphRdd(keyPos: Seq[Int], sortKey: Boolean = false): KVGraphRDD =
    throw new UnsupportedOperationException

  /**
   * Drops the keys and keeps the same row OI, so the values must still match it.
   */
  def makeGraphRdd(): GraphRDD =
    new GraphRDD(rdd.map { case (_: GraphKey, v) => v }, rowOI, op)

  /**
   * The predicate receives the whole (GraphKey, value) pair, not just the value.
   */
  override def filter(f: Any => Boolean): KVGraphRDD =
    new KVGraphRDD(rdd.filter(f).asInstanceOf[RDD[(GraphKey, _)]], rowOI, op)

  override def persist(clearDependency: Boolean = false) {
    // The current rdd may read the earlier persisted copy, so that copy is released only after a
    // new one is written.
    val oldPersistRdd = persistRdd

    val rddId = rdd.id
    // Each partition becomes a single element: a wrapper around that partition's iterator, tagged
    // with the source rdd id and the partition index.
    persistRdd = rdd.asInstanceOf[RDD[(GraphKey, _)]].mapPartitionsWithIndex { (index, p) =>
      Seq(new KVGraphRDDPersistentWrapper(p, rddId, index, rowOI)).iterator
    }
    persistRdd.persist(StorageLevel.DISK_ONLY)
    // Forces every partition to be written to disk, so the earlier copy can go, and the BlockRDD
    // below finds each RDDBlockId and the old lineage can be dropped.
    if (clearDependency || oldPersistRdd != null) persistRdd.foreach(_ => {})
    // The blocking unpersist runs only after the foreach above, so the old copy is never dropped
    // before the new one is on disk.
    if (oldPersistRdd != null) oldPersistRdd.unpersist(true)
    // With clearDependency, blocks are read back by RDDBlockId(persistRdd.id, index), so the new
    // rdd does not carry the old lineage.
    val source = if (clearDependency) {
      new PublicBlockRDD[KVGraphRDDPersistentWrapper](persistRdd,
        persistRdd.partitions.map(p => new RDDBlockId(persistRdd.id, p.index)))
    } else {
      persistRdd
    }

    rdd = source.mapPartitions { p =>
      // Each persisted partition holds exactly one wrapper, as built above, so a single next()
      // yields all of that partition's rows.
      val kvWrapper = p.next().asInstanceOf[KVGraphRDDPersistentWrapper]
      kvWrapper.iter
    }
  }

  /**
   * Releases only the disk copy made by persist and does nothing when there is none.
   */
  override def unpersist() = if (persistRdd != null) persistRdd.unpersist(true)

  def zipKVGraphRDD[T: ClassTag](other: KVGraphRDD,
                                 f: (Iterator[_], Iterator[_]) => Iterator[T],
                                 u: StructObjectInspector => StructObjectInspector): KVGraphRDD = {
    // zipPartitions needs both RDDs to have the same number of partitions; partitioning is
    // declared preserved, and f's output is cast to keyed pairs without a check.
    val newRDD = rdd.zipPartitions(other.rdd, true)(f)
    new KVGraphRDD(newRDD.asInstanceOf[RDD[(GraphKey, _)]], u(rowOI), op)
  }

  /**
   * Shuffles in place into partitionSize partitions chosen by GraphKeyPartitioner; the default
   * keeps the current partition count.
   */
  def rePartition(partitionSize: Int = rdd.partitions.length) {
    // A local copy lets the task closures capture only the inspector instead of this object.
    val rowOI = this.rowOI

    val mappedRdd = rdd.mapPartitions { part =>
      // One serde per partition, built on the executor from op.hconf rather than once per row.
      val ser = GraphOperatorUtilities.createSerde(op.hconf, GraphRDD.getSerdePropertyFromOI(rowOI))
      part.map { case (key: GraphKey, row) =>
        (key, ser.serialize(row, rowOI).asInstanceOf[BytesWritable])
      }
    }

    val partitioner = new GraphKeyPartitioner(partitionSize)
    val shuffleRDD = new ShuffledRDD[GraphKey, BytesWritable, BytesWritable](mappedRdd, partitioner)
      .setSerializer(InceptorEnv.shuffleSerializerClass.newInstance())

    // The shuffle delivers ReduceKeyReduceSide keys and raw bytes, so both are converted back
    // before rows leave this RDD.
    rdd = shuffleRDD.mapPartitions { part =>
      val deser = GraphOperatorUtilities.createSerde(op.localHconf, GraphRDD.getSerdePropertyFromOI(rowOI))
      part.map { kv =>
        (reduceKey2GraphKey(kv._1.asInstanceOf[ReduceKeyReduceSide]),
          deser.deserialize(new BytesWritable(kv._2.asInstanceOf[Array[Byte]])))
      }
    }
  }

  /**
   * Groups the serialized values of each key into a list with the Inceptor combined iterator, then
   * deserializes each list into an Array. When partialRead is true, one key may come out as
   * several adjacent entries, which groupByKey later merges.
   */
  private def combineByKeyInternal(r: RDD[(GraphKey, _)], reduceTaskNumber: Int = rdd.partitions.length,
                                   mapSideOnly: Boolean = false, partialRead: Boolean = false): RDD[(GraphKey, Array[_])] = {
    val rowOI = this.rowOI

    val mappedRdd = r.mapPartitions { part =>
      val ser = GraphOperatorUtilities.createSerde(op.hconf, GraphRDD.getSerdePropertyFromOI(rowOI))
      part.map { case (key: GraphKey, row) =>
        (key, ser.serialize(row, rowOI).asInstanceOf[BytesWritable])
      }
    }

    val partitioner = new GraphKeyPartitioner(reduceTaskNumber)
    // With mapSideOnly there is no shuffle, so rows are combined only within their own map
    // partition, and their keys become the reduce-side keys the shuffle would have given.
    val combineReadyRdd = if (mapSideOnly) mappedRdd.map(kv => (graphKey2ReduceKey(kv._1), kv._2))
    else new ShuffledRDD[GraphKey, BytesWritable, BytesWritable](mappedRdd, partitioner)
      .setSerializer(InceptorEnv.shuffleSerializerClass.newInstance())

    val resultRdd = combineReadyRdd.mapPartitionsWithContext { (context, iter) =>
      // Both branches give ReduceKeyReduceSide keys: the shuffle output and graphKey2ReduceKey.
      InceptorRDDUtilities.createInceptorCombinedIterator(iter.map(kv => (kv._1.asInstanceOf[ReduceKeyReduceSide], kv._2)),
        context, op.localHconf, partialRead)
    }
    resultRdd.mapPartitions { part =>
      val deser = GraphOperatorUtilities.createSerde(op.localHconf, GraphRDD.getSerdePropertyFromOI(rowOI))
      part.map { kv =>
        val k = reduceKey2GraphKey(kv._1)
        val l = kv._2
        // Each combined list holds one serialized value per row with that key, in list order.
        val array = new Array[Any](l.size())
        for (i <- 0 until array.length) {
          array(i) = deser.deserialize(l.get(i))
        }
        (k, array)
      }
    }
  }

  /**
   * Each row of the result is (GraphKey, Array of values), but the row OI is passed on unchanged.
   */
  def combineByKey(reduceTaskNumber: Int = rdd.partitions.length, mapSideOnly: Boolean = false,
                   partialRead: Boolean = false): KVGraphRDD = {
    new KVGraphRDD(combineByKeyInternal(rdd.asInstanceOf[RDD[(GraphKey, _)]], reduceTaskNumber, mapSideOnly, partialRead)
      .asInstanceOf[RDD[(GraphKey, _)]], rowOI, op)
  }

  /**
   * Example with preShuffleMapSize 2 and keys a, b, a, c, a: the loop merges a and b, stops once
   * the map has 2 keys, and then passes a, c, a through raw. A key can therefore reach the combine
   * both pre-aggregated and raw.
   */
  def groupByKey(reduceTaskNumber: Int = rdd.partitions.length, aggrBufferCreator: () => GraphAggrBuffer,
                 preShuffleMapSize: Int = 100000, mapSideOnly: Boolean = false): KVGraphRDD = {
    // pre-aggregate up to preShuffleMapSize keys per partition, pass the rest through unchanged
    val preShuffleRdd = rdd.mapPartitions[(GraphKey, _)] { part =>
      val aggrMap = new java.util.HashMap[GraphKey, GraphAggrBuffer]()
      // The cap limits distinct keys held in memory; it does not limit how many rows are merged.
      while (part.hasNext && aggrMap.size < preShuffleMapSize) {
        val kv = part.next() match {
          case (key: GraphKey, v) => (key, v)
        }
        var aggrBuffer = aggrMap.get(kv._1)
        if (aggrBuffer == null) {
          aggrBuffer = aggrBufferCreator()
          aggrMap.put(kv._1, aggrBuffer)
        }
        aggrBuffer.merge(kv._2)
      }

      // HashMap iteration order is arbitrary, which is fine because the combine regroups by key.
      val mapSideCombinedKVs = aggrMap.iterator
        .map { kv => (kv._1, kv._2.finishedAndGetResult()) }
      mapSideCombinedKVs ++ part.map { case (key: GraphKey, v) => (key, v) }
    }

    // do the normal combine
    val combinedRdd = combineByKeyInternal(preShuffleRdd, reduceTaskNumber, mapSideOnly, true)

    // finish up combining: merge adjacent entries that share a key
    val postRdd = combinedRdd.mapPartitions { part =>
      new Iterator[(GraphKey, _)] {
        // An entry already read that starts the next key; null when nothing is pending.
        private var lastKV: (GraphKey, Array[_]) = null
        private var aggrBuffer: GraphAggrBuffer = null

        def hasNext: Boolean = lastKV != null || part.hasNext

        private def aggr(v: Iterator[_]) {
          while (v.hasNext) {
            aggrBuffer.merge(v.next())
          }
        }

        // Example with (a,[1]), (a,[2]), (b,[3]): the first call merges 1 and 2, stores b's entry
        // and returns a; the second call merges 3, finds part empty, clears lastKV and returns b.
        def next(): (GraphKey, _) = {
          // A fresh buffer for every output key, so results never mix across keys.
          aggrBuffer = aggrBufferCreator()
          var key: GraphKey = null

          // merge last key
          if (lastKV != null) {
            key = lastKV._1
            aggr(lastKV._2.iterator)
          }

          // get current key
          var isSameKey = true
          while (part.hasNext && isSameKey) {
            val kv = part.next()
            // Equal keys must be adjacent in the partition, or the same key is returned more than
            // once.
            if (lastKV != null && !lastKV._1.equals(kv._1)) {
              isSameKey = false
              lastKV = kv
            } else {
              lastKV = kv
              key = lastKV._1
              aggr(kv._2.iterator)
            }
          }

          // Running out of input without a key change means no entry is left pending.
          if (isSameKey) {
            lastKV = null
          }
          (key, aggrBuffer.finishedAndGetResult())
        }
      }
    }

    new KVGraphRDD(postRdd, rowOI, op)
  }

  /**
   * Cogroups this RDD (index 0) with graphRdds in order. joinFunc receives the key and one Seq of
   * deserialized values per input, in that same order.
   */
  def join(graphRdds: Seq[KVGraphRDD],
           joinFunc: (GraphKey, Array[Seq[_]]) => Iterator[(GraphKey, _)],
           u: StructObjectInspector => StructObjectInspector,
           partialList: Array[Boolean] = null,
           partialJoin: Boolean = false,
           reduceTaskNumber: Int = rdd.partitions.length,
           partitionerSeq: Seq[Int] = Seq.empty): KVGraphRDD = {
    val size = graphRdds.size + 1
    val rddsInJoinOrder = new Array[RDD[(_, _)]](size)
    val oisInJoinOrder =
      new Array[OISerializableWrapper[StructObjectInspector]](size)

    (Seq(this) ++ graphRdds).zipWithIndex.foreach { case (g, i) =>
      rddsInJoinOrder(i) = g.rdd.asInstanceOf[RDD[(_, _)]]
      oisInJoinOrder(i) = g.rowOI
    }

    val serializedRdds = rddsInJoinOrder.zipWithIndex.map { ir =>
      val rdd = ir._1
      val idx = ir._2
      rdd.mapPartitions { part =>
        // Inputs can have different row OIs, so each one gets a serde built from its own
        // inspector.
        val ser = GraphOperatorUtilities.createSerde(op.localHconf,
            GraphRDD.getSerdePropertyFromOI(oisInJoinOrder(idx)))
        part.map { kv =>
          (kv._1.asInstanceOf[GraphKey],
            ser.serialize(kv._2, oisInJoinOrder(idx)).asInstanceOf[BytesWritable])
        }
      }.asInstanceOf[RDD[(_, _)]]
    }

    // inputs listed in partitionerSeq report a GraphKeyPartitioner and get their keys translated
    val nRdds = serializedRdds.zipWithIndex.map { item =>
      val rdd = item._1
      val index = item._2
      // These inputs are only relabelled with a GraphKeyPartitioner of reduceTaskNumber partitions
      // and are not moved, so they must already be laid out that way. preservesPartitioning keeps
      // that label after HPUtils translates their keys.
      if (partitionerSeq.contains(index)) {
        new RDD[(GraphKey, Any)](rdd) {
          override val partitioner = Some(new GraphKeyPartitioner(reduceTaskNumber))

          override def compute(split: Partition, context: TaskContext): Iterator[(GraphKey, Any)] =
            firstParent[(GraphKey, Any)].iterator(split, context)

          override protected def getPartitions: Array[Partition] = firstParent[(GraphKey, Any)].partitions
        }.mapPartitions({ iter =>
          val hpUtils = new HPUtils
          iter.map {kv => hpUtils.translateKV(graphKey2MapKey(kv._1), kv._2.asInstanceOf[BytesWritable])}
        }, true).asInstanceOf[RDD[(_, _)]]
      } else {
        rdd
      }
    }

    val part = new GraphKeyPartitioner(reduceTaskNumber)
    val cogroupRdd = InceptorRDDUtilities.createInceptorCoGroupedRDD(
      nRdds.toSeq, part, op.localHconf, partialList, false)
    val resultRdd = cogroupRdd.mapPartitions { part =>
      val serdes = oisInJoinOrder.map(
        oi => GraphOperatorUtilities
            .createSerde(op.localHconf, GraphRDD.getSerdePropertyFromOI(oi)))

      // Each cogrouped value is an array holding one list per input, and the list at position i is
      // decoded with serde i.
      part.flatMap { case (x: ReduceKeyReduceSide, v: Array[util.ArrayList[Any]]) =>
        val k = reduceKey2GraphKey(x)
        joinFunc(k, v.zipWithIndex.map { li =>
          li._1.map(w => serdes(li._2).deserialize(w.asInstanceOf[BytesWritable]))
        })
      }
    }
    // The output row OI comes from applying u to this RDD's row OI, not to the other inputs'
    // inspectors.
    new KVGraphRDD(resultRdd, u(rowOI), op)
  }
}
