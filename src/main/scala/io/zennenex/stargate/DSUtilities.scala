/*
 * Helpers that give stargate code a table scan operator's storage handler, taken from its table,
 * and its local Hive configuration.
 */
package io.zennenex.stargate

import io.zennenex.inceptor.execution.TableScanOperator
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler

object DSUtilities {
  def getStorageHandler(tsOp: TableScanOperator): HiveStorageHandler = {
    tsOp.table.getStorageHandler()
  }

  def getHiveConf(tsOp: TableScanOperator): HiveConf = {
    tsOp.localHConf
  }
}
