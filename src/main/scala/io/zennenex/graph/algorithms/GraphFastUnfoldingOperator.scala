/*
 * Finds communities in a weighted graph by moving vertices between communities to raise modularity
 * and then compressing the graph, and returns each input vertex with a consecutive long community
 * id. operatorSchema must run before operatorExecute, because it checks the three arguments and
 * sets nodeType, which the later steps read. operatorExecute builds a symmetric edge set and puts
 * each vertex in its own community. It then alternates runFastUnfolding, which moves vertices and
 * falls back to a label-propagation merge, with compressGraph, which turns each community into one
 * vertex, until a pass no longer raises modularity. Vertex state travels as seven-column rows: id,
 * community, community total, community inner weight, self loop, degree and a changed flag.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import io.zennenex.graph.algorithms.GraphCommonUtils.DistinctAggrBuffer
import io.zennenex.graph.shuffle.GraphKey
import org.apache.commons.logging.LogFactory
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.io.{DoubleWritable, ShortWritable}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.io.{BooleanWritable, ByteWritable, FloatWritable, IntWritable, LongWritable, WritableComparable}

@Description(name = "graph_fastunfolding",
  value = "_FUNC_(src, dst, weight)\n" +
    "return column names: (vertex, community)")
/**
 * Louvain-style operator: the vertex column keeps the input vertex type, and the community column
 * is a long.
 */
class GraphFastUnfoldingOperator extends GraphOperator {
  import GraphFastUnfoldingOperator._

  @transient var nodeType: PrimitiveCategory = _

  /**
   * Requires exactly (src, dst, weight), and src and dst must share one primitive category; weight
   * is checked per row later, in initializeGraph.
   */
  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    // 0 <= src, 1 <= dst, 2 <= weight
    if (inputOIs.length != 3)
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, "graph_fastunfolding")
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory)
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Type for vertices must be equal.")
    nodeType = inputOIs(0).getPrimitiveCategory
    // Output rows are (vertex, community), as produced by reNumberCommunity.
    Array(GraphSchema("vertex", nodeType), GraphSchema("community", GraphLong))
  }

  /**
   * Runs unfolding passes until one does not raise modularity. vertexWithStateRdd starts as full
   * state rows and becomes a (original vertex, current community) mapping after later passes;
   * columns 0 and 1 hold these either way, which is all reNumberCommunity reads.
   */
  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    // Local copy so the closures below capture the value instead of the operator instance.
    val nodeType = this.nodeType

    // edgeRdd: src, dst, weight
    var edgeRdd = initializeGraph(rdd)
    // vertexWithStateRdd: vid, commId, commTot, commIn, selfLoop, degree, changed(boolean)
    var vertexWithStateRdd = initializeCommunity(edgeRdd)

    // Sum of all degrees; every edge is stored in both directions, so this is twice the total edge
    // weight (a-b weight 1 and b-c weight 2 give degrees 1, 3 and 2, sum 6).
    val graphWeight = calculateGraphWeight(vertexWithStateRdd)
    log.info("graph weight: " + graphWeight)

    var currentVertexWithStateRdd = vertexWithStateRdd
    var lastVertexWithStateRdd: GraphRDD = null
    // -1 marks "no pass yet" and is tested again below to spot the first compression.
    var lastModularity = -1d
    var currentModularity = -1d
    var moved = false
    do {
      lastModularity = currentModularity
      val oneIteration = runFastUnfolding(currentVertexWithStateRdd, edgeRdd, graphWeight)
      currentModularity = oneIteration._1
      lastVertexWithStateRdd = oneIteration._2
      moved = oneIteration._3

      // Compression only follows a pass that improved modularity; otherwise the loop ends and the
      // last mapping is kept.
      if (currentModularity > lastModularity) {
        val oneCompress = compressGraph(lastVertexWithStateRdd, edgeRdd)
        currentVertexWithStateRdd = oneCompress._1
        edgeRdd = oneCompress._2
        // The compressed edges feed the next pass and are read many times, so they are persisted.
        edgeRdd.persist(true)

        // On the first pass the pass's own rows already map each original vertex to its community;
        // later passes must chain the old mapping through the compressed vertex ids.
        vertexWithStateRdd = if (lastModularity == -1d) lastVertexWithStateRdd
        else {
          // map each original vertex to the compressed vertex of its community
          vertexWithStateRdd.makeKVGraphRdd(keyPos = Seq(1)).join(Seq
          (lastVertexWithStateRdd.makeKVGraphRdd(keyPos = Seq(0))), { case (key, values) =>
            // Old mapping rows keyed by their community, which equals the compressed vertex id,
            // are joined with that compressed vertex's new state; each original vertex gets
            // right(1), its new community.
            val left = values(0).asInstanceOf[Seq[Array[_]]]
            val right = values(1).head.asInstanceOf[Array[_]]
            val result = for (l <- left) yield {
              (key, Array[Any](l(0), right(1)))
            }
            result.iterator
          }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, nodeType)))
            .makeGraphRdd()
        }
      }

      log.info("last modularity: " + lastModularity + ", current modularity: " + currentModularity)
    } while (currentModularity > lastModularity)

    // Swaps the community ids for consecutive longs starting at 1.
    reNumberCommunity(vertexWithStateRdd)
  }

  /**
   * Builds the next-level graph: one vertex per community, with edges summed between communities.
   * Intra-community edges are dropped because their weight already sits in the community's inner
   * weight, which becomes the new vertex's self loop. This keeps the modularity terms unchanged
   * across compression.
   */
  private def compressGraph(oldNodeRdd: GraphRDD, oldEdgeRdd: GraphRDD): (GraphRDD, GraphRDD) = {
    val nodeType = this.nodeType
    // create new vertices whose id equal to communities
    val newNodeRdd = oldNodeRdd.makeKVGraphRdd(keyPos = Seq(1))
      .groupByKey(oldNodeRdd.partitions.length, () => new DistinctAggrBuffer)
      .mapKVPartitionsWithIndex({ case (index, part) =>
         // New vertex: id and community are the old community id, total and degree are the
         // community total, and inner weight and self loop are the community inner weight; the
         // changed flag starts false.
         part.map { case (key: GraphKey, values: Array[_]) =>
           (key, Array[Any](values(1), values(1), values(2), values(3), values(3), values(2), new BooleanWritable(false)))
         }},
        p => p)
      .makeGraphRdd()

    // Keyed by vertex id and used twice: once to map edge sources, once to map edge destinations.
    val oldNodeKVRdd = oldNodeRdd.makeKVGraphRdd(keyPos = Seq(0))
    // update edges' vertices to communities
    val newEdgeRdd = oldEdgeRdd.makeKVGraphRdd(keyPos = Seq(0))
      .join(Seq(oldNodeKVRdd), { case (key, values) =>
        // Replaces each edge's source with the source vertex's community, giving (comm(src), dst,
        // weight), which is then re-keyed by dst.
        val left = values(0).asInstanceOf[Seq[Array[_]]]
        val right = values(1).head.asInstanceOf[Array[_]]
        val result = for (l <- left) yield {
          (key, Array[Any](right(1), l(1), l(2)))
        }
        result.iterator
      }, p => p)
      .makeGraphRdd()
      .makeKVGraphRdd(keyPos = Seq(1))
      .join(Seq(oldNodeKVRdd), { case (key, values) =>
        val left = values(0).asInstanceOf[Seq[Array[_]]]
        val right = values(1).head.asInstanceOf[Array[_]]
        // Replaces the destination with its community and drops edges whose two ends share a
        // community.
        val result = for (l <- left if !l(0).equals(right(1))) yield {
          (key, Array[Any](l(0), right(1), l(2)))
        }
        // The remaining (comm(src), comm(dst)) pairs are grouped and their weights summed by
        // EdgeMergeAggrBuffer; both directions survive because the input held both.
        result.iterator
      }, p => p)
      .makeGraphRdd()
      // merge edges' weight
      .makeKVGraphRdd(keyPos = Seq(0, 1))
      .groupByKey(oldEdgeRdd.partitions.length, () => new EdgeMergeAggrBuffer)
      .makeGraphRdd()

    (newNodeRdd, newEdgeRdd)
  }

  /**
   * Joins a table keyed by its first column with a mapping keyed by its second column, and emits
   * (mapping column 0, table column 1) typed as (nodeType, long).
   */
  private def reMappingVertex(reNumberRdd1: GraphRDD, vertexMappingRdd1: GraphRDD): GraphRDD = {
    val reNumberRdd = reNumberRdd1.makeKVGraphRdd(Seq(0))
    val vertexMappingRdd = vertexMappingRdd1.makeKVGraphRdd(Seq(1))
    val nodeType = this.nodeType

    val result = reNumberRdd
      .join(Seq(vertexMappingRdd),
        {case (key, values) =>
          // Only the first row of each side is used for a key.
          val left = values(0).head.asInstanceOf[Array[_]]
          val right = values(1).head.asInstanceOf[Array[_]]
          Seq((key, Array[Any](right(0), left(1)))).iterator
        }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, GraphLong.inceptorType)))
    result.makeGraphRdd()
  }

  /**
    * run fastUnfolding algorithm, vertices won't change, only communityId
    *
    * @return last modularity, updated vertex rdd and whether any vertex moved
    */
  private def runFastUnfolding(vertexWithStateRdd: GraphRDD, edgeRdd: GraphRDD,
                               graphWeight: Double): (Double, GraphRDD, Boolean) = {
    // one iteration until modularity won't increase
    val initialModularity = calculateModularity(vertexWithStateRdd, graphWeight)
    // lastModularity starts at -1, so the loop is entered whenever the initial modularity exceeds
    // -0.999.
    log.info("------" + "initial modularity: " + initialModularity + "------")
    var lastModularity = -1d
    var currentModularity = initialModularity
    var currentVertexWithStateRdd = vertexWithStateRdd
    var moved = true
    var inner = false
    // Continues only while some vertex moved and the last step gained more than 0.001.
    while (moved && currentModularity > lastModularity + 0.001) {
      moved = false
      inner = false
      // calculate each vertex's modularity gain and get max for itself
      val tmpVertexRdd = broadcastCommunity(currentVertexWithStateRdd, edgeRdd, graphWeight)
      // broadcastCommunity's output is read by updateCommunity, checkCommunityMoved and possibly
      // unionConnectedNeighbour, so it is persisted.
      tmpVertexRdd.persist(clearDependency = true)

      // recompute community state of the vertices
      val newVertices = updateCommunity(tmpVertexRdd, edgeRdd)
      // Checked on the pre-update rows, because updateCommunity resets every changed flag to
      // false.
      moved = checkCommunityMoved(tmpVertexRdd)
      lastModularity = currentModularity
      currentModularity = calculateModularity(newVertices, graphWeight)
      log.info("lastModularity: " + lastModularity + ", currentModularity: " + currentModularity)
      // A positive modularity that rose by more than 0.001 accepts the simultaneous moves as they
      // are.
      if (currentModularity > 0 && currentModularity > lastModularity + 0.001) {
        currentVertexWithStateRdd = newVertices
        log.info("****** Use simple One ******")
      } else if (moved) {
        log.info("****** Use hard One ******")
        // Simultaneous moves can swap instead of merging: if a chooses b's community and b chooses
        // a's, neither gains. The hard path links each vertex to its chosen community and gives
        // every linked group its smallest id, so a and b both end in a.
        val subgraphRdd = unionConnectedNeighbour(tmpVertexRdd)
        val updatedVertexRdd = tmpVertexRdd.makeKVGraphRdd(keyPos = Seq(0))
          .join(Seq(subgraphRdd),
            {case (key, values) =>
              val left = values(0).head.asInstanceOf[Array[_]]
              val right = values(1).head.asInstanceOf[Array[_]]
              val oldCommId = left(1).asInstanceOf[WritableComparable[Any]]
              val newCommId = right(1).asInstanceOf[WritableComparable[Any]]
              // The flag from broadcastCommunity stays unless the merge gave a label different
              // from the chosen community.
              val changed = if (oldCommId.compareTo(newCommId) != 0) new BooleanWritable(true)
                else left(6)
              Seq((key, Array[Any](left(0), newCommId, left(2), left(3), left(4), left(5), changed))).iterator
            }, p => p)
          .makeGraphRdd()
        val newVertices2 = updateCommunity(updatedVertexRdd, edgeRdd)
        moved = checkCommunityMoved(updatedVertexRdd)
        log.info("inner moved: " + moved)
        currentModularity = calculateModularity(newVertices2, graphWeight)
        // Here the merged result needs only to beat lastModularity, with no 0.001 margin;
        // otherwise the previous rows stay and the loop condition fails.
        if (currentModularity > lastModularity)
          currentVertexWithStateRdd = newVertices2
        log.info("inner lastModularity: " + lastModularity + ", " +
          "inner currentModularity: " + currentModularity)
      }
    }

    (lastModularity, currentVertexWithStateRdd, moved)
  }

  // oldCommId -> consecutive newCommId
  private def reNumberCommunity(vertexWithStateRdd: GraphRDD): GraphRDD = {
    // The vertex rows may be full state rows or two-column mappings; only columns 0 and 1 are
    // read.
    val nodeType = this.nodeType
    // get distinct community
    val distinctCommRdd = vertexWithStateRdd.mapPartitionsWithIndex({
      (index, part) => part.map { row =>
        val value = row.asInstanceOf[Array[_]]
        Array[Any](value(1))
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType)))
      .makeKVGraphRdd(Seq(0))
      .groupByKey(vertexWithStateRdd.partitions.length, () => new DistinctAggrBuffer)
      .makeGraphRdd()

    // id offset of each partition's first element
    val elemSizeInPartition: Array[Long] = if (distinctCommRdd.partitions.length == 0) {
      Array[Long]()
    } else if (distinctCommRdd.partitions.length == 1) {
      Array(1L)
    } else {
      // Counts the rows in each partition so ids can be offset without a global sort.
      val t = distinctCommRdd.rdd.mapPartitions(part => {
        Seq(part.size.toLong).iterator
      }).collect()
      // Offsets are prefix sums starting at 1, without the last partition's count: sizes [3, 2, 4]
      // give [1, 4, 6], so the partitions number 1-3, 4-5 and 6-9. Consecutive ids require the
      // counting pass and the numbering pass below to see the same rows in each partition.
      t.slice(0, t.length - 1).scanLeft(1L)(_ + _)
    }
    // old commId -> new commId
    val mappingRdd = distinctCommRdd.mapPartitionsWithIndex({ (index, part) =>
      // The id is the row position inside its partition plus that partition's offset.
      part.zipWithIndex.map { case (x: Array[_], i) =>
        Array[Any](x(0), new LongWritable(i + elemSizeInPartition(index)))
      }},
      p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, GraphLong.inceptorType)))

    // oldCommId, vertexId
    val commIdKeyRdd = vertexWithStateRdd.mapPartitionsWithIndex({ (index, part) =>
      // Rows become (old community, vertex) so they can be joined with the mapping on the
      // community.
      part.map { row =>
        val value = row.asInstanceOf[Array[_]]
        Array[Any](value(1), value(0))
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(nodeType, nodeType)))

    // vertexId, newCommId
    commIdKeyRdd.makeKVGraphRdd(keyPos = Seq(0))
      .join(Seq(mappingRdd.makeKVGraphRdd(keyPos = Seq(0))),
        {case (key, values) =>
          // Each vertex in the community receives the single new id, emitted as (vertex, new id).
          val left = values(0).asInstanceOf[Seq[Array[_]]]
          val right = values(1).head.asInstanceOf[Array[_]](1)
          val result = for (l <- left) yield {
            (key, Array[Any](l(1), right))
          }
          result.iterator
        }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, GraphLong.inceptorType)))
      .makeGraphRdd()
  }

  /**
   * True when at least one row has its changed flag set; the mapped column is never used, and an
   * RDD with no partitions counts as no move.
   */
  private def checkCommunityMoved(tmpVertexRdd: GraphRDD): Boolean = {
    val movedRdd = tmpVertexRdd.rdd
      .filter(x => x.asInstanceOf[Array[_]](6).asInstanceOf[BooleanWritable].get)
      .map(_.asInstanceOf[Array[_]](2).asInstanceOf[DoubleWritable].get)
    if (movedRdd.partitions.length != 0) movedRdd.take(1).length != 0 else false
  }

  /**
   * Connected components over the links between vertices and their chosen communities, by
   * smallest-label propagation. The result is keyed by vertex id, with rows (vertex, label,
   * changed).
   */
  private def unionConnectedNeighbour(tmpVertexRdd1: GraphRDD): KVGraphRDD = {
    val tmpVertexRdd = tmpVertexRdd1.makeKVGraphRdd(keyPos = Seq(0))
    val nodeType = this.nodeType
    // Each vertex starts with its chosen community as its label.
    val initialLabelRdd = tmpVertexRdd.mapKVPartitionsWithIndex({ (index, part) =>
      part.map { case (key: GraphKey, os: Array[Any]) =>
        (key, Array[Any](os(0), os(1), os(6)))
      }
    }, pds => {
      GraphOperatorUtilities.createStandardStructOIFromInceptorType(
        Seq(nodeType, nodeType, GraphBoolean.inceptorType))
    })

    // Each chosen link is stored in both directions as (from, to, label of to); at the start the
    // third column is just the far end's id.
    var linkRdd = tmpVertexRdd.mapKVPartitionsWithIndex({ (index, part) =>
      part.flatMap { case (key: GraphKey, os: Array[Any]) =>
        Seq((key, Array[Any](os(0), os(1), os(1))), (key, Array[Any](os(1), os(0), os(0))))
      }
    }, pds => {
      GraphOperatorUtilities.createStandardStructOIFromInceptorType(
        Seq(nodeType, nodeType, nodeType))
    }).makeGraphRdd()
      .makeKVGraphRdd(keyPos = Seq(0))

    var unchanged = 0
    // minRoundsLeft forces at least two rounds. The first round reads neighbour labels taken from the chosen
    // community ids before any propagation, so its change flags alone cannot end the loop.
    var minRoundsLeft = 2
    var round = 1
    // Every checkPointFrequency rounds both RDDs are persisted with clearDependency, so the
    // lineage does not keep growing across rounds.
    val checkPointFrequency = linkRdd.getCheckPointFrequency
    var rddCur = initialLabelRdd
    do {
      // New label = smallest of the own label and every neighbour label in column 2. Trace: a
      // chose b, b chose a. Round 1 gives a=b and b=a, unchanged. After the labels are refreshed,
      // round 2 gives a=min(b,a)=a and b=min(a,b)=a.
      rddCur = rddCur.join(Seq(linkRdd),
        {case (key, values) =>
          val left = values(0)(0).asInstanceOf[Array[_]]
          val right = values(1).asInstanceOf[Seq[Array[_]]]
          val leftSmallest = left(1).asInstanceOf[WritableComparable[Any]]
          var smallest = leftSmallest

          // take the smallest id among the neighbours
          right.foreach { r =>
            val t = r(2).asInstanceOf[WritableComparable[Any]]
            if (t.compareTo(smallest) < 0) smallest = t
          }
          // The changed flag records only this round's change, so the loop stops once a whole
          // round leaves every label as it was.
          val changed = smallest.compareTo(leftSmallest) != 0
          Seq((key, Array[Any](left(0), smallest, new BooleanWritable(changed)))).iterator
        }, p => p)
      if (round % checkPointFrequency == 0) {
        linkRdd.persist(clearDependency = true)
        rddCur.persist(clearDependency = true)
      } else {
        linkRdd.persist()
        rddCur.persist()
      }
      round += 1
      // update change
      linkRdd = linkRdd.makeGraphRdd()
        .makeKVGraphRdd(keyPos = Seq(1))
        .join(Seq(rddCur),
          {case (key, values) =>
            // Links are re-keyed by their far end and take that vertex's new label, ready for the
            // next round.
            val left = values(0).asInstanceOf[Seq[Array[_]]]
            val right = values(1).head.asInstanceOf[Array[_]]
            val smallest = right(1)
            val result = for (l <- left) yield {
              (key, Array[Any](l(0), l(1), smallest))
            }
            result.iterator
          }, p => p)
        .makeGraphRdd()
        .makeKVGraphRdd(keyPos = Seq(0))

      // get changed vertices
      val filteredRdd = rddCur.rdd.filter {case (key: GraphKey, value: Array[_]) =>
        value(2).asInstanceOf[BooleanWritable].get
      }.mapPartitionsWithIndex({ (index, part) =>
        part.map { case (key: GraphKey, value: Array[_]) =>
          value(2).asInstanceOf[BooleanWritable].get
        }
      })
      // 0 means some label changed this round; an RDD with no partitions counts as unchanged.
      unchanged = if (filteredRdd.partitions.length != 0 && filteredRdd.take(1).length != 0) 0 else 1
      minRoundsLeft -= 1
    } while(unchanged == 0 || minRoundsLeft > 0)
    // Groups the final labels per vertex key through DistinctAggrBuffer.
    rddCur.groupByKey(rddCur.partitions.length,
      () => new DistinctAggrBuffer)
  }

  /**
   * Recomputes the community totals and inner weights after vertices take their chosen community.
   * Output rows are (vertex, community, total, inner, self loop, degree, false); inner counts each
   * intra-community edge once per stored direction, which matches the graph weight being twice the
   * edge total.
   */
  private def updateCommunity(tmpVertexRdd1: GraphRDD, edgeRdd: GraphRDD): GraphRDD = {
    val tmpVertexRdd = tmpVertexRdd1.makeKVGraphRdd(keyPos = Seq(0))
    val nodeType = this.nodeType
    // nodeid, newCommId
    val commVertexMapping = tmpVertexRdd.mapKVPartitionsWithIndex({ (index, part) =>
      // (vertex, chosen community) lookup used to map both ends of each edge.
      part.map {case (key: GraphKey, row: Array[Any]) => (key, Array[Any](row(0), row(1)))}
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq
    (nodeType, nodeType))).makeGraphRdd()
      .makeKVGraphRdd(keyPos = Seq(0))

    /*
     * commId, inner
     * replace the source vertex of each edge by its community
     */
    val commEdgeInners = edgeRdd.makeKVGraphRdd(keyPos = Seq(0))
      .join(Seq(commVertexMapping),
        {case (key, values) =>
          // Edge source replaced by its community, then keyed by the destination vertex.
          val left = values(0).asInstanceOf[Seq[Array[_]]]
          val right = values(1).head.asInstanceOf[Array[_]]
          left.iterator.map(l =>
            (key, Array[Any](right(1), l(1), l(2)))
          )
        }, p => p)
      .makeGraphRdd()
      // keep edges whose vertices belong to the same community
      .makeKVGraphRdd(keyPos = Seq(1))
      .join(Seq(commVertexMapping),
        {case (key, values) =>
          val left = values(0).asInstanceOf[Seq[Array[_]]]
          val right = values(1).head.asInstanceOf[Array[_]]
          left.iterator.map{
            l => (l,
              l(0).asInstanceOf[WritableComparable[Any]],
              right(1).asInstanceOf[WritableComparable[Any]])
          }.withFilter{case (l, srcCommId, destCommId) =>
            // Keeps an edge only when the destination's community equals the source's, emitting
            // (community, weight) for summing per community.
            srcCommId.compareTo(destCommId) == 0
          }.map {case (l, srcCommId, destCommId) =>
            (key, Array[Any](l(0), l(2)))
          }
        }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, GraphDouble.inceptorType)))
      .makeGraphRdd()
      // merge community's inner weight
      .makeKVGraphRdd(keyPos = Seq(0))
      .groupByKey(commVertexMapping.partitions.length, () => new DegreeAggrBuffer)

    /*
     * commId, inner
     * vertices' self loops plus the edges inside the community
     */
    val commInners = tmpVertexRdd.mapKVPartitionsWithIndex({ (index, part) =>
      // Self loops carry the inner weight of vertices that are themselves compressed communities,
      // so they are summed per community too.
      part.map { case (key: GraphKey, row: Array[Any]) =>
        (key, Array[Any](row(1), row(4)))
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq
    (nodeType, GraphDouble.inceptorType))).makeGraphRdd()
      .makeKVGraphRdd(keyPos = Seq(0))
      .groupByKey(tmpVertexRdd.partitions.length, () => new DegreeAggrBuffer)
      .join(Seq(commEdgeInners),
        {case (key, values) =>
          val left = values(0).head.asInstanceOf[Array[_]]
          val right = values(1).asInstanceOf[Seq[Array[_]]]
          // A community with no internal edge rows keeps just its summed self loops.
          val totalInner = if (right.length == 0) left(1) else {
            new DoubleWritable(left(1).asInstanceOf[DoubleWritable].get +
              right.head(1).asInstanceOf[DoubleWritable].get)
          }
          Seq((key, Array[Any](left(0), totalInner))).iterator
        }, p => p)

    /*
     * commId, tot
     */
    val commTots = tmpVertexRdd.mapKVPartitionsWithIndex({ (index, part) =>
      // Community total = sum of its members' degrees.
      part.map { case (key: GraphKey, row: Array[Any]) =>
        (key, Array[Any](row(1), row(5)))
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(nodeType, GraphDouble.inceptorType))).makeGraphRdd()
      .makeKVGraphRdd(keyPos = Seq(0))
      .groupByKey(tmpVertexRdd.partitions.length, () => new DegreeAggrBuffer)

    // Rows are re-keyed by community, so the total and the inner weight can be appended by the two
    // joins below.
    val newVertices = tmpVertexRdd.mapKVPartitionsWithIndex({ (index, part) =>
      part.map { case (key: GraphKey, values: Array[Any]) =>
        (key, Array[Any](values(1), values(0), values(5), values(4)))
      }
    },
      p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, nodeType,
        GraphDouble.inceptorType,
        GraphDouble.inceptorType))).makeGraphRdd()
      .makeKVGraphRdd(keyPos = Seq(0))
    //(commId, vertexId, degree, selfLoop)
      .join(Seq(commTots), {case (key, values) =>
          val vertexInfo = values(0).asInstanceOf[Seq[Array[_]]]
          val totInfo = values(1)(0).asInstanceOf[Array[_]]
          val result = for (vertex <- vertexInfo) yield {
            (key, vertex :+ totInfo(1))
          }
          result.iterator
        }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, nodeType,
        GraphDouble.inceptorType, GraphDouble.inceptorType,
        GraphDouble.inceptorType)))
    //(commId, vertexId, degree, selfLoop, tot)
      .join(Seq(commInners), {case (key, values) =>
          val left = values(0).asInstanceOf[Seq[Array[_]]]
          val right = values(1).head.asInstanceOf[Array[_]]
          left.map {l =>
            (key, l :+ right(1))
          }.iterator
        }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, nodeType,
        GraphDouble.inceptorType, GraphDouble.inceptorType,
        GraphDouble.inceptorType, GraphDouble.inceptorType)))
      //(commId, vertexId, degree, selfLoop, tot, inner)
      .mapKVPartitionsWithIndex({ (index, part) =>
        // Reorders to the standard state layout and clears the changed flag.
        part.map { case (key: GraphKey, os: Array[_]) =>
          (key, Array[Any](os(1), os(0), os(4), os(5), os(3), os(2), new BooleanWritable(false)))
        }
      },
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, nodeType,
            GraphDouble.inceptorType, GraphDouble.inceptorType, GraphDouble.inceptorType,
            GraphDouble.inceptorType, GraphBoolean.inceptorType)))
    //(vertexId, commId, tot, inner, selfLoop, degree, changed)
    newVertices.makeGraphRdd()
  }

  /**
   * Chooses, for every vertex, the neighbouring community with the largest positive modularity
   * gain. It does not update totals; the flag in column 6 marks vertices whose choice differs from
   * their current community.
   */
  private def broadcastCommunity(vertexWithStateRdd: GraphRDD,
                                 edgeRdd: GraphRDD,
                                 graphWeight: Double): GraphRDD = {
    val vertexWithStateKVRdd = vertexWithStateRdd.makeKVGraphRdd(keyPos = Seq(0))
    val nodeType = this.nodeType
    // send each vertex's commId and sigmaTot to its neighbours along the edges
    val aggNeighbourCommRdd = edgeRdd.makeKVGraphRdd(keyPos = Seq(1))
      .join(Seq(vertexWithStateKVRdd),
        {case (key, values) =>
          // Rows are keyed by edge destination, so each edge carries the destination's community
          // and total back to the source; grouping by (src, community) then sums the edge weight
          // from src into each neighbouring community.
          val left = values(0).asInstanceOf[Seq[Array[_]]]
          val right = values(1).head.asInstanceOf[Array[_]]
          val commId = right(1)
          val commTot = right(2)
          // (srcId, commId, sigmaTot, edge_weight)
          val newEdges = for (l <- left) yield
            (key, Array[Any](l(0), commId, commTot, l(2)))
          newEdges.iterator
        }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
        Seq(nodeType, nodeType, GraphDouble.inceptorType, GraphDouble.inceptorType)))
      .makeGraphRdd()
      //((src, commId), (srcId, commId, sigmaTot, edge_weight))
      .makeKVGraphRdd(keyPos = Seq(0, 1))
      .groupByKey(edgeRdd.partitions.length, () => new CommunityAggrBuffer)
      .makeGraphRdd()
      .makeKVGraphRdd(keyPos = Seq(0))

    // (vertexId, bestCommId, commTot, commIn, selfLoop, degree, changed)
    val tmpVertexRdd = vertexWithStateKVRdd.join(Seq(aggNeighbourCommRdd),
      {case (key, values) =>
        val vertexState = values(0).head.asInstanceOf[Array[_]]
        val neighbourStates = values(1).asInstanceOf[Seq[Array[_]]]
        val vertexId = vertexState(0)
        // Degree from column 5; the totals come from the neighbour rows.
        val vertexDegree = vertexState(5).asInstanceOf[DoubleWritable].get
        val oldCommId = vertexState(1).asInstanceOf[WritableComparable[Any]]
        var bestCommId: WritableComparable[Any] = oldCommId
        var maxDeltaModularity: Double = 0
        // bestCommId = max((Q, commId))
        for (neighbourState <- neighbourStates) {
          val neighCommId = neighbourState(1).asInstanceOf[WritableComparable[Any]]
          val neighCommTot = neighbourState(2).asInstanceOf[DoubleWritable].get
          val edgeWeight = neighbourState(3).asInstanceOf[DoubleWritable].get
          // For the vertex's own community its degree is taken out of the total, as if the vertex
          // had left it first.
          val tot = if (oldCommId.compareTo(neighCommId) == 0) {
            neighCommTot - vertexDegree
          } else {
            neighCommTot
          }
          // Gain = weight into the community minus total × degree / graphWeight. Example: weight
          // 2, total 4, degree 3, graphWeight 10 gives 2 − 1.2 = 0.8.
          val deltaModularity = edgeWeight - tot * vertexDegree / graphWeight
          // Strict comparison from a baseline of 0: a vertex with no positive gain keeps its
          // community, and on a tie the first community seen wins.
          if (deltaModularity > maxDeltaModularity) {
            bestCommId = neighCommId
            maxDeltaModularity = deltaModularity
          }
        }
        val changed = bestCommId.compareTo(oldCommId) != 0
        Seq((key, Array[Any](
          vertexId,
          bestCommId,
          vertexState(2),
          vertexState(3),
          vertexState(4),
          vertexState(5),
          new BooleanWritable(changed)))).iterator
      }, p => p
    )
    tmpVertexRdd.makeGraphRdd()
  }

  /**
   * Q = Σ over communities of inner/graphWeight − (total/graphWeight)². Two vertices joined by
   * weight 1 give 2/2 − 1² = 0 when together, and −0.25 − 0.25 = −0.5 when apart.
   */
  private def calculateModularity(vertexWithStateRDD: GraphRDD, graphWeight: Double): Double = {
    val nodeType = this.nodeType
    // one modularity term per community, then sum them up
    vertexWithStateRDD.mapPartitionsWithIndex({ (index, part) =>
      part.map { row =>
        val values = row.asInstanceOf[Array[_]]
        val commId = values(1)
        val commTot = values(2).asInstanceOf[DoubleWritable].get
        val commIn = values(3).asInstanceOf[DoubleWritable].get
        // Each row carries its community's values, so the rows are grouped by community through
        // DistinctAggrBuffer before the terms are summed.
        val modularity = commIn / graphWeight - math.pow(commTot / graphWeight, 2)
        Array[Any](commId, new DoubleWritable(modularity))
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(nodeType, GraphDouble.inceptorType)))
      .makeKVGraphRdd(keyPos = Seq(0))
      .groupByKey(vertexWithStateRDD.partitions.length, () => new DistinctAggrBuffer)
      .makeGraphRdd()
      .makeKVGraphRdd(Seq())
      .groupByKey(1, () => new DegreeAggrBuffer)
      .makeGraphRdd()
      .mapPartitionsWithIndex({ (index, part) =>
        // The single group, built from an empty key, holds the global sum; first() reads it.
        part.map { row =>
          row.asInstanceOf[Array[_]](1).asInstanceOf[DoubleWritable].get
        }
      }, p => p)
      .rdd.first().asInstanceOf[Double]
  }

  /**
   * Despite the parameter name, this receives vertex state rows and sums their degree column into
   * one value.
   */
  private def calculateGraphWeight(edgeRdd: GraphRDD): Double = {
    edgeRdd.mapPartitionsWithIndex({ (index, part) =>
      part.map { row =>
        // Every row shares the empty key, so grouping with one reducer produces a single summed
        // row; the first column is only filler.
        Array[Any](null, row.asInstanceOf[Array[_]](5))
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(GraphByte.inceptorType, GraphDouble.inceptorType)))
      .makeKVGraphRdd(Seq())
      .groupByKey(1, () => new DegreeAggrBuffer)
      .makeGraphRdd()
      .mapPartitionsWithIndex({ (index, part) =>
        part.map { row =>
          row.asInstanceOf[Array[_]](1).asInstanceOf[DoubleWritable].get
        }
      }, p => p)
      .rdd.first().asInstanceOf[Double]
  }

  /**
   * Degree = sum of outgoing weights per vertex, which covers all incident weight because every
   * edge is stored in both directions. Each vertex starts alone: its community id is its own id,
   * total = degree, and inner and self loop are 0.
   */
  private def initializeCommunity(edgeRdd: GraphRDD): GraphRDD = {
    val nodeType = this.nodeType
    // the comm tot we need is the sum of Sigma_in and Sigma_tot, which equals the weight of the edges
    // incident to the vertex
    // vertexId,new DoubleWritable(weight)
    val vertexWithStateRdd = edgeRdd.makeKVGraphRdd(keyPos = Seq(0))
      .mapKVPartitionsWithIndex({ (index, part) =>
        part.map { case (key: GraphKey, row: Array[_]) =>
          (key, Array[Any](row(0), row(2).asInstanceOf[DoubleWritable]))
        }
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
        Seq(nodeType, GraphDouble.inceptorType)))
      .groupByKey(edgeRdd.partitions.length, () => new DegreeAggrBuffer)
    // vertexId,(vertexId, commId, commTot, commIn, selfLoop, degree, changed)
      .mapKVPartitionsWithIndex({ (index, part) =>
        // A vertex appears here only if it is the source of some edge; after symmetrization that
        // includes every endpoint.
        part.map { case (key: GraphKey, row: Array[_]) =>
          (key, Array[Any](row(0), row(0), row(1),
            new DoubleWritable(0d), new DoubleWritable(0d), row(1), new BooleanWritable(false)))
        }
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
        Seq(nodeType, nodeType,
          GraphDouble.inceptorType, GraphDouble.inceptorType, GraphDouble.inceptorType,
          GraphDouble.inceptorType, GraphBoolean.inceptorType)))
    vertexWithStateRdd.makeGraphRdd()
  }

  /**
   * Drops rows with a null src or dst, sums the weights of repeated (src, dst) pairs, adds the
   * reverse of every edge, and groups the result by (src, dst) through DistinctAggrBuffer.
   */
  private def initializeGraph(rdd: GraphRDD): GraphRDD = {
    val rowOI = rdd.rowOI
    val nodeType = this.nodeType
    val nonNullEdgeRdd = rdd.filter(row => GraphRDD.isNotNull(row, rowOI, Seq(0, 1)))
    val mergeEdgeRdd = nonNullEdgeRdd.makeKVGraphRdd(keyPos = Seq(0, 1))
      .mapKVPartitionsWithIndex({ (index, part) =>
        part.map { case (key: GraphKey, row) =>
          val fields = rowOI.getAllStructFieldRefs
          val srcField = fields.get(0)
          val src = rowOI.getStructFieldData(row, srcField)
          val dstField = fields.get(1)
          val dest = rowOI.getStructFieldData(row, dstField)
          val weightField = fields.get(2)
          val weightItem = rowOI.getStructFieldData(row, weightField)
          // Any integer or floating writable becomes a double; a null or non-numeric weight
          // reaches the default case and fails the query.
          val weight: Double = weightItem match {
            case w: ByteWritable => w.get.toDouble
            case w: ShortWritable => w.get.toDouble
            case w: IntWritable => w.get.toDouble
            case w: LongWritable => w.get.toDouble
            case w: FloatWritable => w.get.toDouble
            case w: DoubleWritable => w.get
            case _ =>
              throw new UDFArgumentException(ErrorMsg.ERROR_11300,
                "weight is only allowed to be of numeric type.")
          }
          (key, Array[AnyRef](src, dest, new DoubleWritable(weight)))
        }
      },
        pds => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, nodeType, GraphDouble.inceptorType)))
      .groupByKey(nonNullEdgeRdd.getReducerSize(nonNullEdgeRdd.partitions.length * 5),
        () => new EdgeMergeAggrBuffer)

    // we treat the graph as undirected here, so reverse edges are added
    val edgesRdd = mergeEdgeRdd.mapPartitionsWithIndex({ (index, part) =>
      // Each merged edge is emitted in both directions with the same weight.
      part.flatMap { case (key: GraphKey, os: Array[Any]) =>
        Seq(
          Array[Any](os(0), os(1), os(2)),
          Array[Any](os(1), os(0), os(2))
        )
      }
    }, p => p)
    // Groups by (src, dst), because an input that holds both a->b and b->a yields each direction
    // twice after the reversal.
    val distinctEdgeRdd = edgesRdd.makeKVGraphRdd(Seq(0, 1))
      .groupByKey(edgesRdd.partitions.length, () => new DistinctAggrBuffer)
      .makeGraphRdd()

    distinctEdgeRdd
  }

}

/**
 * Aggregation buffers shared by the operator's groupByKey calls, plus its logger.
 */
object GraphFastUnfoldingOperator {

  /**
   * Sums column 2 over a group and keeps the src and dst of the last row merged; all rows in a
   * group share them because it is keyed on (src, dst).
   */
  class EdgeMergeAggrBuffer extends GraphAggrBuffer {
    var src: Any = _
    var dst: Any = _
    var weight: Double = 0d

    override def merge(o: Any): Unit = {
      val row = o.asInstanceOf[Array[_]]
      src = row(0)
      dst = row(1)
      weight += row(2).asInstanceOf[DoubleWritable].get
    }

    override def finishedAndGetResult(): Any =
      Array[Any](src, dst, new DoubleWritable(weight))
  }

  /**
   * Sums the double in column 1 and keeps the last column 0. An empty group would give (null,
   * 0.0).
   */
  class DegreeAggrBuffer extends GraphAggrBuffer {
    var src: Any = _
    var weight: Double = 0

    override def merge(o: Any): Unit = {
      val row = o.asInstanceOf[Array[_]]
      src = row(0)
      weight += row(1).asInstanceOf[DoubleWritable].get
    }

    override def finishedAndGetResult(): Any =
      Array[Any](src, new DoubleWritable(weight))
  }

  /**
   * Sums the edge weight in column 3 for one (source vertex, neighbour community) group and keeps
   * the last commTot seen; every member of a community carries the same total, so any row's value
   * serves.
   */
  class CommunityAggrBuffer extends GraphAggrBuffer {
    var src: Any = _
    var commId: Any = _
    var commTot: Any = _
    var edgeWeight: Double = 0

    override def merge(o: Any): Unit = {
      val row = o.asInstanceOf[Array[_]]
      src = row(0)
      commId = row(1)
      commTot = row(2)
      edgeWeight += row(3).asInstanceOf[DoubleWritable].get
    }

    override def finishedAndGetResult(): Any =
      Array[Any](src, commId, commTot, new DoubleWritable(edgeWeight))
  }

  /**
   * Logs the modularity progress of both loops.
   */
  val log = LogFactory.getLog(this.getClass.getName)
}
