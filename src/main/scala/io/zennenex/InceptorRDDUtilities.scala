/*
 * Groups shuffled reduce-side records into per-key value lists through a compressed bytes map, and
 * builds a cogrouped RDD whose tuning comes from Hive configuration. The combined iterator loads
 * its whole input into the map first, which may spill to temporary Spark disk blocks, and only
 * then hands back an iterator over the grouped entries. The spill settings are read from the Spark
 * configuration when the object is first used, so SparkEnv must already exist by then.
 */
package io.zennenex

import java.io.File
import java.util

import io.zennenex.inceptor.InceptorConfVars
import io.zennenex.inceptor.execution.ReduceKeyReduceSide
import io.zennenex.inceptor.optimization.RuntimeOptimizationUtilities
import io.zennenex.inceptor.util.{DiskFileGenerator, CompressedBytesMap, SpillableCompressedBytesMap}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.io.BytesWritable
import org.apache.spark.{InceptorAggregator, InceptorAggregatorArguments, Partitioner, SparkEnv, TaskContext}
import org.apache.spark.rdd.storage.{SparkBlockHelper, SparkMemFileGenerator}
import org.apache.spark.rdd.{ReduceKeyReduceSideCompressedCoGroupedRDD, RDD}
import org.apache.spark.storage.TempBlockId

import scala.collection.JavaConversions

object InceptorRDDUtilities {

  /**
   * Spilling is on unless spark.shuffle.spill is set to false; the spill size defaults to 1024 *
   * 1024 * 1024 = 1073741824.
   */
  private val externalSorting = SparkEnv.get.conf.getBoolean("spark.shuffle.spill", defaultValue = true)
  private val externalSortingSize =
    SparkEnv.get.conf.getInt("spark.shuffle.spill.size", 1024 * 1024 * 1024)

  /**
   * Drains the whole input before returning, so the first result is available only once every pair
   * has been stored; the result comes from getIteratorOnce and is meant to be read a single time.
   */
  def createInceptorCombinedIterator(iter : Iterator[(ReduceKeyReduceSide, Any)],
                                     context : TaskContext,
                                     hconf : HiveConf,
                                     partialRead : Boolean)
  : Iterator[(ReduceKeyReduceSide, util.ArrayList[BytesWritable])] = {
    val args = new InceptorAggregatorArguments(hconf, partialRead)
    val offheapFile =
      // Null means no off-heap generator is given to the map.
      if (args.zennenexOffheapTech) new SparkMemFileGenerator else null
    val bytesMap : CompressedBytesMap = if (externalSorting) {
      // The trie chunk setting is in MB and is passed in bytes, e.g. 64 becomes 67108864.
      val spillable = new SpillableCompressedBytesMap(1, offheapFile, externalSortingSize,
        new DiskFileGenerator {
          // Each spill file gets a fresh temporary block, so spills never share a file.
          override def generateFile(): File = {
            val block: TempBlockId = SparkBlockHelper.createTempBlock()
            SparkBlockHelper.createDiskFile(block)
          }
        }, args.zennenexTrieTech, args.zennenexTrieKeyChunkMB * 1024 * 1024)
      // A one-element array because the map holds a single input, slot 0.
      if (args.partial) {
        spillable.setAllowPartialFetchList(Array(true))
        spillable.setPartialFetchSize(args.partialFetchSize)
      }
      spillable
    } else {
      new CompressedBytesMap(1, offheapFile, args.zennenexTrieTech, args.zennenexTrieKeyChunkMB * 1024 * 1024)
    }
    bytesMap.setMetricsCallback(InceptorAggregator.getMetricsCallback(context))
    try {
      while (iter.hasNext) {
        val kv = iter.next()
        // Slot 0 is the only slot the map was created with.
        bytesMap.putValue(0, kv._1, kv._2, true)
      }
    } catch {
      // Whatever fails during loading, resourceClean runs before the error is rethrown, so a
      // half-filled map does not keep its resources.
      case ex : Throwable =>
        bytesMap.resourceClean()
        throw ex
    }
    // Slot 0 of each entry's values holds that key's list, cast to BytesWritable entries.
    JavaConversions.asScalaIterator(bytesMap.getIteratorOnce()).map(e =>
      (e.getKey, e.getValue()(0).asInstanceOf[util.ArrayList[BytesWritable]]))
  }

  /**
   * Only reads the join settings from hconf and passes them to the RDD constructor; partialId
   * defaults to null and referRDDIdx to the first RDD.
   */
  def createInceptorCoGroupedRDD(rdds : Seq[RDD[Tuple2[_, _]]],
                                 part : Partitioner,
                                 hconf : HiveConf,
                                 partialId : Array[Boolean] = null,
                                 parallelJoin : Boolean = false,
                                 canOmitMismatch : Boolean = false,
                                 referRDDIdx : Int = 0) = {
    val offheapTech = InceptorConfVars
    .getBoolVar(hconf, InceptorConfVars.NGMR_JOIN_OFFHEAP)
    val offTrieTech = InceptorConfVars
      .getBoolVar(hconf, InceptorConfVars.NGMR_TRIE_KEY)
    val offTrieKeyChunkMB = InceptorConfVars
      .getIntVar(hconf, InceptorConfVars.NGMR_TRIE_KEYCHUNK_MB)
    val safetySize = InceptorConfVars
      .getIntVar(hconf, InceptorConfVars.NGMR_SAFETY_SIZE_SINGLE_ENTRY)
    val partialSize = InceptorConfVars
      .getIntVar(hconf, InceptorConfVars.NGMR_PARTIAL_FETCH_SIZE)
    // Paladin is used only when the flag is set and the current job is not a streaming one.
    val usePaladin =
      InceptorConfVars.getBoolVar(hconf, InceptorConfVars.USE_PALADIN) &&
      !RuntimeOptimizationUtilities.getIsStreamingJob
    new ReduceKeyReduceSideCompressedCoGroupedRDD(
      rdds, part,
      offheapTech,
      offTrieTech,
      safetySize,
      partialSize,
      partialId,
      parallelJoin,
      offTrieKeyChunkMB,
      usePaladin,
      canOmitMismatch,
      referRDDIdx)
  }

}
