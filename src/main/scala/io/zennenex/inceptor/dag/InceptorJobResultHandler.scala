/*
 * Serializable holder of untyped job results; copy replaces vs with another handler's sequence.
 */
package io.zennenex.inceptor.dag

class InceptorJobResultHandler(var vs: Seq[Any]) extends Serializable {
  def this() = this(Nil)

  def copy(other: InceptorJobResultHandler) = vs = other.vs
}
