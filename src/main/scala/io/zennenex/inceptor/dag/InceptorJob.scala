/*
 * Mutable record of one DAG node: its function, parent jobs, and the submission, completion and
 * failure flags that runner and worker threads share.
 */
package io.zennenex.inceptor.dag

private[dag] case class InceptorJob(func: () => InceptorJobResultHandler,
                                    jobId: Int, scopeId: Int, var parent: Seq[InceptorJob],
                                    var isSubmitted: Boolean = false, var isComplete: Boolean = false,
                                    var isFailed: Boolean = false,
                                    resultHandler: InceptorJobResultHandler,
                                    var failedReason: Throwable = null) {
  /**
   * With no parents this is vacuously true, so root jobs can be dispatched at once.
   */
  def isAllDepsSuccess: Boolean = {
    // isAllDepsSuccess == true iff there's no incomplete parent job or parent job has failed
    !parent.exists(ij => !ij.isComplete || ij.isFailed)
  }

  override def toString(): String = {
    s"Job $jobId ${func.toString}"
  }
}
