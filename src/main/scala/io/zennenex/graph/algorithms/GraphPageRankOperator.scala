/*
 * Runs PageRank over a relation of caller and callee vertices and returns one row per vertex with
 * its final rank. operatorSchema must run first: it checks the arguments and stores the vertex
 * type, half, factor and iters that operatorExecute reads. operatorExecute builds grouped edges
 * and the distinct vertex set, and starts every vertex at 1/N. It then runs iters rounds that
 * spread each rank over its out-links and add a graph-wide residue. The links and lastTmpRdd
 * fields stay persisted after execution until resourceCleaner releases them.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import io.zennenex.graph.shuffle.GraphKey
import org.apache.commons.logging.LogFactory
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.io.DoubleWritable
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector

/**
  * graph_pagerank(vertex(caller), vertex(callee), <half(Boolean) = false>, <factor(Double) = 0.85>, <iters(Int) = 10>)
  * result column names: (vertex, rank)
  */
@Description(name = "graph_pagerank", value =
  "_FUNC_(vertex(caller), vertex(callee), <half(Boolean) = false>, <factor(Double) = 0.85>, <iters(Int) = 10>)\n"
    + "result column names: (vertex, rank)")
class GraphPageRankOperator extends GraphOperator {

  import GraphPageRankOperator._

  @transient var factor: Double = _
  @transient var half: Boolean = _
  @transient var iters: Int = _

  /**
   * Persisted out-links keyed by source vertex, reused by every round's join.
   */
  @transient var links: KVGraphRDD = _
  /**
   * Holds the previous round's grouped scores so they can be unpersisted one round later, after
   * the next residue job has used them.
   */
  @transient var lastTmpRdd: KVGraphRDD = _
  @transient var nodeType: PrimitiveObjectInspector.PrimitiveCategory = _

  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    this.inputOIs = inputOIs
    // Two vertex columns plus up to three optional constants: half, factor and iters, in that
    // order.
    if (inputOIs.length < 2 || inputOIs.length > 5) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, "graph_pagerank")
    }
    val leftCategory = inputOIs(0).getPrimitiveCategory
    val rightCategory = inputOIs(1).getPrimitiveCategory
    if (leftCategory != rightCategory) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Type for vertices must be equal.")
    }
    nodeType = inputOIs(0).getPrimitiveCategory
    half = getTypedConstant(GraphBoolean, inputOIs, 2, false)
    factor = getTypedConstant(GraphDouble, inputOIs, 3, 0.85)
    iters = getTypedConstant(GraphInt, inputOIs, 4, 10)
    // Requiring iters >= 1 makes the loop run at least once, so lastTmpRdd is set before
    // resourceCleaner reads it.
    if (factor < 0 || factor > 1 || iters < 1) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Invalid parameter.")
    }
    Array(GraphSchema("vertex", inputOIs(0)), GraphSchema("rank", GraphDouble))
  }

  override def operatorExecute(gRdd: GraphRDD): GraphRDD = {
    val keyIdx = Seq[Int](0)
    val colIdx = Seq[Int](0, 1)

    val rowOI = OISerializableWrapper(this.rowOI)
    // Local copies let the task closures capture plain values instead of this operator, whose
    // fields are transient.
    val nodeType = this.nodeType
    val factor = this.factor
    val half = this.half
    // For the default factor of 0.85, base is 0.15.
    val base: Double = 1 - factor
    val ranksOI = OISerializableWrapper(GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(nodeType, PrimitiveObjectInspector.PrimitiveCategory.DOUBLE)))

    // Drops rows with a null caller or callee, then groups by the (caller, callee) pair so
    // repeated edges fall under one key.
    var edgeRdd: KVGraphRDD = gRdd.filter(row =>
      GraphRDD.isNotNull(row, rowOI, colIdx))
      .makeKVGraphRdd(Seq[Int](0, 1))
    // RDD[(K2, Array[(Array[V], Array[V])])] ==> RDD[(K2, Array[V])]
    edgeRdd = edgeRdd.groupByKey(gRdd.getReducerSize(gRdd.partitions.length), () => new GraphCommonUtils.DistinctAggrBuffer())

    val kvRdd = edgeRdd.mapPartitionsWithIndex(
      (index, iter) => iter.flatMap {
      case (key: GraphKey, value: Array[Any]) =>
        Seq(Array(value(0)), Array(value(1))).iterator
    }, p => {
      GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType))
    }).makeKVGraphRdd(keyIdx)

    val vertexRdd: KVGraphRDD = kvRdd.groupByKey(edgeRdd.partitions.length, () => new GraphCommonUtils.DistinctAggrBuffer())
    vertexRdd.persist()
    val checkPointFrequency = vertexRdd.getCheckPointFrequency
    // Converting the count to Double keeps 1 / nodeSize from being integer division; with 4
    // vertices each starts at 0.25.
    val nodeSize = vertexRdd.rdd.count().toDouble

    //RDD[(K2, V)] ==> RDD[V] ==> RDD[(K2, V)]
    if (half) {
      // Half mode adds the reversed edge, so each link counts in both directions.
      edgeRdd = edgeRdd.makeGraphRdd.mapPartitionsWithIndex((index, iter) =>
        iter.flatMap { case (row: Array[Any]) =>
          Seq(Array(row(0), row(1)), Array(row(1), row(0))).iterator
        }, p => p).makeKVGraphRdd(Seq[Int](0))
    } else {
      edgeRdd = edgeRdd.makeGraphRdd.makeKVGraphRdd(Seq[Int](0))
    }
    links = edgeRdd.mapKVPartitionsWithIndex((index, iter) =>
      iter.map { case (key: GraphKey, value: Array[_]) => {
        (key, Array[Object](value(1).asInstanceOf[Object]))
      }
      }, p => {
      GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType))
    })
    links.rePartition()
    links.persist()

    var ranks: KVGraphRDD = vertexRdd.mapKVPartitionsWithIndex((index, iter) => {
      iter.map { case (key: GraphKey, value: Array[Any]) => {
        (key, Array(value(0), new DoubleWritable(1 / nodeSize)))
      }
      }
    }, p => ranksOI)
    var loop = 1
    while (loop <= iters) {
      ranks.persist()
      // For rank 0.25, two links and N = 4, each target gets 0.125 and the vertex keeps base *
      // rank / N = 0.009375 as residue. A vertex with no links gives its whole rank / N to the
      // residue.
      val joinRdd = links.join(Seq(ranks), (key: GraphKey, values: Array[Seq[_]]) => {
        val linkParts = values(0).asInstanceOf[Seq[Array[_]]]
        val length = linkParts.length
        val rankCollection = values(1).head.asInstanceOf[Array[_]]
        val rank = rankCollection(1).asInstanceOf[DoubleWritable].get()
        if (length > 0) {
          linkParts.iterator.map((arr: Array[_]) =>
            (key, Array[Any](arr(0), new DoubleWritable(rank / length), new DoubleWritable(0))))
            .++(Seq((key, Array[Any](rankCollection(0), new DoubleWritable(0), new DoubleWritable(base * rank / nodeSize)))).iterator)
        } else {
          Seq((key, Array[Any](rankCollection(0), new DoubleWritable(0), new DoubleWritable(rank / nodeSize)))).iterator
        }
      }, p => {
        GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType,
            PrimitiveObjectInspector.PrimitiveCategory.DOUBLE,
            PrimitiveObjectInspector.PrimitiveCategory.DOUBLE))
      }, partitionerSeq = Seq(0, 1))

      // Rekeys the joined rows by column 0, the receiving vertex, so PagerankAggrBuffer sums each
      // vertex's contributions and residue.
      val tmpRdd: KVGraphRDD = joinRdd.makeGraphRdd.makeKVGraphRdd(keyIdx)
        .groupByKey(joinRdd.partitions.length, () => new PagerankAggrBuffer())
      // With a frequency of 5, rounds 5 and 10 use persist(true); other rounds use plain persist.
      if (loop % checkPointFrequency == 0) {
        tmpRdd.persist(true)
      } else {
        tmpRdd.persist()
      }
      // Keeps only the residue column and groups it under an empty key, so one DoubleAggrBuffer
      // sums it.
      val residueRdd = tmpRdd.mapPartitionsWithIndex((index, iter) =>
        iter.map { case (key: GraphKey, value: Array[Any]) => Array(value(2))
        },
        p => {
          GraphOperatorUtilities.createStandardStructOIFromInceptorType(
            Seq(PrimitiveObjectInspector.PrimitiveCategory.DOUBLE))
        }).makeKVGraphRdd(Seq[Int]())
        .groupByKey(1, () => new DoubleAggrBuffer())
        .makeGraphRdd.rdd

      // The empty key and single reducer leave one row, the graph-wide residue, or none when the
      // graph has no vertex, so sum() takes that one value or 0.
      val residue = residueRdd.mapPartitionsWithIndex(
        (index, iter) => iter.map(row => row.asInstanceOf[Array[_]](0).asInstanceOf[DoubleWritable].get()))
        .sum()
      // The residue job wrote this round's ranks and scores, so the older copies are no longer read.
      ranks.unpersist()
      if (lastTmpRdd != null) lastTmpRdd.unpersist()
      lastTmpRdd = tmpRdd
      ranks = tmpRdd.mapKVPartitionsWithIndex((index, iter) =>
        iter.map { case (key: GraphKey, value: Array[_]) =>
          val score = value(1).asInstanceOf[DoubleWritable].get()
          // Every vertex gets the same residue added, for example 0.85 * 0.125 + residue.
          val newScore = factor * score + residue
          (key, Array[Any](value(0), new DoubleWritable(newScore)))
        },
        p => ranksOI)
      loop += 1
    }
    // The final ranks are derived from lastTmpRdd, which stays persisted until resourceCleaner.
    vertexRdd.unpersist()
    ranks.makeGraphRdd
  }

  override def resourceCleaner(): Unit = {
    links.unpersist()
    lastTmpRdd.unpersist()
  }
}

object GraphPageRankOperator {
  val log = LogFactory.getLog(this.getClass.getName)

  /**
   * Sums the link-share and residue columns for one vertex. Every row in a group has the same
   * vertex, so keeping the last key seen is enough.
   */
  class PagerankAggrBuffer extends GraphAggrBuffer {
    var key: Object = _
    var v1: Double = 0D
    var v2: Double = 0D

    override def merge(o: scala.Any): Unit = {
      val row = o.asInstanceOf[Array[_]]
      key = row(0).asInstanceOf[Object]
      v1 += row(1).asInstanceOf[DoubleWritable].get()
      v2 += row(2).asInstanceOf[DoubleWritable].get()
    }

    override def finishedAndGetResult(): AnyRef = {
      Array[Any](key, new DoubleWritable(v1), new DoubleWritable(v2))
    }
  }

  /**
   * Adds up the first column of every merged row; a group with no rows yields 0.
   */
  class DoubleAggrBuffer extends GraphAggrBuffer {
    var v: Double = 0D

    override def merge(o: scala.Any): Unit = {
      v += o.asInstanceOf[Array[_]](0).asInstanceOf[DoubleWritable].get()
    }

    override def finishedAndGetResult(): AnyRef = {
      Array(new DoubleWritable(v))
    }
  }

}
