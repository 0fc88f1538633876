// Stand-in for the vendor's Spark InceptorAggregator: reports spills of the bytes maps to the task's metrics.
package org.apache.spark

object InceptorAggregator {
  def getMetricsCallback(context: TaskContext): (Long, Long) => Unit = { (memoryBytes, diskBytes) =>
    context.taskMetrics().incMemoryBytesSpilled(memoryBytes)
    context.taskMetrics().incDiskBytesSpilled(diskBytes)
  }
}
