/*
 * String keys and labels for stream SQL alerts, plus a case-insensitive check for "cancel".
 */
package io.zennenex.alert4j

object AlertForStreamSQL {
  val ERROR_MSG = "error"
  val STREAMSQL = "StreamSQL"
  val STREAM_ID = "streamId"
  val APPLICATION_NAME = "appName"
  val SQL = "sql"

  val enableAlertForCancelling = false
  val CANCEL = "cancel"

  def isCancelling(msg: String): Boolean = {
    msg.toLowerCase.contains(CANCEL)
  }
}
