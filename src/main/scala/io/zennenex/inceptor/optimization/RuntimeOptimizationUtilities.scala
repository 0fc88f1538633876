package io.zennenex.inceptor.optimization

object RuntimeOptimizationUtilities {
  /** True while the running job is a streaming job. */
  @volatile var isStreamingJob: Boolean = false

  def getIsStreamingJob: Boolean = isStreamingJob
}
