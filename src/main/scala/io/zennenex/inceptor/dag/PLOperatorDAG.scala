/*
 * DAG variant that holds a function taking a streaming Time value.
 */
package io.zennenex.inceptor.dag

import org.apache.spark.streamsql.streaming.experimental.Time

class PLOperatorDAG(val func: Time => Unit) extends OperatorDAG(true, true)
