package io.zennenex.inceptor.execution

import org.apache.hadoop.hive.ql.plan.ExprNodeDesc

/**
 * Sorts the reduce-side rows by its keys, unless the scan's store already delivered them sorted.
 */
class ExtractOperator(keys: java.util.List[ExprNodeDesc]) extends Operator[ExprNodeDesc] {
  var orderKeyPushedDown = false

  def getKeys: java.util.List[ExprNodeDesc] = keys
}
