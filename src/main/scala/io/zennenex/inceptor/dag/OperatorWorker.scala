/*
 * Runs one job on its own thread and records either completion or the thrown failure, then always
 * enqueues the job for the runner.
 */
package io.zennenex.inceptor.dag

import java.util.concurrent.LinkedBlockingQueue

class OperatorWorker(job: InceptorJob, queue: LinkedBlockingQueue[InceptorJob]) extends Runnable {
  override def run(): Unit = {
    try {
      job.resultHandler.copy(job.func())
      job.isComplete = true
    } catch {
      case e: Throwable =>
        job.isFailed = true
        job.failedReason = e
    } finally {
      queue.put(job)
    }
  }
}
