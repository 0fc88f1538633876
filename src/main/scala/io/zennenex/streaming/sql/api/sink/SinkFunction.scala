/*
 * Serializable abstract base whose subclasses implement invoke to consume values.
 */
package io.zennenex.streaming.sql.api.sink

abstract class SinkFunction extends Serializable {
  /**
   * Procedure syntax makes this return Unit; values arrive untyped as Any.
   */
  def invoke(value: Any)
}
