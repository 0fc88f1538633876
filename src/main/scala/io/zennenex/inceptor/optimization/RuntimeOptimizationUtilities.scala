package io.zennenex.inceptor.optimization

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.conf.HiveConf

object RuntimeOptimizationUtilities {
  /** True while the running job is a streaming job. */
  @volatile var isStreamingJob: Boolean = false

  def getIsStreamingJob: Boolean = isStreamingJob

  /** Whether the query runs as a local, driver-side job (hive.exec.mode=local). */
  def isLocalMode(conf: Configuration): Boolean =
    "local".equalsIgnoreCase(HiveConf.getVar(conf, HiveConf.ConfVars.HIVEEXECMODE))
}
