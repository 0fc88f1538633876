/*
 * Computes one global clustering coefficient for a graph given as rows of (src, dst) vertex pairs.
 * operatorSchema validates the two vertex columns and records their type, which operatorExecute
 * later needs to build intermediate schemas, so operatorSchema must run first. Execution turns
 * edges into a deduplicated undirected edge set, derives per-vertex degrees, passes both to
 * triangleCount, and divides three times the triangle total by the summed neighbour-pair counts.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.io.DoubleWritable
import org.apache.hadoop.hive.serde2.objectinspector.{PrimitiveObjectInspector, StructObjectInspector}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory._
import org.apache.hadoop.io.{LongWritable, WritableComparable}

@Description(
  name = "graph_global_cluster_coefficient",
  value = "_FUNC_(src, dst)\n" + "result column names: (coefficient)"
)
class GraphGlobalClusterCoefficientOperator extends GraphOperator {
  import GraphCommonUtils._

  /**
   * Written by operatorSchema and read by operatorExecute; marked transient so it is left out of
   * serialization.
   */
  @transient var nodeType: PrimitiveCategory = _
  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    // Exactly two columns are accepted: source and destination vertex.
    if (inputOIs.length != 2) {
      throw new UDFArgumentException(
        ErrorMsg.ERROR_11301,
        Array("graph_global_cluster_coefficient"))
    }
    // Both endpoints must share one primitive type because they are compared and grouped as the
    // same key type.
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory) {
      throw new UDFArgumentException(
        ErrorMsg.ERROR_11300,
        Array("Type for vertices must be equal."))
    }

    nodeType = inputOIs(0).getPrimitiveCategory
    Array(GraphSchema("coefficient", GraphDouble))
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    // Local copy lets the closures below capture only the value, not the operator.
    val nodeType = this.nodeType
    val rowOI = rdd.rowOI
    val filterSeq = Seq(0, 1)
    val nonNullEdgeRdd = rdd.filter(row => GraphRDD.isNotNull(row, rowOI, filterSeq))
      .mapPartitionsWithIndex((index, part) =>
        part.flatMap { case row: Array[AnyRef] =>
          // Each edge is emitted in both directions so the graph is treated as undirected.
          Seq(Array[Any](row(0), row(1)), Array[Any](row(1), row(0)))
        }, (p: StructObjectInspector) => p)
      .makeKVGraphRdd(Seq(0, 1))
      .groupByKey(rdd.getReducerSize(rdd.partitions.length), () => new DistinctAggrBuffer)
      .makeGraphRdd()
      .filter { case row: Array[AnyRef] =>
        // After grouping on (src, dst) removes duplicate pairs, self-loops are dropped here.
        val src = row(0).asInstanceOf[WritableComparable[Any]]
        val dst = row(1).asInstanceOf[WritableComparable[Any]]
        src.compareTo(dst) != 0
      }

    // Each directed row adds 1 for its source vertex, so grouping by vertex yields its degree.
    val degreePairs = nonNullEdgeRdd.mapPartitionsWithIndex((index, part) =>
      part.map(item => Array[Any](item.asInstanceOf[Array[AnyRef]](0), new LongWritable(1L))),
      (p: StructObjectInspector) =>
        GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, LONG)))
    val degreeRDD = degreePairs.makeKVGraphRdd(Seq(0))
      .groupByKey(nonNullEdgeRdd.partitions.length, () => new LongDegreeAggrBuffer)

    val triangleRDD = triangleCount(nonNullEdgeRdd, degreeRDD, nodeType)
    // Sums the first column of every triangle row, giving 0 when there are none.
    val triangleSize = triangleRDD.rdd.mapPartitionsWithIndex((index, part) =>
      part.map(row => row.asInstanceOf[Array[_]](0).asInstanceOf[LongWritable].get())
    ).fold(0L)(_ + _)

    // number of vertex pairs among each vertex's neighbours: degree * (degree - 1) / 2
    val tripleCounts = degreeRDD.makeGraphRdd().mapPartitionsWithIndex((index, part) =>
      part.map { case row: Array[AnyRef] =>
        // For example, degree 4 gives 4 * 3 / 2 = 6 pairs.
        val t = row(1).asInstanceOf[LongWritable].get()
        Array(new LongWritable(t * (t - 1) / 2))
      }, (p: StructObjectInspector) =>
        GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(LONG)))

    // An empty key puts every row into one group on a single reducer.
    tripleCounts
      .makeKVGraphRdd(Seq())
      .groupByKey(1, () => new CountLongAggrBuffer)
      .makeGraphRdd().mapPartitionsWithIndex((index, part) =>
        part.map { case row: Array[AnyRef] =>
          val t = row(0).asInstanceOf[LongWritable].get()
          // If t is 0, this double division yields NaN or infinity instead of throwing.
          Array(new DoubleWritable(triangleSize * 3.0 / t))
        }, (p: StructObjectInspector) =>
          GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(DOUBLE)))
  }
}
