/*
 * Reduce-sink node of the operator DAG, carrying only its ReduceSinkDesc.
 */
package io.zennenex.inceptor.execution

import org.apache.hadoop.hive.ql.plan.ReduceSinkDesc

class ReduceSinkOperator(conf: ReduceSinkDesc) extends Operator[ReduceSinkDesc] {
  def getConf(): ReduceSinkDesc = conf
}
