// Stand-in for Hive's GroupByDesc.
package org.apache.hadoop.hive.ql.plan

class GroupByDesc(keys: java.util.List[ExprNodeDesc], aggregators: java.util.List[AggregationDesc])
  extends Serializable {
  def getKeys: java.util.List[ExprNodeDesc] = keys

  def getAggregators: java.util.List[AggregationDesc] = aggregators
}
