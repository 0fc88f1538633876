package io.zennenex.idbc

import io.zennenex.store.FileTableStore
import org.apache.hadoop.io.{Text, Writable}

/** One table of a store, as shipped to the executors that read it. */
class StargateDatasource(store: FileTableStore, tableId: String) extends Serializable {
  def records(): Iterator[Writable] = store.scan(tableId).map(new Text(_))
}
