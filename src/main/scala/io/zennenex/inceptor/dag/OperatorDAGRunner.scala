/*
 * Runs a DAG's jobs on threads, starting each job once all its parents have succeeded and
 * dispatching more as finished jobs arrive on a shared queue. A failure rethrows its cause, and
 * cleanup runs either way.
 */
package io.zennenex.inceptor.dag

import java.util.concurrent.LinkedBlockingQueue

case class OperatorDAGRunner(oDAG: OperatorDAG) {
  val finishedQueue = new LinkedBlockingQueue[InceptorJob]()

  def dispatchJob(): Unit = {
    val workers = oDAG.jobsList.filter(ij => !ij.isSubmitted && !ij.isComplete && ij.isAllDepsSuccess)
      .map(job => {
        // Set before the thread starts so that later dispatch passes skip this job.
        job.isSubmitted = true
        new Thread(new OperatorWorker(job, finishedQueue))
      })
    workers.foreach(_.start())
  }

  def run(): Unit = {
    var metError = false
    var finishedTask = 0
    try {
      dispatchJob()
      while (!metError && finishedTask < oDAG.jobsList.size) {
        val job = finishedQueue.take()
        finishedTask += 1
        if (job.isFailed) {
          metError = true
          throw job.failedReason
        }
        dispatchJob()
      }
    } finally {
      if (oDAG.resourceCleanupHandler != null) {
        oDAG.resourceCleanupHandler()
      }
    }
  }
}
