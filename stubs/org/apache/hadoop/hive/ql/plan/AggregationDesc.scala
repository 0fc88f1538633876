// Stand-in for Hive's AggregationDesc.
package org.apache.hadoop.hive.ql.plan

/**
 * distinct is dropped here; Hive's keeps it for getDistinct.
 */
class AggregationDesc(genericUDAFName: String, parameters: java.util.List[ExprNodeDesc], distinct: Boolean)
  extends Serializable {
  def getGenericUDAFName: String = genericUDAFName

  def getParameters: java.util.List[ExprNodeDesc] = parameters
}
