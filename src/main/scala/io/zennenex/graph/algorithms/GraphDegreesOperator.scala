/*
 * Computes a (vertex, degree) table from an edge table given as source and destination columns.
 * operatorSchema checks the arguments and stores the vertex type, the degree type and the half
 * flag in transient fields, so it must run before operatorExecute, which reads them. Execution
 * drops edges that have a null endpoint, merges duplicate (src, dst) pairs, optionally mirrors
 * each edge and collects the distinct vertices. calculateDegrees then sums edge weights per vertex
 * and joins the sums onto the vertex set, using 0 for a vertex that got no sum.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import io.zennenex.graph.algorithms.GraphCommonUtils.{DistinctAggrBuffer, IntDegreeAggrBuffer, IntEdgeMergeAggrBuffer}
import io.zennenex.graph.shuffle.GraphKey
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.io.IntWritable

@Description(name = "graph_degree",
  value = "_FUNC_(srcColumn, dstColumn, type = ('in' | 'out' | 'both'), <half(Boolean) = false>)\n" +
    "return column name: (vertex, degree)")
class GraphDegreesOperator extends GraphOperator {
  @transient var nodeType: PrimitiveCategory = _
  @transient var calType: String = ""
  @transient var half: Boolean = false

  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    // The function takes two to four arguments: source, destination, a type string and an optional
    // half flag. The first two must have the same primitive category so that vertex keys from
    // either column compare alike.
    if (inputOIs.length < 2 || inputOIs.length > 4)
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, "graph_degree")
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory)
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Type for vertices must be equal.")
    nodeType = inputOIs(0).getPrimitiveCategory
    calType = getTypedConstant(GraphString, inputOIs, 2, "")
    if (calType != "in" && calType != "out" && calType != "both")
      throw new UDFArgumentException(ErrorMsg.ERROR_11302, "type must be one of ('in', 'out', 'both').")
    if (inputOIs.length == 4)
      half = getTypedConstant(GraphBoolean, inputOIs, 3, defaultValue = false)
    Array(
      GraphSchema("vertex", nodeType),
      GraphSchema("degree", GraphInt)
    )
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    val rowOI = rdd.rowOI
    // The field is copied into a local val so the closures below carry the value itself; the
    // @transient field would not be serialized with the operator.
    val nodeType = this.nodeType
    val filterSeq = Seq(0, 1)
    // Only columns 0 and 1 are checked, so an edge is dropped when either endpoint is null, before
    // it is keyed.
    val nonNullEdgeRdd = rdd.filter(row => GraphRDD.isNotNull(row, rowOI, filterSeq))
    // merge duplicate edges into (src, dst, 1)
    val mergeEdgeRdd = nonNullEdgeRdd
      .makeKVGraphRdd(Seq(0, 1))
      .mapKVPartitionsWithIndex((index, part) =>
        part.map { case (key: GraphKey, row) =>
        val fields = rowOI.getAllStructFieldRefs
        val srcField = fields.get(0)
        val srcNode = rowOI.getStructFieldData(row, srcField)
        val dstField = fields.get(1)
        val dstNode = rowOI.getStructFieldData(row, dstField)
        (key, Array(srcNode, dstNode, new IntWritable(1)))
      }, p => GraphOperatorUtilities
        .createStandardStructOIFromInceptorType(Seq(nodeType, nodeType, GraphInt.inceptorType)))
      .groupByKey(nonNullEdgeRdd.getReducerSize(nonNullEdgeRdd.partitions.length), () => new IntEdgeMergeAggrBuffer)

    // with half set, every edge is also added in reverse direction
    val edgesRdd = if (half)
      mergeEdgeRdd
        .mapPartitionsWithIndex((index, part) => part.flatMap { case (key: GraphKey, row: Array[Object]) =>
          // Each merged edge yields both directions with the same weight, so a single a->b becomes
          // (a, b, 1) and (b, a, 1).
          Seq(Array[Any](row(0), row(1), row(2)), Array[Any](row(1), row(0), row(2)))
        },
          p => p)
    else mergeEdgeRdd.makeGraphRdd()
    val vertexRdd = edgesRdd
      .mapPartitionsWithIndex((index, part) => part.flatMap { case row: Array[Object] =>
        // Both endpoints of every edge become one-column rows. Keyed by vertex and grouped with
        // the distinct buffer, they form the vertex list that is later joined against the degrees.
        Seq(Array[Any](row(0)), Array[Any](row(1)))
      },
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType)))
      .makeKVGraphRdd(Seq(0))
      .groupByKey(edgesRdd.partitions.length, () => new DistinctAggrBuffer)

    GraphDegreesOperator.calculateDegrees(vertexRdd, edgesRdd, half, calType, nodeType)
  }
}

object GraphDegreesOperator {
  def calculateDegrees(vertexRdd: KVGraphRDD, edgesRdd: GraphRDD, half: Boolean, calType: String, nodeType: PrimitiveCategory): GraphRDD = {
    // With half set, the edges are already mirrored, so counting at the destination alone gives
    // each vertex its undirected degree whatever calType is: a->b yields a=1 and b=1.
    val degreeSourceRdd = if (half || calType == "in")
      edgesRdd
        .mapPartitionsWithIndex({ (index, part) =>
          part.map { case row: Array[Object] => Array[Any](row(1), row(2)) }
        }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
          Seq(nodeType, PrimitiveCategory.INT)))
    else {
      if (calType == "out")
        edgesRdd
          .mapPartitionsWithIndex({ (index, part) =>
            part.map { case row: Array[Object] => Array[Any](row(0), row(2)) }
          }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
            Seq(nodeType, PrimitiveCategory.INT)))
      else
        // For 'both', the weight is credited to each endpoint, so a->b gives a=1 and b=1, while a
        // self-loop a->a gives a=2.
        edgesRdd
          .mapPartitionsWithIndex((index, part) =>
            part.flatMap { case row: Array[Object] => Seq(Array[Any](row(0), row(2)), Array[Any](row(1), row(2))) },
            p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
              Seq(nodeType, PrimitiveCategory.INT)))
    }

    val degreeRdd = degreeSourceRdd
      .makeKVGraphRdd(Seq(0))
      .groupByKey(degreeSourceRdd.partitions.length, () => new IntDegreeAggrBuffer)
    // vertices without any matching edge get degree 0
    vertexRdd
      .join(Seq(degreeRdd), { (key: GraphKey, values: Array[Seq[_]]) =>
        val vertex = values(0).head.asInstanceOf[Array[Any]].head
        // An empty degree side means the vertex never appeared in the counted column. For example,
        // with 'in', the source-only vertex a of a->b gets degree 0.
        if (values(1).length == 0)
          Seq((key, Array(vertex, new IntWritable(0)))).iterator
        else Seq((key, values(1).head)).iterator
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
        Seq(nodeType, GraphInt.inceptorType)))
      .makeGraphRdd()
  }
}
