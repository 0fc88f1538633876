/*
 * Computes connected components for a Hive graph function: each (src, dst) edge row produces rows
 * pairing a vertex with the identity of its component. operatorSchema must run before
 * operatorExecute, because it checks that both arguments share one primitive category and stores
 * that category in nodeType. operatorExecute drops edges with a null endpoint, deduplicates the
 * rest, caches them and passes them to the shared connectedComponent routine with
 * EdgeDirection.EITHER.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector

@Description(name = "graph_connected_component",
  value =
    """_FUNC_(src, dst)
result column names: (vertex, identity)""")
class GraphConnectedComponentOperator extends GraphOperator {

  @transient
  var nodeType: PrimitiveCategory = _

  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    // Exactly two arguments are accepted, the source and destination columns.
    if (inputOIs.length != 2) throw new UDFArgumentException(ErrorMsg.ERROR_11301, Array("graph_connected_component"))
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory)
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, Array("Type for vertices must be equal."))
    else nodeType = inputOIs(0).getPrimitiveCategory
    Array(GraphSchema("vertex", nodeType), GraphSchema("identity", nodeType))
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    // The field is @transient and is skipped by serialization, so its value is taken into a local
    // here.
    val nodeType = this.nodeType
    val rowOI = rdd.rowOI
    val filterSeq = Seq(0, 1)
    // drop edges whose source or destination is null, then deduplicate them
    val nonNullEdgeRdd = rdd.filter(row => GraphRDD.isNotNull(row, rowOI, filterSeq))
      .makeKVGraphRdd(Seq(0, 1))
      .groupByKey(rdd.getReducerSize(rdd.partitions.length), () => new GraphCommonUtils.DistinctAggrBuffer)
    // The deduplicated edges are cached so this shuffle is not repeated if connectedComponent
    // reads them more than once.
    nonNullEdgeRdd.persist()
    GraphCommonUtils.connectedComponent(nonNullEdgeRdd.makeGraphRdd()
      , GraphCommonUtils.EdgeDirection.EITHER, nodeType)
  }
}
