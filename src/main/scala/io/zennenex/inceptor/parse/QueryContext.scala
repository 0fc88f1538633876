package io.zennenex.inceptor.parse

import java.util.UUID

import org.apache.hadoop.hive.ql.Context

/**
 * The context of one statement: its command text and an id unique to this execution.
 */
class QueryContext extends Context {
  private val executionId = UUID.randomUUID.toString

  def getExecutionId: String = executionId
}
