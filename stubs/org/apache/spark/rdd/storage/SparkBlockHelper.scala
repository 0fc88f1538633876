// Stand-in for the vendor's Spark SparkBlockHelper: row blocks and temp files in the block manager.
package org.apache.spark.rdd.storage

import java.io.File

import org.apache.spark.SparkEnv
import org.apache.spark.storage._

object SparkBlockHelper {
  def createRddBlock(rddId: Int, index: Int): RDDBlockId = RDDBlockId(rddId, index)

  /** Stores every element, in order, as a disk block known to the master. */
  def createRddBlockFile(id: BlockId, it: Iterator[_]): Unit =
    SparkEnv.get.blockManager.putIterator(id, it.asInstanceOf[Iterator[Any]], StorageLevel.DISK_ONLY, tellMaster = true)

  def getRddBlock(id: BlockId): Option[BlockResult] = SparkEnv.get.blockManager.get(id)

  def createTempBlock(): TempBlockId = TempBlockId(java.util.UUID.randomUUID())

  def createDiskFile(id: TempBlockId): File = SparkEnv.get.blockManager.diskBlockManager.getFile(TempLocalBlockId(id.id))
}
