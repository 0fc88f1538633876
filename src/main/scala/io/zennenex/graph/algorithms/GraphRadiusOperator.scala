/*
 * Computes the graph radius as a single INT column. operatorSchema accepts two or three arguments
 * and stores the vertex type and the estimate flag. operatorExecute runs either the biased or the
 * unbiased diameter pass from GraphDiameterOperator. It then reduces that pass's third column with
 * SmallestIntDiameterAggr in one group.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import io.zennenex.graph.GraphOperatorUtilities._
import io.zennenex.graph.algorithms.GraphDiameterOperator._
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory._

@Description(
  name = "graph_radius",
  value = """_FUNC_(src, dst, <estimate(Boolean) = true>)
result column name: (radius)""")
class GraphRadiusOperator extends GraphOperator {
  @transient var estimate: Boolean = _
  @transient var nodeType: PrimitiveObjectInspector.PrimitiveCategory = _

  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    if (inputOIs.length < 2 || inputOIs.length > 3) {
      throw new UDFArgumentException(
        ErrorMsg.ERROR_11301,
        Array[String]("graph_radius"))
    }

    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory) {
      throw new UDFArgumentException(
        ErrorMsg.ERROR_11300,
        Array[String]("Type for vertices must be equal."))
    }

    nodeType = inputOIs(0).getPrimitiveCategory
    // The optional third argument defaults to true, so the biased pass runs unless false is
    // passed.
    estimate = getTypedConstant(GraphBoolean, inputOIs, 2, true)
    Array(GraphSchema("radius", GraphInt))
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    val nodeType = this.nodeType
    val rowOI = rdd.rowOI
    // Only the message rdd is used, and the second value of the returned pair is discarded.
    val (messageRdd, _) = if (estimate) {
      doBiasedDiameter(nodeType, rowOI, rdd)
    } else {
      doUnBiasedDiameter(nodeType, rowOI, rdd)
    }

    messageRdd
      .mapPartitionsWithIndex(
        (index, part) => part map { case os: Array[Any] =>
          // The third column of each message row is kept and typed INT for the aggregation.
          Array[Any](os(2))
        },
        p => createStandardStructOIFromInceptorType(Seq(INT)))
      .makeKVGraphRdd(Seq())
      .groupByKey(1, () => new SmallestIntDiameterAggr())
      .makeGraphRdd()
  }
}
