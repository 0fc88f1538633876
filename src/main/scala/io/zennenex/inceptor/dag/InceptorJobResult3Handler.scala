/*
 * Typed triple of job results, also held in the base sequence; the empty constructor uses nulls.
 */
package io.zennenex.inceptor.dag

case class InceptorJobResult3Handler[A: ClassManifest, B: ClassManifest, C: ClassManifest](var v1: A, var v2: B, var v3: C)
  extends InceptorJobResultHandler(Seq[Any](v1, v2, v3)) {
  def this() = this(null.asInstanceOf[A], null.asInstanceOf[B], null.asInstanceOf[C])
}
