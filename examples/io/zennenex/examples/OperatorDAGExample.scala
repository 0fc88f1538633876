package io.zennenex.examples

import io.zennenex.inceptor.dag.{InceptorJobResult1Handler, OperatorDAG}

/**
 * Does the engine's part for the job DAG: an outer operator scope and two inner ones, one job each, the
 * outer job adding up the inner results. Run deferred (enabled) and at once (disabled), then once with a
 * failing inner job.
 */
object OperatorDAGExample {

  def plan(dag: OperatorDAG, failInner: Boolean): Int = {
    dag.enterOperatorScope()
    val outer = dag.currentScope()
    val inner = for (i <- 1 to 2) yield {
      dag.enterOperatorScope()
      val scope = dag.currentScope()
      dag.createOperatorJob(() => {
        println(s"  job of scope $scope runs on ${Thread.currentThread.getName}")
        if (failInner && i == 2) throw new IllegalStateException(s"inner job of scope $scope failed")
        InceptorJobResult1Handler((1 to 10 * i).sum)
      }, () => new InceptorJobResult1Handler[Int]())
      dag.exitOperatorScope()
      scope
    }
    dag.createOperatorJob(() => {
      val parts = inner.map(s => dag.getJobResultHandler(s).head.vs.head.asInstanceOf[Int])
      println(s"  job of scope $outer combines $parts")
      InceptorJobResult1Handler(parts.sum)
    }, () => new InceptorJobResult1Handler[Int]())
    dag.exitOperatorScope()
    outer
  }

  def run(enable: Boolean, failInner: Boolean): Unit = {
    println(s"DAG enabled=$enable failInner=$failInner")
    val dag = new OperatorDAG(enable)
    dag.setResourceCleanupHandler(() => println("  cleanup ran"))
    val outer = plan(dag, failInner)
    println(s"  planned, jobs deferred: ${dag.jobsList.map(j => s"${j.jobId}<-${j.parent.map(_.jobId).mkString(",")}")}")
    try {
      if (dag.isEnabled()) dag.runJobs()
      println(s"  result of scope $outer: ${dag.getJobResultHandler(outer).head.vs.head}")
    } catch {
      case e: Exception => println(s"  failed: $e")
    }
  }

  def main(args: Array[String]): Unit = {
    run(enable = true, failInner = false)
    run(enable = false, failInner = false)
    run(enable = true, failInner = true)
  }
}
