/*
 * Computes one mean local clustering coefficient from an edge list. operatorSchema checks the
 * arguments and stores the vertex type and the directed and half flags, so it must run before
 * operatorExecute reads them. operatorExecute drops rows with a null end or a self loop and
 * removes duplicate edges. It can mirror each edge, then hands the edges to
 * doLocalClusterCoefficient. It folds the per-vertex values into one row and divides that by the
 * size the call returns.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import io.zennenex.graph.GraphOperatorUtilities._
import io.zennenex.graph.algorithms.GraphCommonUtils.{CountDoubleAggrBuffer, DistinctAggrBuffer}
import io.zennenex.graph.algorithms.GraphLocalClusterCoefficientOperator.doLocalClusterCoefficient
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.io.DoubleWritable
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory._
import org.apache.hadoop.io.WritableComparable

@Description(
  name = "graph_average_cluster_coefficient",
  value = """_FUNC_(src, dst, <directed(Boolean) = false>, <half(Boolean) = false>)
result column names: (coefficient)""")
class GraphMeanClusterCoefficientOperator extends GraphOperator {
  @transient var nodeType: PrimitiveObjectInspector.PrimitiveCategory = _
  @transient var directed: Boolean = _
  @transient var half: Boolean = _

  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    if (inputOIs.length < 2 || inputOIs.length > 4) {
      throw new UDFArgumentException(
        ErrorMsg.ERROR_11301,
        Array[String]("graph_average_cluster_coefficient"))
    }

    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory) {
      throw new UDFArgumentException(
        ErrorMsg.ERROR_11300,
        Array[String]("Type for vertices must be equal."))
    }

    nodeType = inputOIs(0).getPrimitiveCategory
    // Positions 2 and 3 are optional Boolean constants that default to false, so two arguments
    // mean undirected and not mirrored.
    directed = getTypedConstant(GraphBoolean, inputOIs, 2, false)
    half = getTypedConstant(GraphBoolean, inputOIs, 3, false)

    Array(GraphSchema("coefficient", GraphDouble))
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    // Local copies let the closures below capture plain values instead of this, whose @transient
    // fields would be unset on executors.
    val nodeType = this.nodeType
    val rowOI = rdd.rowOI
    val filterSeq = Seq(0, 1)
    val directed = this.directed

    // distinct edges with both ends present and no self loops.
    val nonNullEdgeRdd = rdd
      .filter { row =>
        val notNull = GraphRDD.isNotNull(row, rowOI, filterSeq)
        val items = row.asInstanceOf[Array[Any]]
        val left = items(0).asInstanceOf[WritableComparable[Any]]
        val right = items(1).asInstanceOf[WritableComparable[Any]]
        // only compared when both ends are present
        lazy val notSelfLoop = left.compareTo(right) != 0
        notNull && notSelfLoop
      }
      .makeKVGraphRdd(Seq(0, 1))
      .groupByKey(rdd.getReducerSize(rdd.partitions.length), () => new DistinctAggrBuffer())
      .makeGraphRdd()

    // with half, every edge is added in both directions.
    val edgeRdd = if (half) {
      nonNullEdgeRdd.mapPartitionsWithIndex(
        (index, part) => part.flatMap {
          // For example, the edge (a, b) yields the rows (a, b) and (b, a).
          case os: Array[Any] => Seq(Array[Any](os(0), os(1)), Array[Any](os(1), os(0)))
        },
        p => p)
    } else {
      nonNullEdgeRdd
    }

    val (resultRdd, size) = doLocalClusterCoefficient(edgeRdd, nodeType, directed)

    resultRdd
      .mapPartitionsWithIndex(
        (index, part) => part map { item =>
          // Column 1 of each result row holds a vertex's coefficient, and it becomes a one-column
          // DOUBLE row.
          Array[Any](item.asInstanceOf[Array[_]](1))
        },
        p => createStandardStructOIFromInceptorType(Seq(DOUBLE)))
      .makeKVGraphRdd(Seq())
      .groupByKey(1, () => new CountDoubleAggrBuffer())
      .makeGraphRdd()
      .mapPartitionsWithIndex(
        (index, part) => part map { case os: Array[Any] =>
          val t = os(0).asInstanceOf[DoubleWritable].get
          // For example, an aggregate of 1.5 with a size of 3 gives 0.5.
          Array(new DoubleWritable(t / size))
        },
        p => p)
  }
}
