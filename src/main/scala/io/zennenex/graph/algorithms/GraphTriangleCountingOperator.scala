/*
 * Counts triangles in a graph given as a table of (src, dst) edge rows, exposed to Hive as
 * graph_triangle_count. operatorSchema must run first: it checks for two vertex columns of one
 * primitive type, stores that type in nodeType and declares a single long output column.
 * operatorExecute then turns the input into a deduplicated, symmetric edge set without self loops.
 * It also derives per-vertex degrees from those edges and passes both to
 * GraphCommonUtils.triangleCount.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.io.{LongWritable, WritableComparable}

@Description(name = "graph_triangle_count",
  value = "_FUNC_(src, dst)\n" +
    "result column names: (triangles)")
class GraphTriangleCountingOperator extends GraphOperator {
  @transient var nodeType: PrimitiveCategory = _

  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    if (inputOIs.length != 2) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, "graph_triangle_count")
    }
    else if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory) {
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Type for vertices must be equal.")
    }
    nodeType = inputOIs(0).getPrimitiveCategory
    Array[GraphSchema](GraphSchema("triangles", GraphLong))
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    // Copying the @transient field into a local lets the closures below capture the value, since
    // the field itself is not serialized with the operator.
    val nodeType = this.nodeType
    val rowOI = rdd.rowOI
    val filterSeq = Seq(0, 1)
    // Emit every edge in both directions, deduplicate them and drop self loops
    val nonNullEdges = rdd.filter(row => GraphRDD.isNotNull(row, rowOI, filterSeq))
      .mapPartitionsWithIndex((_, part) => part.flatMap {
        // Emitting both orientations makes the graph undirected, so (a, b) and (b, a) in the input
        // collapse to the same pair of rows after grouping.
        case inRow: Array[Any] =>
          Seq(Array[Any](inRow(0), inRow(1)), Array[Any](inRow(1), inRow(0)))
      }, p => p)
      .makeKVGraphRdd(Seq(0, 1))
      .groupByKey(rdd.getReducerSize(rdd.partitions.length), () => new GraphCommonUtils.DistinctAggrBuffer)
      .makeGraphRdd()
      .filter {
        case row: Array[Any] =>
          val left = row(0).asInstanceOf[WritableComparable[Any]]
          val right = row(1).asInstanceOf[WritableComparable[Any]]
          left.compareTo(right) != 0
      }
    // Each remaining directed row yields (source, 1) and is grouped by vertex, so a vertex with
    // neighbours b and c contributes two rows, matching its undirected degree.
    val degreeRDD = nonNullEdges.mapPartitionsWithIndex((_, part) => part.map(row =>
      Array[Any](row.asInstanceOf[Array[Any]](0), new LongWritable(1L))
    ), p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(nodeType, PrimitiveCategory.LONG)))
      .makeKVGraphRdd(Seq(0))
      .groupByKey(nonNullEdges.partitions.length, () => new GraphCommonUtils.LongDegreeAggrBuffer)

    GraphCommonUtils.triangleCount(nonNullEdges, degreeRDD, nodeType)
  }
}
