package io.zennenex.idbc

import io.zennenex.stargate.StargateReader
import io.zennenex.store.FileTableStore
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.metadata.Table

/** Creates and drops the tables of the hyperdrive store. */
class HyperdriveStargateHandler extends StargateHandler {
  private val store = FileTableStore(new HiveConf(), router())

  override def handlerPriority(): StargateReader.Priority = StargateReader.High

  override def router(): String = "hyperdrive"

  override def createTable(tableId: String, table: Table): Boolean = store.createTable(tableId)

  override def deleteTable(tableId: String, table: Table): Boolean = store.deleteTable(tableId)

  override def isTableExists(tableId: String): Boolean = store.isTableExists(tableId)
}
