// Stand-in for Hive's ReduceSinkDesc: the reduce keys and their order string ('+' ascending, '-'
// descending, one character per key).
package org.apache.hadoop.hive.ql.plan

class ReduceSinkDesc(keyCols: java.util.List[ExprNodeDesc], order: String) extends Serializable {
  def getOrder: String = order
}
