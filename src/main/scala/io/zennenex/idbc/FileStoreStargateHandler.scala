/*
 * Serves one named router by delegating table creation, deletion and existence checks to a
 * `FileTableStore`; the `Table` arguments are not used. The priority is always High.
 */
package io.zennenex.idbc

import io.zennenex.stargate.StargateReader
import io.zennenex.store.FileTableStore
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.metadata.Table

/** Creates and drops the tables of the store behind the router. */
abstract class FileStoreStargateHandler(routerName: String) extends StargateHandler {
  /**
   * The store is opened once, with a fresh `HiveConf`, when the handler is constructed.
   */
  private val store = FileTableStore(new HiveConf(), routerName)

  override def handlerPriority(): StargateReader.Priority = StargateReader.High

  override def router(): String = routerName

  override def createTable(tableId: String, table: Table): Boolean = store.createTable(tableId)

  override def deleteTable(tableId: String, table: Table): Boolean = store.deleteTable(tableId)

  override def isTableExists(tableId: String): Boolean = store.isTableExists(tableId)
}
