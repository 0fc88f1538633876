// Stand-in for Hive's ReduceSinkDesc: the reduce keys and their order string ('+' ascending, '-'
// descending, one character per key).
package org.apache.hadoop.hive.ql.plan

class ReduceSinkDesc(keyCols: java.util.List[ExprNodeDesc], order: String) extends Serializable {
  def getKeyCols: java.util.List[ExprNodeDesc] = keyCols

  def getOrder: String = order
}
