/*
 * Computes single-source shortest paths over a weighted edge table as a Hive graph function, using
 * a Bellman-Ford style loop of rounds over distributed graph RDDs. operatorSchema runs first: it
 * checks the constant arguments, stores them in the transient fields and picks the output columns
 * from printType. operatorExecute then builds a distinct vertex set and a per-source edge set, and
 * gives each vertex a distance, a changed flag and a serialized path log. It repeatedly joins
 * edges with vertex states to relax offers until no vertex changes. The companion object encodes
 * path logs as bytes so they fit a binary column.
 */
package io.zennenex.graph.algorithms

import java.io._

import io.zennenex.graph._
import io.zennenex.graph.shuffle.GraphKey
import io.zennenex.inceptor.execution.serialization.SerializableWritable
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.ql.metadata.HiveException
import org.apache.hadoop.hive.serde2.io.{DoubleWritable, ShortWritable}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.objectinspector._
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils
import org.apache.hadoop.io._

import scala.collection.mutable.ArrayBuffer

//scalastyle:off
@Description(name = "graph_shortestpath",
  value = "_FUNC_(src, dst, weight, startNode, <half(Boolean) = false>, <printType(String) = 'distance' | 'path' | 'both'>, <printMultiplePaths(Boolean) = false>, <pathNumber(Int) = 5>, <dataClean(Boolean) = false>, <endNode = null>)\n" +
    "return column names: (vertex, distance) | (vertex, path) | (vertex, distance, path)")
/**
 * Registered as graph_shortestpath; every field below is filled only by operatorSchema, so that
 * call must come before operatorExecute.
 */
class GraphShortestPathOperator extends GraphOperator {

  /**
   * Transient, so these settings stay on the driver; operatorExecute copies the ones its closures
   * need into local vals before they are shipped.
   */
  @transient var half: Boolean = false
  @transient var startNode: WritableComparable[_] = _
  /**
   * Defined only when exactly ten arguments are given; the result is then narrowed to this vertex.
   */
  @transient var endNode: Option[WritableComparable[_]] = None
  @transient var nodeType: PrimitiveCategory = _
  @transient var printType: String = _
  @transient var dataClean: Boolean = _
  @transient var printMultiple: Boolean = false
  /**
   * Maximum number of equal-length paths kept per vertex; -1 keeps all of them.
   */
  @transient var pathNumber: Int = _

  /**
   * Validates and stores the constant arguments, then returns the column layout matching
   * printType.
   */
  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    // Four required arguments (src, dst, weight, startNode) plus up to six optional constants read
    // by position: 4 half, 5 printType, 6 printMultiplePaths, 7 pathNumber, 8 dataClean, 9
    // endNode.
    if (inputOIs.length < 4 || inputOIs.length > 10) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, "graph_shortestpath")
    }
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Type for vertices must be equal.")
    }
    nodeType = inputOIs(0).getPrimitiveCategory
    // The start and end nodes are compared with vertex writables, so a constant of another type (an
    // int literal for bigint vertices) is cast to the vertex type first.
    val vertexType = Seq(GraphByte, GraphShort, GraphInt, GraphLong, GraphFloat, GraphDouble, GraphString)
      .find(_.inceptorType == nodeType)
    // Falls back to the raw constant writable when no GraphType matches the vertex category, so no
    // cast happens in that case.
    def vertex(i: Int): WritableComparable[_] = vertexType.map(t => PrimitiveObjectInspectorUtils.getWritableObject(
      getTypedConstant(t.asInstanceOf[GraphType[Any]], inputOIs, i, null).asInstanceOf[Object], nodeType))
      .getOrElse(inputOIs(i).asInstanceOf[ConstantObjectInspector].getWritableConstantValue)
      .asInstanceOf[WritableComparable[_]]
    startNode = vertex(3)
    half = getTypedConstant(GraphBoolean, inputOIs, 4, false)
    printType = getTypedConstant(GraphString, inputOIs, 5, "distance")
    if (printType != "distance" && printType != "path" && printType != "both") {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Illegal print type.")
    }
    // endNode is read only when all ten arguments are present, so it cannot be given without the
    // five optional arguments before it.
    if (inputOIs.length == 10) {
      endNode = Some[WritableComparable[_]](vertex(9))
      if (endNode.isDefined && startNode.equals(endNode.get))
        throw new UDFArgumentException(ErrorMsg.ERROR_11302, "startNode can not be the same as endNode.")
    }
    printMultiple = getTypedConstant(GraphBoolean, inputOIs, 6, false)
    pathNumber = getTypedConstant(GraphInt, inputOIs, 7, 5)
    dataClean = getTypedConstant(GraphBoolean, inputOIs, 8, false)
    // -1 means unlimited in the merge step of operatorExecute; every other value must be at least
    // 1.
    if (pathNumber < 1 && pathNumber != -1) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11302, "Path number must be -1 or positive integer.")
    }
    if (printType == "distance") {
      Array[GraphSchema](GraphSchema("vertex", nodeType), GraphSchema("distance", GraphDouble))
    } else if (printType == "path") {
      Array[GraphSchema](GraphSchema("vertex", nodeType), GraphSchema("path", GraphString))
    } else {
      Array[GraphSchema](GraphSchema("vertex", nodeType), GraphSchema("distance", GraphDouble), GraphSchema("path", GraphString))
    }
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    implicit val rowOI = rdd.rowOI
    // Copied into a local so the partition closures capture the value rather than this operator,
    // whose transient fields would be unset once serialized.
    val nodeType = this.nodeType
    implicit val returnNodeOI = OISerializableWrapper(GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, PrimitiveCategory.DOUBLE, PrimitiveCategory.STRING)))
    implicit val nodePathOI = OISerializableWrapper(GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, PrimitiveCategory.DOUBLE, PrimitiveCategory.BINARY)))

    // With dataClean, rows with a null src, dst or weight are dropped; otherwise they pass through
    // unchanged.
    val nonNullEdgeRdd = if (dataClean) {
      rdd.filter(row => GraphRDD.isNotNull(row, rowOI, Seq(0, 1, 2)))
    } else {
      rdd
    }
    // Wrapped so the Hadoop writable can travel inside the closures that compare vertices.
    val serializableStartNode = new SerializableWritable[WritableComparable[_]](startNode)
    val endNode = this.endNode
    val pathNumber = this.pathNumber
    val printMultiple = this.printMultiple
    // Keys each edge by (src, dst) and normalizes its weight to a DoubleWritable, so later steps
    // read the weight as a double without checking its type.
    val beforeMergeEdgeRdd = nonNullEdgeRdd.makeKVGraphRdd(Seq(0, 1)).mapKVPartitionsWithIndex((_, part) => {
      part.map { case (key: GraphKey, row) =>
        val fields = rowOI.getAllStructFieldRefs
        val srcNode = rowOI.getStructFieldData(row, fields.get(0))
        val dstNode = rowOI.getStructFieldData(row, fields.get(1))
        val weightItem = rowOI.getStructFieldData(row, fields.get(2))

        // Integral and float weights widen to double (an IntWritable 3 becomes 3.0); any other
        // writable raises an argument error.
        val weight = weightItem match {
          case dw: DoubleWritable => dw.get()
          case byte: ByteWritable => byte.get().toDouble
          case short: ShortWritable => short.get().toDouble
          case int: IntWritable => int.get().toDouble
          case long: LongWritable => long.get().toDouble
          case float: FloatWritable => float.get().toDouble
          case _ => throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Vertex is only allowed to be of primitive type.")
        }
        (key, Array[Any](srcNode, dstNode, new DoubleWritable(weight)))
      }
    }, (p: StructObjectInspector) => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, nodeType, GraphDouble.inceptorType)))

    // With dataClean, edges sharing a (src, dst) key are grouped and merged by
    // DoubleEdgeMergeAggrBuffer into one row. Otherwise parallel edges stay separate, each is
    // relaxed on its own, and the smaller offer wins in the merge step.
    val mergeEdgeRdd = if (dataClean) {
      beforeMergeEdgeRdd.groupByKey(
        nonNullEdgeRdd.getReducerSize(nonNullEdgeRdd.partitions.length), () => new GraphCommonUtils.DoubleEdgeMergeAggrBuffer()).makeGraphRdd()
    } else {
      beforeMergeEdgeRdd.makeGraphRdd()
    }
    // Each edge yields its src and dst as one-column rows, which are keyed by vertex and
    // deduplicated, so a vertex that appears in no edge is unknown here.
    val originalVertexRdd = mergeEdgeRdd.mapPartitionsWithIndex(
      (_, part) => part.flatMap {
        case os: Array[Any] =>
          Seq(Array[Any](os(0)), Array[Any](os(1)))
      }, (p: StructObjectInspector) => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType)))
      .makeKVGraphRdd(Seq(0)).groupByKey(mergeEdgeRdd.partitions.length, () => new GraphCommonUtils.DistinctAggrBuffer())
    // Runs counting jobs before the loop, so a missing start or end vertex fails early with an
    // argument error.
    checkStartEndExist(originalVertexRdd, serializableStartNode, endNode)
    // every vertex starts with (distance, changed, serialized path log); only the start node has distance 0
    var vertexRdd = originalVertexRdd.mapKVPartitionsWithIndex((_, part) => part.map {
      case (key: GraphKey, os: Array[Any]) =>
        // A non-start vertex's log holds the bare start name with no leading arrow; output keeps
        // only entries that start with "->", so a vertex never reached prints Unreachable with
        // distance Double.MaxValue. The start's single empty entry becomes "->start" on its first
        // relaxation.
        if (os(0).asInstanceOf[WritableComparable[_]].equals(serializableStartNode.value)) {
          (key, Array[Any](os(0), new DoubleWritable(0), new BooleanWritable(false), new BytesWritable(GraphShortestPathOperator.serializeStringList(Seq("")))))
        } else {
          (key, Array[Any](os(0), new DoubleWritable(Double.MaxValue), new BooleanWritable(false), new BytesWritable(GraphShortestPathOperator.serializeStringList(Seq(serializableStartNode.value.toString)))))
        }
    }, (p: StructObjectInspector) => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(nodeType, PrimitiveCategory.DOUBLE, PrimitiveCategory.BOOLEAN, PrimitiveCategory.BINARY)))

    // half treats each edge as undirected by adding a reversed copy with the same weight; both
    // copies are keyed by their own source so they meet that vertex's state in the join.
    val edgeRdd = if (half) {
      mergeEdgeRdd.mapPartitionsWithIndex((_, part) => part.flatMap {
        case os: Array[Any] => Seq(os, Array[Any](os(1), os(0), os(2)))
      }, (p: StructObjectInspector) => p)
        .makeKVGraphRdd(Seq(0))
    } else {
      mergeEdgeRdd.makeKVGraphRdd(Seq(0))
    }
    edgeRdd.rePartition()
    var i = 0

    // firstRound lets the start vertex relax in round one although its changed flag starts false;
    // remaining starts at 1 only so the loop is entered.
    var firstRound = true
    var remaining = 1L
    var round = 1
    val checkPointFrequency = edgeRdd.getCheckPointFrequency
    // Bounds the loop: it stops when no vertex changed or once i exceeds this vertex count.
    val nodeSize = vertexRdd.rdd.count()
    while (remaining > 0 && i <= nodeSize) {
      // The vertex state is read twice in each round, by both joins, so it is persisted every
      // round; every checkPointFrequency-th round it is also persisted with clearDependency set.
      if (round % checkPointFrequency == 0)
        vertexRdd.persist(clearDependency = true)
      else
        vertexRdd.persist()
      // relax the edges of every reached vertex whose distance changed in the last round
      val updatedVertexRdd = edgeRdd.join(Seq(vertexRdd), (key: GraphKey, values: Array[Seq[Any]]) => {
        val left = values(0)
        val right = values(1).head.asInstanceOf[Array[_]]
        val oldDistance = right(1).asInstanceOf[DoubleWritable].get()
        val change = right(2).asInstanceOf[BooleanWritable].get()
        val pathLog = GraphShortestPathOperator.deserializeStringList(right(3).asInstanceOf[BytesWritable].getBytes)
        // Vertices still at Double.MaxValue, or unchanged since the last round, emit nothing, so
        // only the frontier does work; a vertex with no out-edges has an empty left side.
        val result = for (row <- left;
             rowArray = row.asInstanceOf[Array[Any]];
             srcNode = rowArray(0).asInstanceOf[WritableComparable[_]].toString;
             dest = rowArray(1);
             weight = rowArray(2).asInstanceOf[DoubleWritable].get()
             if oldDistance != Double.MaxValue && (change || firstRound)) yield {
          val bytes = GraphShortestPathOperator.serializeStringList(pathLog.map {
            t => s"$t->$srcNode"
          })
          (key, Array[Any](dest, new DoubleWritable(weight + oldDistance), new BytesWritable(bytes)))
        }
        // The offers are then re-keyed by destination, field 0, so the next join meets them with
        // that vertex's state.
        result.iterator
      }, (p: StructObjectInspector) => nodePathOI, partitionerSeq = Seq(0, 1)).makeGraphRdd().makeKVGraphRdd(Seq(0))
      // keep the shortest distance per vertex and collect all paths of that length
      vertexRdd = vertexRdd.join(Seq(updatedVertexRdd), (key: GraphKey, values: Array[Seq[Any]]) => {
        val left = values(0).head.asInstanceOf[Array[_]]
        // A vertex with no offers keeps its distance and log but resets its changed flag, which is
        // what lets remaining fall to zero.
        val os = if (values(1).length > 0) {
          var oldDistance = left(1).asInstanceOf[DoubleWritable]
          val oldLog = new ArrayBuffer[String]()
          oldLog ++= GraphShortestPathOperator.deserializeStringList(left(3).asInstanceOf[BytesWritable].getBytes)
          val logBefore = oldLog.toSet
          var changed = false
          for (r <- values(1)) {
            val newDistance = r.asInstanceOf[Array[_]](1).asInstanceOf[DoubleWritable]
            // A strictly shorter offer replaces the whole path log and marks the vertex changed for
            // the next round. An equal offer adds its paths, but none that passes this vertex again
            // (a zero-weight cycle), and marks it changed only if the kept paths differ below.
            newDistance.compareTo(oldDistance) match {
              case d if d < 0 =>
                oldDistance = newDistance
                oldLog.clear()
                oldLog ++= GraphShortestPathOperator.deserializeStringList(r.asInstanceOf[Array[_]](2).asInstanceOf[BytesWritable].getBytes)
                changed = true
              case d if d == 0 =>
                oldLog ++= GraphShortestPathOperator.deserializeStringList(r.asInstanceOf[Array[_]](2).asInstanceOf[BytesWritable].getBytes)
                  .filterNot(t => s"$t->".contains(s"->${left(0)}->"))
              case _ =>
            }
          }
          // Duplicates are removed through a set before trimming, so when more than pathNumber
          // paths exist, the ones kept follow set iteration order rather than arrival order.
          val keptLog = if (pathNumber == -1) {
            oldLog.toSet.toSeq
          } else {
            oldLog.toSet.toSeq.take(pathNumber)
          }
          val bytes = GraphShortestPathOperator.serializeStringList(keptLog)
          // A path set that gained entries at an equal distance also counts as a change, so those
          // paths are passed downstream in the next round.
          changed ||= keptLog.toSet != logBefore
          Array[Any](left(0), oldDistance, new BooleanWritable(changed), new BytesWritable(bytes))
        } else {
          Array[Any](left(0), left(1), new BooleanWritable(false), left(3))
        }
        Iterator((key, os))
      }, (p: StructObjectInspector) => p, partitionerSeq = Seq(0))
      // Counts the vertices flagged changed; this runs as a separate job each round.
      remaining = vertexRdd.filter { case (_: GraphKey, row: Array[_]) => row(2).asInstanceOf[BooleanWritable].get() }.rdd.count()
      firstRound = false
      i += 1
      round += 1
    }
    GraphCommonUtils.log.info(s"Running shortestpath used $i times")
    // Raised whenever the loop used nodeSize + 1 rounds, even if the last of those rounds was the
    // first with no change.
    if (i > nodeSize) {
      throw new HiveException(ErrorMsg.ERROR_11304)
    }

    // With an end node only its row is returned; otherwise every vertex except the start is
    // returned, reachable or not.
    val resultRdd = if (endNode.isDefined) {
      val serializableEndNode = new SerializableWritable(endNode.get)
      vertexRdd.makeGraphRdd().filter { case os: Array[_] => os(0).asInstanceOf[WritableComparable[_]].equals(serializableEndNode.value) }
    } else {
      vertexRdd.makeGraphRdd().filter { case os: Array[_] => !os(0).asInstanceOf[WritableComparable[_]].equals(serializableStartNode.value) }
    }

    //format the result rdd
    if (printType == "both") {
      resultRdd.mapPartitionsWithIndex((_, part) =>
        part.map { case os: Array[Any] =>
          // drop the leading arrow and append the destination vertex
          val src = GraphShortestPathOperator.deserializeStringList(os(3).asInstanceOf[BytesWritable].getBytes)
          val dst = os(0).asInstanceOf[WritableComparable[_]].toString
          // Example: the log entry "->a->b" at vertex c becomes "a->b->c"; entries without a
          // leading arrow are the unreachable marker and are dropped.
          val nonEmptySrc = src.filter(_.startsWith("->")).map(t => s"${t.substring(2)}->$dst")
          if (nonEmptySrc.length > 0) {
            if (printMultiple) {
              Array[Any](os(0), os(1), new Text(nonEmptySrc.mkString(",")))
            } else {
              // Without printMultiplePaths only the first kept entry is shown, whose choice
              // follows the set order used in the merge step.
              Array[Any](os(0), os(1), new Text(nonEmptySrc.head))
            }
          } else {
            Array[Any](os(0), os(1), new Text("Unreachable"))
          }
        }, (p: StructObjectInspector) => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
        Seq(nodeType, PrimitiveCategory.DOUBLE, PrimitiveCategory.STRING)))
    } else if (printType == "path") {
      resultRdd.mapPartitionsWithIndex((_, part) =>
        part.map { case os: Array[Any] =>
          // drop the leading arrow and append the destination vertex
          val src = GraphShortestPathOperator.deserializeStringList(os(3).asInstanceOf[BytesWritable].getBytes)
          val dst = os(0).asInstanceOf[WritableComparable[_]].toString
          // Same path formatting as the both branch, without the distance column.
          val nonEmptySrc = src.filter(_.startsWith("->")).map(t => s"${t.substring(2)}->$dst")
          if (nonEmptySrc.length > 0) {
            if (printMultiple) {
              Array[Any](os(0), new Text(nonEmptySrc.mkString(",")))
            } else {
              Array[Any](os(0), new Text(nonEmptySrc.head))
            }
          } else {
            Array[Any](os(0), new Text("Unreachable"))
          }
        }, (p: StructObjectInspector) => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
        Seq(nodeType, PrimitiveCategory.STRING)))
    } else {
      // The distance-only layout drops the path log and changed flag; an unreachable vertex shows
      // Double.MaxValue.
      resultRdd.mapPartitionsWithIndex((_, part) =>
        part.map { case os: Array[Any] => Array[Any](os(0), os(1)) },
        (p: StructObjectInspector) => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, PrimitiveCategory.DOUBLE)))
    }
  }

  /**
   * Each check is a full counting job over the distinct vertex set and throws an argument error
   * when the count is zero.
   */
  private def checkStartEndExist(vertexRdd: KVGraphRDD,
                                 startNode: SerializableWritable[WritableComparable[_]],
                                 endNode: Option[WritableComparable[_]]) = {
    val startSize = vertexRdd.filter { case (k: GraphKey, v: Array[Any]) => v(0).asInstanceOf[WritableComparable[_]].equals(startNode.value) }.rdd.count()
    if (startSize == 0) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11302, "startNode does not exist.")
    }

    if (endNode.isDefined) {
      val serializableEndNode = new SerializableWritable(endNode.get)
      val endSize = vertexRdd.filter { case (k: GraphKey, v: Array[Any]) => v(0).asInstanceOf[WritableComparable[_]].equals(serializableEndNode.value) }.rdd.count()
      if (endSize == 0) {
        throw new UDFArgumentException(ErrorMsg.ERROR_11302, "endNode does not exist.")
      }
    }
  }
}

/**
 * A path log round-trips through these two methods as a byte array stored in BytesWritable fields.
 */
object GraphShortestPathOperator {
  /**
    * Serialize a sequence of strings.
    */
  def serializeStringList(list: Seq[String]): Array[Byte] = {
    // Writes an object stream header, the entry count, then each string with writeUTF, which
    // throws UTFDataFormatException for a string over 65535 encoded bytes, such as a very long
    // path.
    val byteArrayOutputStream = new ByteArrayOutputStream()
    val outputStream = new ObjectOutputStream(byteArrayOutputStream)
    outputStream.writeInt(list.length)
    list.foreach(outputStream.writeUTF(_))
    // Closing flushes the stream's block-data buffer; reading the array before this could miss the
    // buffered count and strings.
    outputStream.close()
    byteArrayOutputStream.toByteArray
  }

  /**
    * Deserialize a byte array to sequence of strings.
    */
  def deserializeStringList(bytes: Array[Byte]): Seq[String] = {
    // Reads the header, the count, then exactly that many strings and ignores any trailing bytes,
    // so the padded backing array from BytesWritable.getBytes decodes the same as an exact copy.
    val byteArrayInputStream = new ByteArrayInputStream(bytes)
    val inputStream = new ObjectInputStream(byteArrayInputStream)
    val size = inputStream.readInt()
    val list = new ArrayBuffer[String](size)
    (0 until size).foreach(_ => list += inputStream.readUTF())
    inputStream.close()
    list.toSeq
  }
}
