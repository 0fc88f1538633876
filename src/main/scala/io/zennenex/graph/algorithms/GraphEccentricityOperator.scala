/*
 * Computes each vertex's eccentricity from (src, dst) edge rows, either estimated or exact.
 * operatorSchema accepts two or three arguments and requires both vertex columns to share one
 * primitive category. It also reads the optional constant estimate flag, which defaults to true,
 * and chooses the output schema from it. operatorExecute calls GraphDiameterOperator's biased or
 * unbiased routine according to that flag. It then reduces each resulting row to its vertex and
 * eccentricity.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph._
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.objectinspector.{PrimitiveObjectInspector, StructObjectInspector}

@Description(name = "graph_eccentricity",
  value =
    """_FUNC_(src, dst, <estimate(Boolean)> = true)
result column name: (vertex, eccentricity)""")
class GraphEccentricityOperator extends GraphOperator {

  @transient
  var nodeType: PrimitiveCategory = _

  @transient
  var estimate: Boolean = _

  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    if (inputOIs.length < 2 || inputOIs.length > 3)
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, Array("graph_eccentricity"))
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory)
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, Array("Type for vertices must be equal."))
    else nodeType = inputOIs(0).getPrimitiveCategory
    // The third argument is read as a Boolean constant. If it is absent the value is true, so
    // graph_eccentricity(a, b) estimates and graph_eccentricity(a, b, false) computes exactly.
    estimate = getTypedConstant(GraphBoolean, inputOIs, 2, true)
    if (estimate) {
      // In estimate mode vertices are reported as strings whatever their input type.
      Array(GraphSchema("vertex", GraphString), GraphSchema("eccentricity", GraphInt))
    } else {
      Array(GraphSchema("vertex", nodeType), GraphSchema("eccentricity", GraphInt))
    }
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    // This must match the schema chosen in operatorSchema: STRING when estimating, otherwise the
    // stored input category.
    val nodeType = if (estimate) PrimitiveCategory.STRING else this.nodeType
    val rowOI = rdd.rowOI
    val (messageRdd, vertexSize) = if (estimate) {
      GraphDiameterOperator.doBiasedDiameter(nodeType, rowOI, rdd)
    } else {
      GraphDiameterOperator.doUnBiasedDiameter(nodeType, rowOI, rdd)
    }
    // keep the vertex (column 0) and its eccentricity (column 2)
    messageRdd.mapPartitionsWithIndex((index, part) => {
      part.map {
        // Column 1 of the diameter routine's rows is dropped. The vertex and eccentricity columns
        // are kept.
        case os: Array[Any] => Array(os(0), os(2))
      }
    }, (p: StructObjectInspector) => {
      GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, PrimitiveCategory.INT))
    })
  }

}
