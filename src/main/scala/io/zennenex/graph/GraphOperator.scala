/*
 * Provides the base for graph algorithms exposed as Hive table-generating functions, and registers
 * the concrete algorithm classes under their SQL names. Hive calls initialize with the argument
 * inspectors: it rejects non-primitive arguments, keeps the rest in inputOIs and builds the output
 * row type from the subclass's operatorSchema. setParentOperator must run before preUdtfExecute,
 * which wraps the incoming RDD in a GraphRDD using the stored row inspector and operator,
 * normalizes it and hands it to the subclass's operatorExecute. Per-row process only forwards
 * rows, so the algorithm itself runs over the whole RDD in preUdtfExecute.
 */
package io.zennenex.graph

import io.zennenex.graph.algorithms._
import io.zennenex.inceptor.execution.UDTFOperator
import io.zennenex.inceptor.execution.opSerWrapper2op
import io.zennenex.inceptor.execution.serialization.OperatorSerializationWrapper
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{FunctionRegistry, UDFArgumentException}
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF
import org.apache.hadoop.hive.serde2.objectinspector._
import org.apache.spark.rdd.RDD

/**
 * The fields are transient, so serializing the function object does not carry them; they hold only
 * what initialize and setParentOperator assigned on the current instance.
 */
abstract class GraphOperator extends GenericUDTF {
  /**
   * Filled by initialize; entry i is the inspector of the i-th argument, which getTypedConstant
   * indexes by position.
   */
  @transient var inputOIs: Array[PrimitiveObjectInspector] = _
  @transient var op: OperatorSerializationWrapper[UDTFOperator] = _
  @transient var rowOI: StructObjectInspector = _

  /**
   * Also takes rowOI from the wrapper's soi; both op and rowOI stay null until this runs, and
   * preUdtfExecute reads both.
   */
  def setParentOperator(op: OperatorSerializationWrapper[UDTFOperator]): Unit = {
    this.op = op
    this.rowOI = this.op.soi
  }

  override def initialize(ois: Array[ObjectInspector]): StructObjectInspector = {

    // Reports the first non-primitive argument, e.g. arguments (INT, ARRAY, STRING) throw with
    // index 1 and category LIST.
    if (ois.exists(_.getCategory != ObjectInspector.Category.PRIMITIVE)) {
      val illegalColumn: ObjectInspector = ois.find(_.getCategory != ObjectInspector.Category.PRIMITIVE).get
      val illegalIdx: Int = ois.indexOf(illegalColumn)
      throw new UDFArgumentException(
        ErrorMsg.ERROR_11292,
        Array(illegalIdx.toString, illegalColumn.getCategory.toString)
      )
    }

    // The cast holds because the check above let only primitive inspectors through.
    inputOIs = ois.map(_.asInstanceOf[PrimitiveObjectInspector])

    // The output columns come from the subclass, so the row type can vary with the argument types.
    val outputSchema: Array[GraphSchema] = operatorSchema(inputOIs)
    GraphOperatorUtilities.createStandardStructOIFromSchema(outputSchema)

  }

  override def process(row: Array[AnyRef]): Unit = forward(row)

  override def close(): Unit = {}

  /**
    * the schema of operator implicated by input types
    *
    * @param inputOIs types of input columns
    * @return
    */
  def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema]

  /**
   * Subclass contract: receives the normalized graph and returns the result graph whose rows
   * become the function's output.
   */
  def operatorExecute(rdd: GraphRDD): GraphRDD

  def resourceCleaner(): Unit = {}

  def preUdtfExecute(rdd: RDD[_]) = {
    // Normalization happens before operatorExecute, so subclasses see only normalized input; the
    // plain RDD inside the result is returned.
    val graphRdd: GraphRDD = new GraphRDD(rdd, rowOI, op).normalizeGraphRDD()
    val resultRdd: GraphRDD = operatorExecute(graphRdd)
    resultRdd.rdd
  }

  /**
   * Only constant arguments are accepted; the literal is copied to a standard Java object, and any
   * non-constant argument, such as a column reference, throws ERROR_11293.
   */
  protected def getConstant(poi: PrimitiveObjectInspector): Any = {
    poi match {
      case c: ConstantObjectInspector => ObjectInspectorUtils.copyToStandardJavaObject(
        c.getWritableConstantValue,
        poi
      )
      case _ => throw new UDFArgumentException(ErrorMsg.ERROR_11293, Array[String]())
    }
  }

  final private def getTypedConstant[T](poi: PrimitiveObjectInspector, cast: Any => T): T = {
    try {
      cast(getConstant(poi))
    } catch {
      case e: Throwable => throw e
    }
  }

  /**
   * Reads optional trailing arguments by position: with two arguments and idx 3 it returns
   * defaultValue without any cast. A non-constant argument or a failing cast is rethrown as
   * ERROR_11294 carrying idx and the cause's message.
   */
  final protected def getTypedConstant[T](graphType: GraphType[T],
                                          pois: Array[PrimitiveObjectInspector],
                                          idx: Int, defaultValue: T): T = {
    try {
      if (idx >= pois.length) {
        defaultValue
      } else {
        getTypedConstant[T](pois(idx), graphType.cast(_))
      }
    } catch {
      case e: Throwable =>
        throw new UDFArgumentException(ErrorMsg.ERROR_11294, Array(idx.toString, e.getMessage))
    }
  }

  /**
   * Passes when the argument's category equals the inceptorType of any given schema; otherwise the
   * message lists the allowed categories joined by " or ", e.g. "INT or LONG".
   */
  def validType(poi: PrimitiveObjectInspector, schemas: GraphSchema*): Unit = {
    val inceptorSchema: Seq[PrimitiveObjectInspector.PrimitiveCategory] = schemas.map(_.columnType.inceptorType)
    if (!inceptorSchema.contains(poi.getPrimitiveCategory)) {
      throw new UDFArgumentException(
        ErrorMsg.ERROR_11295,
        Array(inceptorSchema.map(_.name()).mkString(" or "), poi.getTypeName)
      )
    }
  }

}

object GraphOperator {
  /**
   * Must run before queries use these names; each entry is registered as native with the class
   * Hive instantiates for that function.
   */
  def registGraphOperator(): Unit = {
    FunctionRegistry.registerGenericUDTF(true, "graph_pagerank", classOf[GraphPageRankOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_fastunfolding", classOf[GraphFastUnfoldingOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_shortestpath", classOf[GraphShortestPathOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_connected_component", classOf[GraphConnectedComponentOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_strongly_connected_component", classOf[GraphStronglyConnectedComponentOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_triangle_count", classOf[GraphTriangleCountingOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_global_cluster_coefficient", classOf[GraphGlobalClusterCoefficientOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_local_cluster_coefficient", classOf[GraphLocalClusterCoefficientOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_average_cluster_coefficient", classOf[GraphMeanClusterCoefficientOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_diameter", classOf[GraphDiameterOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_radius", classOf[GraphRadiusOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_eccentricity", classOf[GraphEccentricityOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_degree", classOf[GraphDegreesOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_kcore", classOf[GraphKCoresOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_allpair_shortestpath", classOf[GraphAllPairShortestPathOperator])
    FunctionRegistry.registerGenericUDTF(true, "graph_betweenness", classOf[GraphBetweennessOperator])
  }
}
