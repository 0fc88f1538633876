/*
 * Computes weighted betweenness centrality, per vertex or per edge, from rows of (src, dst,
 * weight). operatorSchema checks the arguments, stores the option flags in the operator's fields
 * and returns the output columns, so it must run before operatorExecute reads those fields.
 * operatorExecute can drop null rows, turns each weight into a double, partitions and optionally
 * merges the edges, can add reverse edges, and then hands the edge RDD to the companion object.
 * The companion runs a Brandes-style shortest-path count inside each partition. In estimate mode
 * it sums the per-partition scores by vertex or edge.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import io.zennenex.graph.shuffle.GraphKey
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.io.{DoubleWritable, ShortWritable}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.io.{ByteWritable, FloatWritable, IntWritable, LongWritable, WritableComparable}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Each option is read from a constant argument by position. Each result of operatorSchema is
 * stored in a transient field for operatorExecute, so the two calls share state through the
 * instance.
 */
@Description(name = "graph_betweenness",
  value =
    "_FUNC_(src, dst, weight, <half(Boolean) = false>, <directed(Boolean) = true>, <estimate(Boolean) = true>, <normalize(Boolean) = false>, " +
    "<nodeBetweenness(Boolean) = true>, <topk(Int) = 0>, <dataClean(Boolean) = false>)\n" +
    "result column names: (vertex, betweenness)")
class GraphBetweennessOperator extends GraphOperator {


  /**
   * @param inputOIs the object inspectors of the input parameters.
   * @return the schema of graph operator
   */
  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {

    // Three to ten arguments are accepted: src, dst and weight are required, and the seven options
    // after them are optional.
    if (inputOIs.length < 3 || inputOIs.length > 10) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11301
        , Array("graph_betweenness"))
    }
    // Source and destination must share one primitive category, because a single nodeType is used
    // for both endpoint columns.
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300
        , Array("Type for vertices must be equal."))
    }
    // params: src, dst, weight, <half(Boolean) = false>, <directed(Boolean) = true>,
    //         <estimate(Boolean) = true>, <normalize(Boolean) = false>,
    //         <nodeBetweenness(Boolean) = true>, <topk(Int) = 0>, <dataClean(Boolean) = false>
    nodeType = inputOIs(0).getPrimitiveCategory
    half = getTypedConstant[Boolean](GraphBoolean, inputOIs, 3, false)
    directed = getTypedConstant[Boolean](GraphBoolean, inputOIs, 4, true)
    estimate = getTypedConstant[Boolean](GraphBoolean, inputOIs, 5, true)
    normalize = getTypedConstant[Boolean](GraphBoolean, inputOIs, 6, false)
    nodeBetweenness = getTypedConstant[Boolean](GraphBoolean, inputOIs, 7, true)
    topk = getTypedConstant[Int](GraphInt, inputOIs, 8, 0)
    dataClean = getTypedConstant[Boolean](GraphBoolean, inputOIs, 9, false)
    // Edge betweenness gives one row per edge: both endpoints and the score.
    if (nodeBetweenness) {
      Array(GraphSchema("vertex", nodeType), GraphSchema("betweenness", GraphDouble))
    } else {
      Array(GraphSchema("src", nodeType), GraphSchema("dst", nodeType), GraphSchema("betweenness", GraphDouble))
    }
  }

  /**
   *
   * @param rdd RDD on which graph algorithm are executed
   * @return GraphRDD as the result of graph algorithms
   */
  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    val rowOI = rdd.rowOI
    // With dataClean, only rows that GraphRDD.isNotNull passes for the src, dst and weight columns
    // go on. Otherwise nulls reach the weight match below and fail there.
    val nonNullEdgeRdd = if (dataClean) {
      rdd.filter(GraphRDD.isNotNull(_, rowOI, Seq(0, 1, 2)))
    } else {
      rdd
    }

    // Rows are keyed by (src, dst), which is the key the duplicate merge below groups on.
    val beforeMergeEdgeRdd = nonNullEdgeRdd.makeKVGraphRdd(Seq(0, 1))
      .mapKVPartitionsWithIndex({ case (index, part) =>
        part.map { case (k: GraphKey, row) =>
          val fields = rowOI.getAllStructFieldRefs
          val srcNode = rowOI.getStructFieldData(row, fields.get(0))
          val dstNode = rowOI.getStructFieldData(row, fields.get(1))
          val weightItem = rowOI.getStructFieldData(row, fields.get(2))

          // Any Hive integer or floating Writable is widened to Double. Any other weight type,
          // including a null weight, throws.
          val weight: Double = weightItem match {
            case a: ByteWritable => a.get
            case b: ShortWritable => b.get
            case c: IntWritable => c.get
            case d: LongWritable => d.get
            case e: FloatWritable => e.get
            case f: DoubleWritable => f.get
            case _ => throw new UDFArgumentException(ErrorMsg.ERROR_11300
              , Array("Vertex is only allowed to be of primitive type."))
          }

          (k, Array(srcNode, dstNode, new DoubleWritable(weight)))
        }
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, nodeType, GraphDouble.inceptorType)))

    if (estimate) {
      // The calculation runs separately inside each partition. With estimate off, all edges go to
      // one partition so the result covers the whole graph; with estimate on, the reducer size
      // sets how many partitions there are.
      beforeMergeEdgeRdd.rePartition(nonNullEdgeRdd.getReducerSize(nonNullEdgeRdd.partitions.length))
    } else {
      beforeMergeEdgeRdd.rePartition(1)
    }

    // Without dataClean, duplicate (src, dst) rows stay separate adjacency entries. The merge keeps
    // the partitions made above.
    val mergeEdgeRdd = if (dataClean) {
      beforeMergeEdgeRdd.groupByKey(
        beforeMergeEdgeRdd.partitions.length,
        () => new GraphCommonUtils.DoubleEdgeMergeAggrBuffer()
      ).makeGraphRdd()
    } else {
      beforeMergeEdgeRdd.makeGraphRdd()
    }

    // Each edge row (a, b, 3.0) becomes (a, b, 3.0) and (b, a, 3.0), so the input is traversed in
    // both directions.
    val edgeRdd = if (half) {
      mergeEdgeRdd.mapPartitionsWithIndex({ case (index, part) =>
        part.flatMap { case (os: Array[AnyRef]) =>
          Seq(os, Array[Any](os(1), os(0), os(2)))
        }
      }, p => p)
    } else {
      mergeEdgeRdd
    }

    if (estimate) {
      GraphBetweennessOperator.doBiasedCalculation(edgeRdd, topk, nodeBetweenness, nodeType, directed, normalize)
    } else {
      GraphBetweennessOperator.doUnbiasedCalculation(edgeRdd, topk, nodeBetweenness, nodeType, directed, normalize)
    }
  }

  @transient var dataClean: Boolean = _
  @transient var half: Boolean = _
  @transient var estimate: Boolean = _
  @transient var nodeType: PrimitiveCategory = _
  @transient var topk: Int = _
  @transient var nodeBetweenness: Boolean = _
  @transient var normalize: Boolean = _
  @transient var directed: Boolean = _

}

/**
 * Stateless calculation routines. All working state lives inside each partition closure.
 */
object GraphBetweennessOperator {

  def doUnbiasedCalculation(edgeRdd: GraphRDD
                            , topk: Int
                            , nodeBetweenness: Boolean
                            , nodeType: PrimitiveCategory
                            , directed: Boolean
                            , normalize: Boolean)
  : GraphRDD = {

    if (nodeBetweenness) {
      edgeRdd.mapPartitionsWithIndex({ case (index, part) =>
        // maps holds the out-edges of each source vertex as (neighbour, weight). For every
        // endpoint, sigma counts shortest paths, d is the distance with -1 meaning unreached,
        // delta is the accumulated dependency and p lists the predecessors.
        val maps = new mutable.HashMap[Any, ListBuffer[(Any, Double)]]()
        var sigma = new mutable.HashMap[Any, Int]()
        var delta = new mutable.HashMap[Any, Double]()
        var d = new mutable.HashMap[Any, Double]()
        val betweennessMap = new mutable.HashMap[Any, Double]()
        val p = new mutable.HashMap[Any, ListBuffer[Any]]()

        // Only vertices with out-edges become keys of maps and so act as sources. Vertices that
        // appear only as a destination are still given entries in the other maps.
        part.foreach { case (os: Array[AnyRef]) =>
          if (!maps.contains(os(0))) maps(os(0)) = new ListBuffer()
          maps(os(0)) += ((os(1), os(2).asInstanceOf[DoubleWritable].get))
          if (!sigma.contains(os(0))) sigma(os(0)) = 0
          if (!sigma.contains(os(1))) sigma(os(1)) = 0

          if (!delta.contains(os(0))) delta(os(0)) = 0
          if (!delta.contains(os(1))) delta(os(1)) = 0

          if (!d.contains(os(0))) d(os(0)) = -1
          if (!d.contains(os(1))) d(os(1)) = -1

          if (!betweennessMap.contains(os(0))) betweennessMap(os(0)) = 0
          if (!betweennessMap.contains(os(1))) betweennessMap(os(1)) = 0

          if (!p.contains(os(0))) p(os(0)) = new ListBuffer()
          if (!p.contains(os(1))) p(os(1)) = new ListBuffer()

        }
        val s: mutable.Stack[Any] = new mutable.Stack[Any]()
        // Vertices leave the queue nearest first, so a cheaper path over several edges is found
        // before a vertex is visited.
        val q = new mutable.PriorityQueue[(Double, Any)]()(Ordering.by[(Double, Any), Double](-_._1))
        // count shortest paths from each source vertex, then accumulate dependencies in reverse visiting order
        for (vertex <- maps.keysIterator) {
          // The source starts with one path of length zero. Every other vertex is still reset from
          // the previous source.
          sigma(vertex) = 1
          d(vertex) = 0
          q.enqueue((0.0, vertex))
          var break = false

          while (!break) {
            // When the queue is empty, every reached vertex sits on s in non-decreasing distance
            // order, so popping it handles the farthest vertices first.
            if (q.isEmpty) {
              while (!s.isEmpty) {
                val w = s.pop()
                for (v <- p(w).iterator) {
                  // Brandes dependency: for example, sigma(v)=1, sigma(w)=2 and delta(w)=0.5 add
                  // 1/2 × 1.5 = 0.75 to delta(v).
                  delta(v) = delta(v) + sigma(v) * 1.0 / sigma(w) * (1 + delta(w))
                }
                // The source gains no betweenness from its own paths.
                if (w.asInstanceOf[WritableComparable[Any]].compareTo(vertex.asInstanceOf[WritableComparable[Any]]) != 0) {
                  betweennessMap(w) = betweennessMap(w) + delta(w)
                }
              }
              // The maps are rebuilt with the same keys and reset values, so the next source
              // starts clean.
              p.foreach(t => t._2.clear())
              sigma = sigma.map(t => (t._1, 0))
              d = d.map(t => (t._1, -1.0))
              delta = delta.map(t => (t._1, 0.0))
              break = true
            } else {
              val (dist, cur) = q.dequeue()
              // An entry queued before the vertex's distance dropped is stale; the newer one visited it.
              if (dist == d(cur)) s.push(cur)
              // Vertices with no out-edges are pushed but have nothing to relax.
              if (dist == d(cur) && maps.contains(cur)) {
                for (t <- maps(cur).iterator) {
                  val dCur = d(cur)
                  // On first discovery or a shorter path, the distance becomes dCur plus the edge
                  // weight, and the paths counted so far are dropped.
                  if (d(t._1) < 0 || d(t._1) > dCur + t._2) {
                    d(t._1) = dCur + t._2
                    q.enqueue((d(t._1), t._1))
                    sigma(t._1) = 0
                    p(t._1).clear()
                  }
                  // This also holds just after a new distance is set, so sigma then becomes
                  // sigma(cur). A vertex reached by two equally short paths, each with sigma 1,
                  // ends with sigma 2.
                  if (d(t._1) == dCur + t._2) {
                    sigma(t._1) = sigma(t._1) + sigma(cur)
                    p(t._1) += cur
                  }
                }
              }
            }
          }
        }

        // size counts every vertex seen in this partition, not in the whole graph.
        val size = betweennessMap.keysIterator.size
        // With 5 vertices and normalize on, the divisor is 4 × 3 = 12. Without normalization,
        // directed scores are divided by 1 and undirected scores by 2, since each undirected pair
        // is counted from both ends.
        val divisor = if (normalize && size > 2) (size - 1.0) * (size - 2)
        else {
          if (directed) 1 else 2
        }

        betweennessMap.map { t =>
          Array(t._1, new DoubleWritable(t._2 / divisor))
        }.toIterator
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, PrimitiveCategory.DOUBLE)))
    } else {
      // Edge betweenness uses the same search, but it credits each predecessor edge instead of
      // each vertex, and it applies no divisor.
      edgeRdd.mapPartitionsWithIndex({ case (index, part) =>
        val maps = new mutable.HashMap[Any, ListBuffer[(Any, Double)]]()
        val betweennessMap = new mutable.HashMap[(Any, Any), Double]()
        var sigma = new mutable.HashMap[Any, Int]()
        var d = new mutable.HashMap[Any, Double]()
        var delta = new mutable.HashMap[Any, Double]()
        val p = new mutable.HashMap[Any, ListBuffer[Any]]()

        part.foreach { case (os: Array[AnyRef]) =>
          if (!maps.contains(os(0))) maps(os(0)) = new ListBuffer()
          maps(os(0)) += ((os(1), os(2).asInstanceOf[DoubleWritable].get))
          if (!sigma.contains(os(0))) sigma(os(0)) = 0
          if (!sigma.contains(os(1))) sigma(os(1)) = 0

          if (!d.contains(os(0))) d(os(0)) = -1
          if (!d.contains(os(1))) d(os(1)) = -1

          if (!delta.contains(os(0))) delta(os(0)) = 0
          if (!delta.contains(os(1))) delta(os(1)) = 0

          if (!p.contains(os(0))) p(os(0)) = new ListBuffer()
          if (!p.contains(os(1))) p(os(1)) = new ListBuffer()

          // Undirected edges are stored once, under the pair ordered with the smaller endpoint
          // first, so (b, a) and (a, b) share one score.
          if (directed) {
            betweennessMap((os(0), os(1))) = 0
          } else {
            if (os(0).asInstanceOf[WritableComparable[Any]].compareTo(os(1).asInstanceOf[WritableComparable[Any]]) < 0) {
              betweennessMap((os(0), os(1))) = 0
            } else {
              betweennessMap((os(1), os(0))) = 0
            }
          }
        }
        val s: mutable.Stack[Any] = new mutable.Stack[Any]()
        // Vertices leave the queue nearest first, so a cheaper path over several edges is found
        // before a vertex is visited.
        val q = new mutable.PriorityQueue[(Double, Any)]()(Ordering.by[(Double, Any), Double](-_._1))
        // count shortest paths from each source vertex, then accumulate edge dependencies in reverse visiting order
        for (vertex <- maps.keysIterator) {
          sigma(vertex) = 1
          d(vertex) = 0
          q.enqueue((0.0, vertex))
          var break = false
          while (!break) {
            if (q.isEmpty) {
              while (!s.isEmpty) {
                val w = s.pop()
                for (v <- p(w).iterator) {
                  // Both branches give the same value when delta(w) is 0, because 1 + 0 is 1.
                  val t = if (delta(w) == 0) {
                    sigma(v).asInstanceOf[Double] / sigma(w)
                  } else {
                    (sigma(v).asInstanceOf[Double] / sigma(w)) * (1 + delta(w))
                  }
                  delta(v) = delta(v) + t
                  // Directed edges are found as (v, w). Undirected edges are found under whichever
                  // order was stored when the map was filled.
                  if (betweennessMap.contains((v, w))) {
                    betweennessMap((v, w)) = betweennessMap((v, w)) + t
                  } else {
                    betweennessMap((w, v)) = betweennessMap((w, v)) + t
                  }
                }
              }
              p.foreach(t => t._2.clear())
              sigma = sigma.map(t => (t._1, 0))
              d = d.map(t => (t._1, -1.0))
              delta = delta.map(t => (t._1, 0.0))
              break = true
            } else {
              val (dist, cur) = q.dequeue()
              // An entry queued before the vertex's distance dropped is stale; the newer one visited it.
              if (dist == d(cur)) s.push(cur)
              if (dist == d(cur) && maps.contains(cur)) {
                for (t <- maps(cur).iterator) {
                  val dCur = d(cur)
                  if (d(t._1) < 0 || d(t._1) > dCur + t._2) {
                    d(t._1) = dCur + t._2
                    q.enqueue((d(t._1), t._1))
                    sigma(t._1) = 0
                    p(t._1).clear()
                  }
                  if (d(t._1) == dCur + t._2) {
                    sigma(t._1) = sigma(t._1) + sigma(cur)
                    p(t._1) += cur
                  }
                }
              }
            }
          }

        }
        // Each row is (first endpoint, second endpoint, score), in the key order chosen above.
        betweennessMap.iterator.map { t =>
          Array(t._1._1, t._1._2, new DoubleWritable(t._2))
        }

      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, nodeType, PrimitiveCategory.DOUBLE)))
    }
  }

  /**
   * The estimate: the exact calculation on each partition of the edges alone, then each vertex's
   * (or edge's) scores summed over the partitions.
   */
  def doBiasedCalculation(edgeRdd: GraphRDD
                          , topk: Int
                          , nodeBetweenness: Boolean
                          , nodeType: PrimitiveCategory
                          , directed: Boolean
                          , normalize: Boolean)
  : GraphRDD = {
    // Each partition's normalization divisor comes from that partition's own vertex count, and it
    // is applied before the partial scores are summed.
    val partialRdd = doUnbiasedCalculation(edgeRdd, topk, nodeBetweenness, nodeType, directed, normalize)
    if (nodeBetweenness) {
      // Vertex scores are grouped on column 0. Edge scores are grouped on columns 0 and 1, across
      // the partition count of the partial result.
      partialRdd.makeKVGraphRdd(Seq(0))
        .groupByKey(partialRdd.partitions.length, () => new GraphCommonUtils.DoubleDegreeAggrBuffer()).makeGraphRdd()
    } else {
      partialRdd.makeKVGraphRdd(Seq(0, 1))
        .groupByKey(partialRdd.partitions.length, () => new GraphCommonUtils.DoubleEdgeMergeAggrBuffer()).makeGraphRdd()
    }
  }

}
