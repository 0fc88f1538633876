/*
 * Shared singleton handler for jobs with no results, holding an empty sequence.
 */
package io.zennenex.inceptor.dag

case object InceptorJobVoidResultHandler
  extends InceptorJobResultHandler(Nil)
