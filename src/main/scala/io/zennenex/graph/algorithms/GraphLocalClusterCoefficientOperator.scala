/*
 * Computes, for each vertex of an edge list given as two vertex columns, a local clustering
 * coefficient: the share of pairs of its neighbours that are themselves linked. operatorSchema
 * must run first, since it checks the arguments and sets the vertex type and the directed and half
 * flags that operatorExecute reads. operatorExecute cleans the edges and passes them to the
 * companion object. There, degrees, neighbour pairs, closed pairs and the final ratio are built as
 * a chain of keyed joins and groupings over GraphRDDs, and a vertex count is returned with the
 * result.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import io.zennenex.graph.shuffle.GraphKey
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.serde2.io.DoubleWritable
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.io.{LongWritable, WritableComparable}
import GraphCommonUtils.{LongDegreeAggrBuffer,CountLongAggrBuffer,DistinctAggrBuffer}

@Description(name = "graph_local_cluster_coefficient",
  value = "_FUNC_(src, dst, <directed(Boolean) = false>, <half(Boolean) = false>)\n" +
    "result column names: (vertex, coefficient)")
class GraphLocalClusterCoefficientOperator extends GraphOperator {

  @transient var nodeType : PrimitiveCategory = _
  @transient var directed = false
  @transient var half = false

  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] ={
    // Accepts src and dst plus the two optional Boolean constants; fewer than two or more than
    // four arguments are rejected.
    if(inputOIs.length < 2 || inputOIs.length > 4){
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, "graph_local_cluster_coefficient")
    }
    if(inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory){
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Type for vertices must be equal.")
    }

    nodeType = inputOIs(0).getPrimitiveCategory
    // Missing constants at positions 2 and 3 fall back to false, so with two arguments the graph
    // is undirected and each edge is expected in both directions already.
    directed = getTypedConstant(GraphBoolean, inputOIs, 2, false)
    half = getTypedConstant(GraphBoolean, inputOIs, 3, false)

    Array(GraphSchema("vertex", nodeType), GraphSchema("coefficient", GraphDouble))
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    val u = nodeType
    val rowOI = rdd.rowOI
    val filterSeq = Seq(0, 1)
    // drops edges with a null end and self loops, then removes duplicate edges
    val nonNullEdgeRdd = rdd.filter{ row =>
        GraphRDD.isNotNull(row, rowOI, filterSeq) && {
          val items = row.asInstanceOf[Array[AnyRef]]
          val left = items(0).asInstanceOf[WritableComparable[Any]]
          val right = items(1).asInstanceOf[WritableComparable[Any]]
          // A compareTo result of zero means both ends are the same vertex, so self loops are
          // dropped here.
          left.compareTo(right) != 0
        }
      }.makeKVGraphRdd(Seq(0, 1))
      .groupByKey(rdd.getReducerSize(rdd.partitions.length), () => new DistinctAggrBuffer())
      .makeGraphRdd()

    // with half edges given, every edge is added in both directions
    val e = if(half){
      nonNullEdgeRdd.mapPartitionsWithIndex((index, part) =>
        part.flatMap{ case os: Array[AnyRef] => Seq(Array[Any](os(0), os(1)), Array[Any](os(1), os(0))) },
        p => p)
    }else nonNullEdgeRdd

    // Only the coefficient rows are returned; the vertex count in the second field is discarded.
    GraphLocalClusterCoefficientOperator.doLocalClusterCoefficient(e, u, directed)._1
  }

}

object GraphLocalClusterCoefficientOperator{
  def doLocalClusterCoefficient(e: GraphRDD,
                                u: PrimitiveCategory,
                                directed: Boolean): (GraphRDD, Long) = {
    // degree of every vertex
    val degreeRdd = if(directed){
      e.mapPartitionsWithIndex((index, part) =>
        part.flatMap{
          case os: Array[AnyRef] => Seq(Array[Any](os(0), new LongWritable(1L)), Array[Any](os(1), new LongWritable(1L)))
        },
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, PrimitiveCategory.LONG)))
        .makeKVGraphRdd(Seq(0))
        .groupByKey(e.getReducerSize(e.partitions.length), () => new LongDegreeAggrBuffer())
    }else{
      e.mapPartitionsWithIndex((index, part) =>
        part.map{ item => Array[Any](item.asInstanceOf[Array[AnyRef]](0), new LongWritable(1L)) },
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, PrimitiveCategory.LONG)))
        .makeKVGraphRdd(Seq(0))
        .groupByKey(e.getReducerSize(e.partitions.length), () => new LongDegreeAggrBuffer())
    }
    // only vertices with a degree above one can be part of a triangle
    val filterDegreeRdd = degreeRdd.filter{
      case (key: GraphKey, values: Array[AnyRef]) => values(1).asInstanceOf[LongWritable].get > 1
    }.mapKVPartitionsWithIndex((index, part) =>
      part.map{ case (key: GraphKey, values: Array[AnyRef]) => (key, Array[Any](values(0))) },
      p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u)))

    // Directed edges are mirrored and deduplicated so each vertex sees every neighbour whatever
    // the direction; undirected edges are already symmetric.
    val neighbourEdgeRdd = if(directed) {
      e.mapPartitionsWithIndex((index, part) =>
        part.flatMap{ case os: Array[AnyRef] => Seq(Array[Any](os(0), os(1)), Array[Any](os(1), os(0))) },
        p => p)
        .makeKVGraphRdd(Seq(0, 1))
        .groupByKey(e.partitions.length, () => new DistinctAggrBuffer())
        .makeGraphRdd()
    } else {
      e
    }

    // pairs of neighbours of the same vertex, together with that vertex
    val neighbourRdd = neighbourEdgeRdd.makeKVGraphRdd(Seq(0))
      .join(Seq(filterDegreeRdd),
        (key, values) => {
          // Only vertices that passed the degree filter produce pairs.
          if(values(1).length > 0){
            val right = values(1).head.asInstanceOf[Array[Any]](0)
            val left = values(0)
            left.iterator.flatMap{ l1 =>
              left.iterator.map{ l2 =>
                val t1 = l1.asInstanceOf[Array[Any]](1).asInstanceOf[WritableComparable[Any]]
                val t2 = l2.asInstanceOf[Array[Any]](1).asInstanceOf[WritableComparable[Any]]
                val cp = t1.compareTo(t2)
                // Undirected keeps pairs with t1 < t2, so neighbours a < b < c give (a,b), (a,c),
                // (b,c), each unordered pair once. Directed keeps every ordered pair of distinct
                // neighbours, six for the same three, so a→b and b→a are tested separately.
                // Rejected combinations emit an empty array, which the filter below removes.
                if((directed && cp != 0) || cp < 0){
                  (key, Array[Any](l1.asInstanceOf[Array[Any]](1), l2.asInstanceOf[Array[Any]](1), right))
                }else{
                  (key, Array.empty[Nothing])
                }
              }
            }
          }else{
            Seq.empty[(GraphKey, Array[Any])].iterator
          }
        },
        p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, u, u)),
        Array(true, false))
      .filter{ case (key: GraphKey, values: Array[AnyRef]) => values.length > 0 }
      .makeGraphRdd()
      .makeKVGraphRdd(Seq(0, 1))

    // number of closed triangles per vertex
    val tripletRdd = e.makeKVGraphRdd(Seq(0, 1)).join(Seq(neighbourRdd),
      (key, values) => {
        // Pair rows are re-keyed by (t1, t2), so they meet the edge t1→t2 here. When that edge
        // exists, each waiting centre vertex gets one count. Only the edge's existence is checked,
        // so several edge rows under one key don't multiply the count.
        if(values(0).length > 0 && values(1).length > 0){
          values(1).iterator.map{ item => (key, Array[Any](item.asInstanceOf[Array[Any]](2), new LongWritable(1L))) }
        }else Seq.empty[(GraphKey, Array[Any])].iterator
      },
      p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, PrimitiveCategory.LONG)),
      Array(false, true))
      .makeGraphRdd()
      .makeKVGraphRdd(Seq(0))
      .groupByKey(e.partitions.length, () => new LongDegreeAggrBuffer())

    // Every degree row yields an output row. Vertices without a closed pair, including all of
    // degree 1, get 0.0, which also keeps a zero deg - 1 out of the denominator.
    val result = degreeRdd.join(Seq(tripletRdd),
      (key, values) => {
        val left = values(0).head.asInstanceOf[Array[Any]].head
        val coefficient = if(values(1).length > 0){
            val deg = values(0).head.asInstanceOf[Array[Any]](1).asInstanceOf[LongWritable].get
            val tri = values(1).head.asInstanceOf[Array[Any]](1).asInstanceOf[LongWritable].get
            // Directed divides closed ordered pairs by deg(deg-1); undirected doubles the
            // unordered count. Example: undirected degree 3 with 2 linked neighbour pairs gives 2
            // * 2.0 / 6 ≈ 0.667.
            if(directed) tri * 1.0 / (deg * (deg-1))
            else tri * 2.0 / (deg * (deg-1))
          }else 0.0
        Seq((key, Array[Any](left, new DoubleWritable(coefficient)))).iterator
      },
      p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, PrimitiveCategory.DOUBLE)))

    // Each partition reports its number of degree rows, one per vertex key, and a grouping on one
    // reducer combines these into the total returned as the second value.
    val graphSize = degreeRdd.mapPartitionsWithIndex((index, part) =>
      Seq(Array(new LongWritable(part.length))).iterator,
      p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.LONG)))
      .makeKVGraphRdd(Seq())
      .groupByKey(1, () => new CountLongAggrBuffer())
      .makeGraphRdd()
      .rdd
      .mapPartitionsWithIndex((index, part) =>
        part.map(row => row.asInstanceOf[Array[Any]](0).asInstanceOf[LongWritable].get))
      .first()
    (result.makeGraphRdd(), graphSize)
  }
}
