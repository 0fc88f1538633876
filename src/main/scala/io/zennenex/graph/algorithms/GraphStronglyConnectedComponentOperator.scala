/*
 * Computes strongly connected components of a directed edge table and emits each vertex with an
 * identity value shared inside its component. operatorExecute deduplicates the edges, seeds
 * sccVertices with (vertex, vertex) and sccWorkVertices with (vertex, color, finalized flag), then
 * repeats trim, weakConnectedComponent and color until no working vertex is left. The three steps
 * share state only through the fields edgeRdd, sccWorkVertices and sccVertices, which each one
 * rebuilds and reassigns, so their order matters. The flags color leaves behind are read by the
 * next trim, which copies those vertices' colors into sccVertices and then drops them and their
 * edges.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import io.zennenex.graph.algorithms.GraphCommonUtils.{LongDegreeAggrBuffer, CountLongAggrBuffer, DistinctAggrBuffer}
import io.zennenex.graph.algorithms.GraphStronglyConnectedComponentOperator.ColorAggrBuffer
import io.zennenex.graph.shuffle.GraphKey
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{UDFArgumentException, Description}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.io.{BooleanWritable, LongWritable, WritableComparable}
import org.apache.spark.TaskContext

@Description(name = "graph_strongly_connected_component",
  value = "_FUNC_(src, dst)\n" +
    "result column names: (vertex, identity)")
class GraphStronglyConnectedComponentOperator extends GraphOperator {
  /**
   * Set by operatorSchema, so that method must run before operatorExecute; both output columns
   * reuse this type.
   */
  @transient var nodeType: PrimitiveCategory = _
  /**
   * Keyed by vertex, rows (vertex, identity); identity starts as the vertex itself and is
   * overwritten when trim finalizes the vertex.
   */
  @transient var sccVertices: KVGraphRDD = _
  /**
   * Keyed by vertex, rows (vertex, color, finalized flag), holding only vertices whose identity is
   * still open.
   */
  @transient var sccWorkVertices: KVGraphRDD = _
  /**
   * The working edge set (src, dst), shrunk by trim as endpoints are finalized.
   */
  @transient var edgeRdd: GraphRDD = _

  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    // Exactly two columns of the same primitive type are accepted, because both hold vertices and
    // the identity column reuses that type.
    if (inputOIs.length != 2) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, Array("graph_strongly_connected_component"))
    } else if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, Array("Type for vertices must be equal."))
    }

    nodeType = inputOIs(0).getPrimitiveCategory
    Array(
      GraphSchema("vertex", nodeType),
      GraphSchema("identity", nodeType)
    )
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    // Local copy so the closures capture the value rather than the operator, whose @transient
    // fields are not serialized.
    val nodeType = this.nodeType
    val rowOI = rdd.rowOI
    val filterSeq = Seq(0, 1)
    // Rows with a null endpoint are dropped, and grouping on both columns collapses repeated (src,
    // dst) pairs into one edge.
    edgeRdd = rdd
      .filter(row => GraphRDD.isNotNull(row, rowOI, filterSeq))
      .makeKVGraphRdd(filterSeq)
      .groupByKey(rdd.getReducerSize(rdd.partitions.length), () => new DistinctAggrBuffer)
      .makeGraphRdd()

    // Vertices come only from edge endpoints, each emitted once per edge end and deduplicated, so
    // a vertex absent from every edge never appears in the output.
    val vertexRdd: GraphRDD = edgeRdd
      .mapPartitionsWithIndex((index, part) => {
        part.flatMap {
          case array: Array[AnyRef] =>
            Seq(Array[Any](array(0)), Array[Any](array(1)))
        }
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
        Seq(nodeType)
      ))
      .makeKVGraphRdd(Seq(0))
      .groupByKey(edgeRdd.partitions.length, () => new DistinctAggrBuffer)
      .makeGraphRdd()

    // Identity starts equal to the vertex, so a vertex removed by trim alone keeps its own value.
    sccVertices = vertexRdd.mapPartitionsWithIndex((index, part) => {
      part.map(row => row match {
        case array: Array[AnyRef] =>
          Array[Any](array(0), array(0))
      })
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(nodeType, nodeType)
    )).makeKVGraphRdd(Seq(0))

    sccWorkVertices = vertexRdd.mapPartitionsWithContext((context: TaskContext, part) => {
      part.map(row => row match {
        case array: Array[AnyRef] =>
          Array[Any](array(0), array(0), new BooleanWritable(false))
      })
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(nodeType, nodeType, PrimitiveCategory.BOOLEAN)
    )).makeKVGraphRdd(Seq(0))

    // Rounds continue while any working vertex remains; each round's trim removes every vertex
    // finalized since the previous one.
    var sccWorkSize = calculateVertexNumber(sccWorkVertices.makeGraphRdd())

    while (sccWorkSize > 0) {
      trim(sccWorkSize)
      weakConnectedComponent()
      color()
      sccWorkSize = calculateVertexNumber(sccWorkVertices.makeGraphRdd())
    }

    sccVertices.makeGraphRdd()
  }

  /**
    * trim the zero in-degree or zero out-degree vertices in the graph
    */
  def trim(oldSize: Long) {
    var running = true
    var oldSccWorkSize = oldSize
    var i = 1
    val checkPointFrequency = edgeRdd.getCheckPointFrequency
    while (running) {
      val outdegreeRdd = outdegree(edgeRdd)
      val indegreeRdd = indegree(edgeRdd)
      // Left side is the working vertex; an empty right side means the vertex has no outgoing edge
      // left, so it is flagged and its color reset to itself. The indegree join repeats this for
      // missing incoming edges.
      sccWorkVertices = sccWorkVertices
        .join(
          Seq(outdegreeRdd.makeKVGraphRdd(Seq(0))),
          (key, values) => {
            val left = values(0).head.asInstanceOf[Array[_]]
            val result: Any = if (values(1).length > 0) {
              left
            } else {
              Array[Any](left(0), left(0), new BooleanWritable(true))
            }
            Seq((key, result)).iterator
          },
          p => p
        ).join(
          Seq(indegreeRdd.makeKVGraphRdd(Seq(0))),
          (key, values) => {
            val left = values(0).head.asInstanceOf[Array[_]]
            val result: Any = if (values(1).length > 0) {
              left
            } else {
              Array[Any](left(0), left(0), new BooleanWritable(true))
            }
            Seq((key, result)).iterator
          },
          p => p
        )

      // Includes both vertices flagged just now and those left flagged by the previous color step.
      val finalVertices = sccWorkVertices
        .filter(row => row match {
          case (key: GraphKey, value: Array[AnyRef]) =>
            value(2).asInstanceOf[BooleanWritable].get
        })

      sccVertices = sccVertices
        .join(Seq(finalVertices),
          (key, values) => {
            val left = values(0).head.asInstanceOf[Array[_]]
            val result: Any = if (values(1).length > 0) {
              val right = values(1).head.asInstanceOf[Array[_]]
              // right(1) is the color: the vertex itself for a trimmed vertex, the shared color
              // for one finalized by color.
              Array[Any](left(0), right(1))
            } else {
              left
            }
            Seq((key, result)).iterator
          },
          p => p
        )

      // Example: edges a→b, b→a, b→c. c has no outdegree, is flagged, gets identity c and leaves
      // the work set; b→c is dropped. The next pass flags nothing, so the size stays 2 and the
      // loop stops.
      sccWorkVertices = sccWorkVertices
        .filter(row => row match {
          case (key: GraphKey, value: Array[AnyRef]) =>
            !value(2).asInstanceOf[BooleanWritable].get
        })

      // drop the edges whose source or destination has been finalized
      edgeRdd =
        // First keyed on source, then on destination, so an edge survives only if neither end was
        // finalized.
        edgeRdd
          .makeKVGraphRdd(Seq(0))
          .join(
            Seq(finalVertices),
            (key, values) => {
              val left = values(0)
              if (values(1).length > 0) {
                Iterator.empty
              } else {
                val result = left.map(l => (key, l))
                result.iterator
              }
            },
            p => p
          )
          .makeGraphRdd()
          .makeKVGraphRdd(Seq(1))
          .join(
            Seq(finalVertices),
            (key, values) => {
              val left = values(0)
              if (values(1).length > 0) {
                Iterator.empty
              } else {
                val result = left.map(l => (key, l))
                result.iterator
              }
            },
            p => p
          )
          .makeGraphRdd()

      val newSccWorkSize = calculateVertexNumber(sccWorkVertices.makeGraphRdd())
      if (oldSccWorkSize == newSccWorkSize) {
        running = false
      } else {
        oldSccWorkSize = newSccWorkSize
      }
      i += 1
      // Every checkPointFrequency-th pass calls persist(true) on the three shared datasets; other
      // passes call plain persist().
      if (0 == i % checkPointFrequency) {
        edgeRdd.persist(true)
        sccWorkVertices.persist(true)
        sccVertices.persist(true)
      } else {
        edgeRdd.persist()
        sccWorkVertices.persist()
        sccVertices.persist()
      }
    }
  }

  /**
    * weakly connected components of the working graph; a vertex whose color
    * equals its component identity is marked
    */
  def weakConnectedComponent() {
    val nodeType = this.nodeType
    val newVertexRdd =
      // Rows are taken as (vertex, component) keyed on column 0.
      GraphCommonUtils.connectedComponent(edgeRdd, GraphCommonUtils.EdgeDirection.OUT, nodeType)
        .makeKVGraphRdd(Seq(0))

    sccWorkVertices = sccWorkVertices
      .join(
        Seq(newVertexRdd),
        (key, values) => {
          val left = values(0).head.asInstanceOf[Array[_]]
          // head is taken on the right, so every working vertex must have a row in the component
          // result.
          val right = values(1).head.asInstanceOf[Array[_]]
          val v1 = left(0).asInstanceOf[WritableComparable[Any]]
          val v2 = right(1).asInstanceOf[WritableComparable[Any]]
          // Only the vertex equal to its component value starts flagged; it acts as the color
          // root, and every working vertex takes the component value as its color.
          if (v1.compareTo(v2) == 0) {
            Seq((key, Array[Any](left(0), right(1), new BooleanWritable(true)))).iterator
          } else {
            Seq((key, Array[Any](left(0), right(1), new BooleanWritable(false)))).iterator
          }
        },
        p => p
      )
  }

  def color() {
    val nodeType = this.nodeType
    // Builds per edge (src, srcColor, srcFlag, dst) from the source's working row.
    val colorEdgeBase = edgeRdd
      .makeKVGraphRdd(Seq(0))
      .join(
        Seq(sccWorkVertices),
        (key, values) => {
          val left = values(0).asInstanceOf[Seq[Array[_]]]
          val right = values(1).head.asInstanceOf[Array[_]]
          val result = left.map(l => (key, Array[Any](l(0), right(1), right(2), l(1))))
          result.iterator
        },
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, nodeType, PrimitiveCategory.BOOLEAN, nodeType)
        )
      )
      .makeGraphRdd()

    // Appends the destination's color and flag, giving (src, srcColor, srcFlag, dst, dstColor,
    // dstFlag).
    var colorEdge = colorEdgeBase
      .makeKVGraphRdd(Seq(3))
      .join(
        Seq(sccWorkVertices),
        (key, values) => {
          val left = values(0).asInstanceOf[Seq[Array[_]]]
          val right = values(1).head.asInstanceOf[Array[_]]
          val result = left.map(l => (key, l :+ right(1) :+ right(2)))
          result.iterator
        },
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, nodeType, PrimitiveCategory.BOOLEAN, nodeType, nodeType,
            PrimitiveCategory.BOOLEAN)
        )
      )
      .makeGraphRdd()

    // Starts at 1 only so the loop body runs at least once.
    var remaining: Long = 1
    var lastColorEdge: GraphRDD = null
    var i = 1
    val checkPointFrequency = colorEdge.getCheckPointFrequency

    while (remaining > 0) {
      // newVertexRdd will include all the vertex which changes
      // a key-value pair of vertex and color
      val newVertexRdd = colorEdge
        .mapPartitionsWithIndex((index, part) =>
          part.map {
            case array: Array[AnyRef] =>
              val srcV = array(1).asInstanceOf[WritableComparable[Any]]
              val srcB = array(2).asInstanceOf[BooleanWritable].get
              val dstV = array(4).asInstanceOf[WritableComparable[Any]]
              val dstB = array(5).asInstanceOf[BooleanWritable].get
              val sameColor = srcV.compareTo(dstV)
              val onlyDstIfFinal = dstB && !srcB
              // A source is newly flagged when a same-colored successor is flagged and it is not;
              // e.g. edge x→r with both colored r, r flagged, x not, yields (x, r, true).
              if (sameColor == 0 && onlyDstIfFinal) {
                Array[Any](array(0), array(1), array(5))
              } else {
                Array.empty
              }
          },
          p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
            Seq(nodeType, nodeType, PrimitiveCategory.BOOLEAN)
          )
        )
        .filter(row => row match {
          case array : Array[AnyRef] =>
            array.length > 0
        })
        .makeKVGraphRdd(Seq(0))
        .groupByKey(edgeRdd.partitions.length, () => new ColorAggrBuffer)

      // colorEdge is persisted before the count and the two joins below read it.
      if (0 == i % checkPointFrequency) {
        colorEdge.persist(true)
      } else {
        colorEdge.persist()
      }

      // Counts newly flagged vertices the same way calculateVertexNumber does; zero means the
      // flags stopped spreading.
      remaining = newVertexRdd
        .mapPartitionsWithIndex((index, part) =>
          Seq(Array(new LongWritable(part.size))).iterator,
          p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
            Seq(PrimitiveCategory.LONG)
          )
        )
        .makeKVGraphRdd(Seq())
        .groupByKey(1, () => new CountLongAggrBuffer)
        .makeGraphRdd()
        .rdd
        .mapPartitionsWithIndex((index, part) =>
          part.map(row => row.asInstanceOf[Array[_]](0).asInstanceOf[LongWritable].get)
        ).first()
      // The count above wrote this colorEdge, so the one it was built from is no longer read.
      if (lastColorEdge != null) lastColorEdge.unpersist()
      lastColorEdge = colorEdge

      // Updates the source-side flag: it stays or becomes true if the source is its own color, was
      // already flagged, or appears in newVertexRdd.
      colorEdge = colorEdge
        .makeKVGraphRdd(Seq(0))
        .join(
          Seq(newVertexRdd),
          (key, values) => {
            val leftElement = values(0).asInstanceOf[Seq[Array[AnyRef]]]
            val returnResult = leftElement.map(left => {
              val t1 = left(0).asInstanceOf[WritableComparable[Any]]
              val t2 = left(1).asInstanceOf[WritableComparable[Any]]
              val t3 = left(2).asInstanceOf[BooleanWritable].get
              val isColorRoot = t1.compareTo(t2) == 0
              val result = if (values(1).length > 0) {
                val right = values(1).head.asInstanceOf[Array[_]]
                val t4 = right(2).asInstanceOf[BooleanWritable].get
                isColorRoot || t3 || t4
              } else {
                isColorRoot || t3
              }
              (key,
                Array[Any](left(0), left(1), new BooleanWritable(result), left(3),
                  left(4), left(5)))
            })
            returnResult.iterator
          },
          p => p
        )
        .makeGraphRdd()

      // Same update for the destination side, keyed on column 3, so a vertex flagged as a source
      // is also flagged wherever it is a destination.
      colorEdge = colorEdge.makeKVGraphRdd(Seq(3))
        .join(
          Seq(newVertexRdd),
          (key, values) => {
            val leftElement = values(0).asInstanceOf[Seq[Array[AnyRef]]]
            val returnResult = leftElement.map(left => {
              val t1 = left(3).asInstanceOf[WritableComparable[Any]]
              val t2 = left(4).asInstanceOf[WritableComparable[Any]]
              val t3 = left(5).asInstanceOf[BooleanWritable].get
              val isColorRoot = t1.compareTo(t2) == 0
              val result = if (values(1).length > 0) {
                val right = values(1).head.asInstanceOf[Array[_]]
                val t4 = right(2).asInstanceOf[BooleanWritable].get
                isColorRoot || t3 || t4
              } else {
                isColorRoot || t3
              }
              (key,
                Array[Any](left(0), left(1), left(2), left(3), left(4),
                  new BooleanWritable(result)))
            })
            returnResult.iterator
          },
          p => p
        )
        .makeGraphRdd()

      i += 1
    }

    // Splits each edge into its two endpoint rows and merges per vertex, so a vertex is flagged if
    // any of its rows is; only vertices on a remaining edge are kept.
    sccWorkVertices = colorEdge
      .mapPartitionsWithIndex((index, part) =>
        part.flatMap {
          case array: Array[AnyRef] =>
            Seq(
              Array[Any](array(0), array(1), array(2)),
              Array[Any](array(3), array(4), array(5)))
        },
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, nodeType, PrimitiveCategory.BOOLEAN)
        )
      )
      .makeKVGraphRdd(Seq(0))
      .groupByKey(edgeRdd.partitions.length, () => new ColorAggrBuffer)
  }

  /**
   * Counts remaining outgoing edges per source; a vertex with none gets no row, which trim relies
   * on.
   */
  def outdegree(edgeRdd: GraphRDD): GraphRDD = {
    val nodeType = this.nodeType
    edgeRdd
      .mapPartitionsWithIndex((index, part) =>
        part.map(row => row match {
          case array: Array[AnyRef] =>
            Array[Any](array(0), new LongWritable(1))
        }),
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, PrimitiveCategory.LONG)
        ))
      .makeKVGraphRdd(Seq(0))
      .groupByKey(edgeRdd.partitions.length, () => new LongDegreeAggrBuffer)
      .makeGraphRdd()
  }

  /**
   * Counts remaining incoming edges per destination; a vertex with none gets no row.
   */
  def indegree(edgeRdd: GraphRDD): GraphRDD = {
    val nodeType = this.nodeType
    edgeRdd
      .mapPartitionsWithIndex((index, part) =>
        part.map(row => row match {
          case array: Array[AnyRef] =>
            Array[Any](array(1), new LongWritable(1))
        }),
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, PrimitiveCategory.LONG)
        ))
      .makeKVGraphRdd(Seq(0))
      .groupByKey(edgeRdd.partitions.length, () => new LongDegreeAggrBuffer)
      .makeGraphRdd()
  }

  /**
    * @param vertexRdd: GraphRDD include the all vertices
    * @return the num of vertices
    */
  def calculateVertexNumber(vertexRdd: GraphRDD): Long = {
    // Each partition emits one row with its size, empty partitions emitting 0; the empty key puts
    // all rows under one group in a single partition, where CountLongAggrBuffer totals them and
    // first() reads that total.
    vertexRdd
      .mapPartitionsWithIndex((index, part)=>
        Seq(Array(new LongWritable(part.size))).iterator,
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(PrimitiveCategory.LONG)
        )
      )
      .makeKVGraphRdd(Seq())
      .groupByKey(1, () => new CountLongAggrBuffer)
      .makeGraphRdd()
      .rdd
      .mapPartitionsWithIndex((index, part) =>
        part.map(row => row.asInstanceOf[Array[_]](0).asInstanceOf[LongWritable].get)
      ).first()
  }

  /**
   * Only edgeRdd is unpersisted here.
   */
  override def resourceCleaner(): Unit = {
    edgeRdd.unpersist()
  }
}

object GraphStronglyConnectedComponentOperator {

  /**
    * Aggregate buffer for a vertex's color row; the final flags are or-ed together.
    */
  class ColorAggrBuffer extends GraphAggrBuffer {
    /**
     * Color fields are overwritten by each merged row, so the result holds the last row's vertex
     * and color.
     */
    var v1: Any = _
    var v2: Any = _
    /**
     * Starts false so a vertex with no flagged row stays unflagged.
     */
    var value: Boolean = false

    override def merge(o: scala.Any): Unit = {
      val row = o.asInstanceOf[Array[AnyRef]]
      v1 = row(0)
      v2 = row(1)
      // OR keeps the flag once any merged row carries true.
      value = value || row(2).asInstanceOf[BooleanWritable].get
    }

    /**
     * Emits (vertex, color, flag) in the same layout as the working vertex rows.
     */
    override def finishedAndGetResult(): Any = {
      Array(v1, v2, new BooleanWritable(value))
    }
  }

}
