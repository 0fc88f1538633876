/*
 * Wraps one mutable value as a single-element job result handler.
 */
package io.zennenex.inceptor.dag

import scala.reflect.ClassTag

case class InceptorJobResult1Handler[T: ClassTag](var v: T) extends InceptorJobResultHandler(Seq(v)) {
  /**
   * Starts with null, so the handler exists before its value is assigned.
   */
  def this() = this(null.asInstanceOf[T])
}
