/*
 * Per-session flag that the handler sets while holding the activeSessions lock.
 */
package io.zennenex.inceptor

class InceptorCliSessionStatus {
  var isExecuting: scala.Boolean = false
}
