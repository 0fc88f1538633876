// Stand-in for the vendor's Spark InceptorAggregatorArguments: the grouping settings read from a job conf.
package org.apache.spark

import _root_.io.zennenex.inceptor.InceptorConfVars
import org.apache.hadoop.hive.conf.HiveConf

class InceptorAggregatorArguments(hconf: HiveConf, partialRead: Boolean) {
  val zennenexOffheapTech: Boolean = InceptorConfVars.getBoolVar(hconf, InceptorConfVars.NGMR_GROUPBY_OFFHEAP)
  val zennenexTrieTech: Boolean = InceptorConfVars.getBoolVar(hconf, InceptorConfVars.NGMR_TRIE_KEY)
  val zennenexTrieKeyChunkMB: Int = InceptorConfVars.getIntVar(hconf, InceptorConfVars.NGMR_TRIE_KEYCHUNK_MB)
  val partial: Boolean = partialRead
  val partialFetchSize: Int = InceptorConfVars.getIntVar(hconf, InceptorConfVars.NGMR_PARTIAL_FETCH_SIZE)
}
