package io.zennenex.idbc

import io.zennenex.stargate.StargateReader
import org.apache.hadoop.hive.ql.metadata.Table

/**
 * Creates and drops the tables of one store (its router), found through ServiceLoader.
 */
trait StargateHandler {
  def handlerPriority(): StargateReader.Priority

  def router(): String

  def createTable(tableId: String, table: Table): Boolean

  def deleteTable(tableId: String, table: Table): Boolean

  def isTableExists(tableId: String): Boolean
}
