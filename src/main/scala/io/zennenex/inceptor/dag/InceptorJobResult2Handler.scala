/*
 * Typed pair of job results; both values also fill the base sequence vs.
 */
package io.zennenex.inceptor.dag

case class InceptorJobResult2Handler[A: ClassManifest, B: ClassManifest](var v1: A, var v2: B)
  extends InceptorJobResultHandler(Seq[Any](v1, v2)) {
  def this() = this(null.asInstanceOf[A], null.asInstanceOf[B])
}
