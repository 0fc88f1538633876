/*
 * Computes weighted shortest-path distances, and optionally the paths, from each vertex to every
 * vertex it reaches within a bounded number of hops, as a Hive-style graph function over
 * GraphRDDs. operatorSchema must run first: it reads and checks the constant arguments into the
 * operator's fields and picks the output columns. operatorExecute then copies those fields into
 * locals and runs the job. Each vertex carries a serialized map from reachable target to (step,
 * distance[, paths]); each round pushes the entries found in the previous round backwards along
 * edges, the aggregation buffers keep the cheapest candidate per target, and a join folds them
 * into the vertex maps.
 */
package io.zennenex.graph.algorithms

import java.io._

import io.zennenex.graph.{KVGraphRDD, _}
import io.zennenex.graph.shuffle.GraphKey
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.io.{DoubleWritable, ShortWritable}
import org.apache.hadoop.hive.serde2.objectinspector.{PrimitiveObjectInspector, StandardStructObjectInspector}
import org.apache.hadoop.io._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * Calculates the shortest path distance from every node to every other node. <br/>
  * '''half''': make edges to be undirected if choosing true. <br/>
  * '''printType''': can be one of 'distance', 'path' or 'both'. <br/>
  * '''printMultiPaths''': available when choosing path wanted, is represented as a boolean value. <br/>
  * '''step''': the max steps you want to iterate for one pair of vertices. <br/>
  * '''threshold''': the max tolerable neighbour number of single vertex. <br/>
  * '''pathNumber''': the number of paths you want to print out. <br/>
  * '''dataClean''': whether to do the data clean process, that is, filter out the null tuples and merge the duplicated
  *                  edges. <br/>
  */
@Description(name = "graph_allpair_shortestpath",
  value = "_FUNC_(src, dst, weight, <half(Boolean) = false>, <printType(String) = 'distance' | 'path' | 'both'>, " +
    "<printMultiplePaths(Boolean) = false>, <step(Int) = 6>, <threshold(Int) = 50000>, <pathNumber(Int) = 5>, " +
    "<dataClean(Boolean) = false>)\n" +
    "return column names: (src, dst, distance) | (src, dst, path) | (src, dst, distance, path)\n" +
    "The type of dst column is string.")
class GraphAllPairShortestPathOperator extends GraphOperator {

  import GraphAllPairShortestPathOperator._
  import GraphCommonUtils._
  import GraphOperatorUtilities._
  import PrimitiveObjectInspector.PrimitiveCategory

  @transient var half: Boolean = _
  @transient var printType: String = _
  @transient var printMultiPaths: Boolean = _
  @transient var nodeType: PrimitiveCategory = _
  @transient var dataClean: Boolean = _
  @transient var step: Int = _
  @transient var pathNumber: Int = _
  @transient var threshold: Int = _

  /**
   * Arguments 0 to 2 are the src, dst and weight columns; positions 3 to 9 are optional constants
   * with the shown defaults. A call with 3 arguments gets half=false, printType 'distance', step
   * 6, threshold 50000 and pathNumber 5. pathNumber is not range-checked here;
   * DistancePathAggrBuffer treats -1 as unlimited.
   */
  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    if (inputOIs.length < 3 || inputOIs.length > 10) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, "graph_allpair_shortestpath")
    }
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Type for vertices must be equal.")
    }
    // The src output column keeps this input vertex type, while dst is always a string because
    // targets are stored as string keys in the serialized maps.
    nodeType = inputOIs(0).getPrimitiveCategory
    half = getTypedConstant(GraphBoolean, inputOIs, 3, defaultValue = false)
    printType = getTypedConstant(GraphString, inputOIs, 4, "distance")
    if (printType != "distance" && printType != "path" && printType != "both") {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Illegal print type.")
    }
    printMultiPaths = getTypedConstant(GraphBoolean, inputOIs, 5, defaultValue = false)
    step = getTypedConstant(GraphInt, inputOIs, 6, 6)
    threshold = getTypedConstant(GraphInt, inputOIs, 7, 50000)
    pathNumber = getTypedConstant(GraphInt, inputOIs, 8, 5)
    dataClean = getTypedConstant(GraphBoolean, inputOIs, 9, defaultValue = false)
    if (step < 1) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Illegal parameter, step must be positive integer.")
    }
    if (threshold < 1) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Illegal parameter, threshold must be positive integer.")
    }
    // Every printType value that gets past the check above has a case here, so the match cannot
    // fall through.
    printType match {
      case "distance" =>
        Array(GraphSchema("src", nodeType), GraphSchema("dst", GraphString), GraphSchema("distance", GraphDouble))
      case "path" =>
        Array(GraphSchema("src", nodeType), GraphSchema("dst", GraphString), GraphSchema("path", GraphString))
      case "both" =>
        Array(GraphSchema("src", nodeType), GraphSchema("dst", GraphString), GraphSchema("distance", GraphDouble),
          GraphSchema("path", GraphString))
    }
  }

  /**
   * Builds the edge and vertex RDDs, runs step rounds of frontier propagation, then flattens each
   * vertex map into result rows. For edges a->b weighing 2 and b->c weighing 3, round 1 gives
   * a{b:2} and b{c:3}. Round 2 pushes b's new entry c back to a, giving a{c:5}. The rows are
   * (a,b,2), (a,c,5) and (b,c,3).
   */
  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    val rowOI = rdd.rowOI
    // delete rows with null src, dst or weight
    val filterSeq = Seq(0, 1, 2)
    // These local copies let the closures below capture plain values instead of the operator
    // instance, whose @transient fields would not be serialized.
    val nodeType = this.nodeType
    val printType = this.printType
    val threshold = this.threshold
    val pathNumber = this.pathNumber
    // Row layout of every vertex record: the vertex value in its own type, followed by its
    // serialized target map as binary.
    val nodeOI: OISerializableWrapper[StandardStructObjectInspector] =
      OISerializableWrapper(createStandardStructOIFromInceptorType(Seq(nodeType, PrimitiveCategory.BINARY)))
    val nonNullEdgeRdd =
      if (dataClean) {
        rdd.filter(row => GraphRDD.isNotNull(row, rowOI, filterSeq))
      } else {
        rdd
      }
    // each edge becomes (dst, src, weight)
    val beforeMergeEdgeRdd = nonNullEdgeRdd.makeKVGraphRdd(Seq(0, 1)).mapKVPartitionsWithIndex({ (index, part) =>
      part.map { case (key: GraphKey, row) =>
        val fields = rowOI.getAllStructFieldRefs
        val srcNode = rowOI.getStructFieldData(row, fields.get(0))
        val dstNode = rowOI.getStructFieldData(row, fields.get(1))
        val weightItem = rowOI.getStructFieldData(row, fields.get(2))
        // Weights become doubles so one row type serves every numeric weight column; any weight
        // type other than these six Writables stops the job with an exception.
        val weight = weightItem match {
          case b: ByteWritable => b.get.toDouble
          case s: ShortWritable => s.get.toDouble
          case i: IntWritable => i.get.toDouble
          case l: LongWritable => l.get.toDouble
          case f: FloatWritable => f.get.toDouble
          case d: DoubleWritable => d.get
          case _ => throw new UDFArgumentException(ErrorMsg.ERROR_11300,
            "Vertex is only allowed to be of primitive type.")
        }
        (key, Array[AnyRef](dstNode, srcNode, new DoubleWritable(weight)))
      }
    }, _ => createStandardStructOIFromInceptorType(Seq(nodeType, nodeType, GraphDouble.inceptorType)))
    // merge the duplicated edges
    val mergeEdgeRdd =
      // With dataClean, each (src, dst) key is reduced to one row by DoubleEdgeMergeAggrBuffer.
      // Without it, duplicate edges remain, and the later minimum-distance aggregation still keeps
      // only the cheapest candidate they produce.
      if (dataClean) {
        beforeMergeEdgeRdd
          .groupByKey(nonNullEdgeRdd.getReducerSize(nonNullEdgeRdd.partitions.length),
            () => new DoubleEdgeMergeAggrBuffer())
          .makeGraphRdd()
      } else {
        beforeMergeEdgeRdd.makeGraphRdd()
      }

    // this rdd record all nodes, format: [node: item]
    val originalVertexRdd = mergeEdgeRdd.mapPartitionsWithIndex({ (index, part) =>
      part.flatMap { case os: Array[AnyRef] =>
        Seq(Array[Any](os(0)), Array[Any](os(1)))
      }
    }, _ => createStandardStructOIFromInceptorType(Seq(nodeType)))
      .makeKVGraphRdd(Seq(0))
      .groupByKey(mergeEdgeRdd.partitions.length, () => new DistinctAggrBuffer())

    // Seeds each vertex with a map holding only itself at step 0 and distance 0.0, with path
    // List(self) when paths are wanted. This self entry forms the first frontier and is filtered
    // out of the final rows.
    var vertexRdd: KVGraphRDD = originalVertexRdd.mapKVPartitionsWithIndex({ (_, part) =>
      part.map { case (key: GraphKey, os: Array[AnyRef]) =>
        val nodeStr = os(0).asInstanceOf[Writable].toString
        // this map records all visited nodes and corresponding distance, format [Node: (step, totalDistance)]
        // For path wanted, it has one more field to record the path info. (step, totalDistance, path)
        val bs =
          if (printType == "distance") {
            serializeDistance(mutable.HashMap(nodeStr -> (0, 0.0)))
          } else {
            serializeBoth(mutable.HashMap(nodeStr -> (0, 0.0, List(nodeStr))))
          }
        (key, Array[Any](os(0), new BytesWritable(bs)))
      }
    }, _ => nodeOI)

    // Edge rows are (dst, src, weight) keyed by column 0. With half, the reversed copy (src, dst,
    // weight) is added so that distances propagate in both directions.
    val edgeRdd: KVGraphRDD =
    // if undirected, each row generate itself and a reverse-directed edge
      if (half) {
        mergeEdgeRdd.mapPartitionsWithIndex({ (_, part) =>
          part.flatMap { case os: Array[Any] =>
            Seq(os, Array[Any](os(1), os(0), os(2)))
          }
        }, p => p).makeKVGraphRdd(Seq(0))
      } else {
        mergeEdgeRdd.makeKVGraphRdd(Seq(0))
      }
    // The edge RDD is repartitioned and cached once because every round joins it again.
    edgeRdd.rePartition()
    edgeRdd.persist()

    // iterate to calculate neighbours of each node up to specific step
    for (i <- 1 to step) {
      // vertexRdd is cached because it feeds both the frontier selection and the merge join at the
      // end of this round.
      vertexRdd.persist()
      // In round i, only entries whose step equals i - 1 were added or shortened in the previous
      // round. Older entries have already been propagated, so only the newer ones are sent.
      val tmpVertexRdd = vertexRdd.mapKVPartitionsWithIndex({ (_, part) =>
        // only send the neighbours that were updated in the last iteration to it's neighbours
        part.map { case (key: GraphKey, os: Array[AnyRef]) =>
          val bs =
            if (printType == "distance") {
              val map = deserializeDistance(os(1).asInstanceOf[BytesWritable].getBytes)
              serializeDistance(map.filter(t => t._2._1 == i - 1))
            } else {
              val map = deserializeBoth(os(1).asInstanceOf[BytesWritable].getBytes)
              serializeBoth(map.filter(t => t._2._1 == i - 1))
            }
          (key, Array[Any](os(0), new BytesWritable(bs)))
        }
      }, p => p)
      // Cached because it is the right side of the edge join below.
      tmpVertexRdd.persist()

      // join the edges with the neighbours of their end nodes
      val rawUpdatedRdd = edgeRdd
        .join(Seq(tmpVertexRdd),
          { (key, values) =>
            // A vertex key with no edge row produces nothing. Otherwise each edge (k, other,
            // weight) emits (other, weight, frontier of k), and the following makeKVGraphRdd
            // rekeys the rows by other so that vertex's buffer receives all of its candidates.
            if (values(0).length == 0) {
              Iterator.empty
            } else {
              val left = values(0)
              val right = values(1).head.asInstanceOf[Array[AnyRef]]
              left.iterator.map { item =>
                val items = item.asInstanceOf[Array[AnyRef]]
                (key, Array[Any](items(1), items(2), right(1)))
              }
            }
          }, _ => createStandardStructOIFromInceptorType(
            Seq(nodeType, PrimitiveCategory.DOUBLE, PrimitiveCategory.BINARY)), partitionerSeq = Seq(0, 1))
        .makeGraphRdd()
        .makeKVGraphRdd(Seq(0)) // get (Node: (weight, neighbours))
      // Both buffers add the edge weight to each frontier distance and keep the smallest value per
      // target. They throw once a vertex collects more than threshold targets in one round.
      val updatedVertexRdd =
        if (printType == "distance") {
          rawUpdatedRdd.groupByKey(rawUpdatedRdd.partitions.length, () => new DistanceAggrBuffer(threshold))
        } else {
          rawUpdatedRdd.groupByKey(rawUpdatedRdd.partitions.length,
            () => new DistancePathAggrBuffer(threshold, pathNumber))
        }

      // update total vertexRdd with new iteration
      vertexRdd = vertexRdd
        .join(Seq(updatedVertexRdd),
          { (key, values) =>
            // A vertex that received no candidate this round keeps its row unchanged.
            if (values(1).length == 0) {
              values(0).iterator.map(t => (key, t))
            } else {
              val left = values(0).head.asInstanceOf[Array[_]]
              val right = values(1).head.asInstanceOf[Array[_]]
              val bs =
                if (printType == "distance") {
                  val oldMap = deserializeDistance(left(1).asInstanceOf[BytesWritable].getBytes)
                  val newMap = deserializeDistanceIterator(right(2).asInstanceOf[BytesWritable].getBytes)
                  // A target is written with step + 1, which equals the current round i, only if
                  // it is new or strictly shorter; that step puts it in the next round's frontier.
                  // An equal distance keeps the old entry, so once no distance improves, the next
                  // frontier is empty.
                  newMap.foreach { item =>
                    if (!oldMap.contains(item._1)) {
                      oldMap.update(item._1, (item._2._1 + 1, item._2._2))
                    } else if (oldMap(item._1)._2 > item._2._2) {
                      oldMap.update(item._1, (item._2._1 + 1, item._2._2))
                    }
                  }
                  serializeDistance(oldMap)
                } else {
                  val oldMap = deserializeBoth(left(1).asInstanceOf[BytesWritable].getBytes)
                  val newMap = deserializeBothIterator(right(2).asInstanceOf[BytesWritable].getBytes)
                  val nodeStr = left(0).asInstanceOf[Writable].toString
                  // Each incoming path starts at the neighbour, so prefixing this vertex turns
                  // 'b->c' into 'a->b->c' at a. An equal distance keeps the old paths here; only
                  // the buffer merges equal-cost paths.
                  newMap.foreach { item =>
                    if (!oldMap.contains(item._1)) {
                      oldMap.update(item._1, (item._2._1 + 1, item._2._2, item._2._3.map(t => s"$nodeStr->$t")))
                    } else if (oldMap(item._1)._2 > item._2._2) {
                      oldMap.update(item._1, (item._2._1 + 1, item._2._2, item._2._3.map(t => s"$nodeStr->$t")))
                    }
                  }
                  serializeBoth(oldMap)
                }
              Seq((key, Array[Any](left(0), new BytesWritable(bs)))).iterator
            }
          }, _ => nodeOI, partitionerSeq = Seq(0, 1))
    }
    // the generated (Node, neighbours) pair would be accumulated and do some format change to get the final result
    val resultRdd =
      // Each vertex map becomes one row per target, except the vertex itself, whose key is its own
      // string form from the seeding step.
      if (printType == "distance") {
        vertexRdd.makeGraphRdd().mapPartitionsWithIndex({ (index, part) =>
          part.flatMap { case os: Array[AnyRef] =>
            val nodeStr = os(0).asInstanceOf[Writable].toString
            val dst = deserializeDistanceIterator(os(1).asInstanceOf[BytesWritable].getBytes)
            // remove the start vertex, that is, the distance to itself, from result
            dst.filter(t => t._1 != nodeStr)
              .map(kv => Array[Any](os(0), new Text(kv._1), new DoubleWritable(kv._2._2)))
          }
        }, _ => createStandardStructOIFromInceptorType(Seq(nodeType,
          PrimitiveCategory.STRING, PrimitiveCategory.DOUBLE)))
      } else if (printType == "path") {
        // Multiple paths are joined with commas. Otherwise only the first stored path is printed;
        // every entry has one because seeding starts with List(self), though after a toSet merge
        // the list order is not fixed.
        if (printMultiPaths) {
          vertexRdd.makeGraphRdd().mapPartitionsWithIndex({ (index, part) =>
            part.flatMap { case os: Array[AnyRef] =>
              val nodeStr = os(0).asInstanceOf[Writable].toString
              val dst = deserializeBothIterator(os(1).asInstanceOf[BytesWritable].getBytes)
              dst.filter(t => t._1 != nodeStr)
                .map(kv => Array[Any](os(0), new Text(kv._1), new Text(kv._2._3.mkString(","))))
            }
          }, _ => createStandardStructOIFromInceptorType(Seq(nodeType,
            PrimitiveCategory.STRING, PrimitiveCategory.STRING)))
        } else {
          vertexRdd.makeGraphRdd().mapPartitionsWithIndex({ (index, part) =>
            part.flatMap { case os: Array[AnyRef] =>
              val nodeStr = os(0).asInstanceOf[Writable].toString
              val dst = deserializeBothIterator(os(1).asInstanceOf[BytesWritable].getBytes)
              dst.filter(t => t._1 != nodeStr)
                .map(kv => Array[Any](os(0), new Text(kv._1), new Text(kv._2._3.head)))
            }
          }, _ => createStandardStructOIFromInceptorType(Seq(nodeType,
            PrimitiveCategory.STRING, PrimitiveCategory.STRING)))
        }
      } else {
        // Same flattening as above, with the distance column added before the path column.
        if (printMultiPaths) {
          vertexRdd.makeGraphRdd().mapPartitionsWithIndex({ (index, part) =>
            part.flatMap { case os: Array[AnyRef] =>
              val nodeStr = os(0).asInstanceOf[Writable].toString
              val dst = deserializeBothIterator(os(1).asInstanceOf[BytesWritable].getBytes)
              dst.filter(t => t._1 != nodeStr)
                .map(kv => Array[Any](os(0), new Text(kv._1), new DoubleWritable(kv._2._2),
                  new Text(kv._2._3.mkString(","))))
            }
          }, _ => createStandardStructOIFromInceptorType(Seq(nodeType,
            PrimitiveCategory.STRING, PrimitiveCategory.DOUBLE, PrimitiveCategory.STRING)))
        } else {
          vertexRdd.makeGraphRdd().mapPartitionsWithIndex({ (index, part) =>
            part.flatMap { case os: Array[AnyRef] =>
              val nodeStr = os(0).asInstanceOf[Writable].toString
              val dst = deserializeBothIterator(os(1).asInstanceOf[BytesWritable].getBytes)
              dst.filter(t => t._1 != nodeStr)
                .map(kv => Array[Any](os(0), new Text(kv._1), new DoubleWritable(kv._2._2), new Text(kv._2._3.head)))
            }
          }, _ => createStandardStructOIFromInceptorType(Seq(nodeType,
            PrimitiveCategory.STRING, PrimitiveCategory.DOUBLE, PrimitiveCategory.STRING)))
        }
      }
    resultRdd
  }

}

/**
 * Holds the aggregation buffers and the binary codecs for the per-vertex maps. Each serialize and
 * deserialize pair must stay in step because they share one field order.
 */
object GraphAllPairShortestPathOperator {
  /**
    * Aggregate the neighbours of each node
    *
    * @param threshold only permits |neighbours| <= threshold
    */
  class DistanceAggrBuffer(val threshold: Int) extends GraphAggrBuffer {
    /**
     * Set from each merged row; every row in one group is keyed by the same receiving vertex, so
     * the value is the same each time.
     */
    var node: Any = _
    val map = new mutable.HashMap[String, (Int, Double)] // neighbour id, (step, distance)

    /**
     * Each row is (vertex, edge weight, frontier bytes of a neighbour). For weight 2 and neighbour
     * entry c:(1, 3.0), the candidate is c:(1, 5.0), which replaces a stored c only if its
     * distance is above 5.0. The step is kept as sent; the vertex join adds one.
     */
    override def merge(o: Any): Unit = {
      val row = o.asInstanceOf[Array[AnyRef]]
      node = row(0)
      val distance = row(1).asInstanceOf[DoubleWritable].get
      val neighborMap = deserializeDistanceIterator(row(2).asInstanceOf[BytesWritable].getBytes)
      neighborMap.foreach { items =>
        if (!map.contains(items._1)) {
          map.update(items._1, (items._2._1, distance + items._2._2))
        } else if (map(items._1)._2 > distance + items._2._2) {
          map.update(items._1, (items._2._1, distance + items._2._2))
        }
      }
      // make sure that the neighbour number is in specified range
      if (map.size > threshold) {
        throw new UDFArgumentException(ErrorMsg.ERROR_11302,
          "Too many neighbours for all pair shortestpath calculations")
      }
    }

    /**
     * The 0.0 fills the weight slot of the row layout; the vertex join reads only the vertex at
     * index 0 and the bytes at index 2.
     */
    override def finishedAndGetResult(): Any = {
      Array[Any](node, new DoubleWritable(0.0), new BytesWritable(serializeDistance(map)))
    }
  }

  /**
    * Aggregate the neighbours of each node with detailed path information
    *
    * @param threshold only permits |neighbours| <= threshold
    */
  class DistancePathAggrBuffer(val threshold: Int, val pathNumber: Int) extends GraphAggrBuffer {
    var node: Any = _
    val map = new mutable.HashMap[String, (Int, Double, List[String])] // neighbour id, (step, distance, allPaths)

    /**
     * Applies the same minimum rule as DistanceAggrBuffer and also keeps path lists. A shorter
     * candidate replaces the paths. An equal one adds deduplicated paths up to pathNumber in
     * total, or all of them when pathNumber is -1; with 3 stored and a limit of 5, at most 2 are
     * added. A target seen for the first time keeps its incoming list as it is.
     */
    override def merge(o: Any): Unit = {
      val row = o.asInstanceOf[Array[AnyRef]]
      node = row(0)
      val distance = row(1).asInstanceOf[DoubleWritable].get
      val neighborMap = deserializeBothIterator(row(2).asInstanceOf[BytesWritable].getBytes)
      val nodeStr = node.asInstanceOf[Writable].toString
      neighborMap.foreach { items =>
        val newDistance = distance + items._2._2
        if (!map.contains(items._1)) {
          map.update(items._1, (items._2._1, newDistance, items._2._3))
        } else {
          val oldItem = map(items._1)
          if (oldItem._2 > newDistance) {
            // update distance and path information
            map.update(items._1, (oldItem._1, newDistance, items._2._3))
          } else if (oldItem._2 == newDistance) {
            // update only path information
            if (pathNumber == -1) {
              // -1 means all paths wanted
              map.update(items._1, (oldItem._1, newDistance, (oldItem._3 ++ items._2._3).toSet.toList))
            } else if (pathNumber > oldItem._3.length) {
              // pathNumber specifies the largest number of paths
              map.update(items._1, (oldItem._1, newDistance,
                (oldItem._3 ++ items._2._3.take(pathNumber - oldItem._3.length)).toSet.toList))
            }
          }
        }
      }
      // make sure that the neighbour number is in specified range
      if (map.size > threshold) {
        throw new UDFArgumentException(ErrorMsg.ERROR_11302,
          "Too many neighbours for all pair shortestpath calculations")
      }
    }

    override def finishedAndGetResult(): Any = {
      Array[Any](node, new DoubleWritable(0.0), new BytesWritable(serializeBoth(map)))
    }
  }

  /**
   * Layout: the entry count, then for each entry the target as modified UTF, the step as int and
   * the distance as double. Closing the object stream flushes its buffered block data before
   * toByteArray reads it. writeUTF rejects strings longer than 65535 encoded bytes.
   */
  def serializeDistance(map: mutable.HashMap[String, (Int, Double)]): Array[Byte] = {
    val byteArrayOutputStream = new ByteArrayOutputStream()
    val outputStream = new ObjectOutputStream(byteArrayOutputStream)
    outputStream.writeInt(map.size)
    map.foreach { item =>
      outputStream.writeUTF(item._1)
      outputStream.writeInt(item._2._1)
      outputStream.writeDouble(item._2._2)
    }
    outputStream.close()
    byteArrayOutputStream.toByteArray
  }

  /**
   * Reads the serializeDistance layout into a mutable map for in-place updates. Reading stops
   * after the counted entries, so any bytes past a BytesWritable's valid length, which getBytes
   * may include, are ignored.
   */
  def deserializeDistance(bytes: Array[Byte]): mutable.HashMap[String, (Int, Double)] = {
    val byteArrayInputStream = new ByteArrayInputStream(bytes)
    val inputStream = new ObjectInputStream(byteArrayInputStream)
    val size = inputStream.readInt()
    val map = new mutable.HashMap[String, (Int, Double)]()
    for (i <- 1 to size) {
      map.update(inputStream.readUTF(), (inputStream.readInt(), inputStream.readDouble()))
    }
    inputStream.close()
    map
  }

  /**
   * Lazy single-pass variant. hasNext advances the counter, so it must be called exactly once
   * before each next, as foreach, map and filter do. The stream is closed when the count is
   * reached, and an encoded empty map yields no elements.
   */
  def deserializeDistanceIterator(bytes: Array[Byte]): Iterator[(String, (Int, Double))] = {
    val byteArrayInputStream = new ByteArrayInputStream(bytes)
    val inputStream = new ObjectInputStream(byteArrayInputStream)
    new Iterator[(String, (Int, Double))] {
      var i = -1
      val inputSize = inputStream.readInt()

      override def hasNext: Boolean = {
        i += 1
        if (i < inputSize) {
          true
        } else {
          inputStream.close()
          false
        }
      }

      override def next(): (String, (Int, Double)) = {
        val key = inputStream.readUTF()
        val step = inputStream.readInt()
        val distance = inputStream.readDouble()
        key -> (step, distance)
      }
    }
  }

  /**
   * Extends the distance layout: after the distance come the path count and then each path as UTF.
   * A path string longer than writeUTF's limit fails the write.
   */
  def serializeBoth(map: mutable.HashMap[String, (Int, Double, List[String])]): Array[Byte] = {
    val byteArrayOutputStream = new ByteArrayOutputStream()
    val outputStream = new ObjectOutputStream(byteArrayOutputStream)
    outputStream.writeInt(map.size)
    map.foreach { item =>
      outputStream.writeUTF(item._1)
      outputStream.writeInt(item._2._1)
      outputStream.writeDouble(item._2._2)
      outputStream.writeInt(item._2._3.length)
      item._2._3.foreach(t => outputStream.writeUTF(t))
    }
    outputStream.close()
    byteArrayOutputStream.toByteArray
  }

  /**
   * The shared buffer is copied by toList before clear, so each entry keeps its own path list.
   */
  def deserializeBoth(bytes: Array[Byte]): mutable.HashMap[String, (Int, Double, List[String])] = {
    val byteArrayInputStream = new ByteArrayInputStream(bytes)
    val inputStream = new ObjectInputStream(byteArrayInputStream)
    val size = inputStream.readInt()
    val arrayBuffer = new ArrayBuffer[String]()
    val map = new mutable.HashMap[String, (Int, Double, List[String])]()
    for (i <- 1 to size) {
      val key = inputStream.readUTF()
      val step = inputStream.readInt()
      val distance = inputStream.readDouble()
      val valueSize = inputStream.readInt()
      for (j <- 1 to valueSize) {
        arrayBuffer += inputStream.readUTF()
      }
      map.update(key, (step, distance, arrayBuffer.toList))
      arrayBuffer.clear()
    }
    inputStream.close()
    map
  }

  /**
   * Follows the same call-once-per-element hasNext contract as deserializeDistanceIterator. Each
   * next copies the reused buffer into an immutable list before clearing it.
   */
  def deserializeBothIterator(bytes: Array[Byte]): Iterator[(String, (Int, Double, List[String]))] = {
    val byteArrayInputStream = new ByteArrayInputStream(bytes)
    val inputStream = new ObjectInputStream(byteArrayInputStream)
    new Iterator[(String, (Int, Double, List[String]))] {
      var i = -1
      val arrayBuffer = new ArrayBuffer[String]()
      val inputSize = inputStream.readInt()

      override def hasNext: Boolean = {
        i += 1
        if (i < inputSize) {
          true
        } else {
          inputStream.close()
          false
        }
      }

      override def next(): (String, (Int, Double, List[String])) = {
        val key = inputStream.readUTF()
        val step = inputStream.readInt()
        val distance = inputStream.readDouble()
        val valueSize = inputStream.readInt()
        for (j <- 1 to valueSize) {
          arrayBuffer += inputStream.readUTF()
        }
        val list = arrayBuffer.toList
        arrayBuffer.clear()
        key -> (step, distance, list)
      }
    }
  }
}
