/*
 * Tests how OperatorDAG runs jobs created inside nested operator scopes. The plan helper builds
 * one outer scope whose job sums the results of two inner scopes' jobs. When the DAG is enabled,
 * jobs wait until runJobs and take the inner jobs as parents; when disabled, each job runs as soon
 * as it is created. The tests also check that a scope holds at most one job and how a failing job
 * is handled.
 */
package io.zennenex.inceptor.dag

import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConversions._

import org.junit.Assert._
import org.junit.Test

class OperatorDAGTest {
  /**
   * Gets the scope number of each job as it runs (0 for the outer job), so tests can check the run
   * order and whether a job ran.
   */
  val ran = new ConcurrentLinkedQueue[Int]

  // outer scope 0 with inner scopes 1 and 2; the outer job adds up the inner results
  def plan(dag: OperatorDAG, failing: Int = -1): Unit = {
    dag.enterOperatorScope()
    for (i <- 1 to 2) {
      dag.enterOperatorScope()
      dag.createOperatorJob(() => {
        ran.add(i)
        if (i == failing) throw new IllegalStateException("boom")
        InceptorJobResult1Handler(i * 10)
      }, () => new InceptorJobResult1Handler[Int]())
      dag.exitOperatorScope()
    }
    dag.createOperatorJob(() => {
      ran.add(0)
      // Reads the results of scopes 1 and 2 (10 and 20) and returns 30, so it needs both inner
      // jobs to have run first.
      InceptorJobResult1Handler(Seq(1, 2).map(dag.getJobResultHandler(_).head.vs.head.asInstanceOf[Int]).sum)
    }, () => new InceptorJobResult1Handler[Int]())
    dag.exitOperatorScope()
  }

  @Test def enabledDefersJobsWithInnerScopesAsParents(): Unit = {
    val dag = new OperatorDAG(true)
    plan(dag)
    assertTrue(ran.isEmpty)
    assertEquals(Seq(0, 1), dag.jobsList.last.parent.map(_.jobId))
    dag.runJobs()
    assertEquals(0, ran.toSeq.last)
    assertEquals(Seq(30), dag.getJobResultHandler(0).head.vs)
  }

  @Test def disabledRunsEachJobAtOnce(): Unit = {
    val dag = new OperatorDAG(false)
    plan(dag)
    assertEquals(Seq(1, 2, 0), ran.toSeq)
    assertTrue(dag.jobsList.isEmpty)
    assertEquals(Seq(30), dag.getJobResultHandler(0).head.vs)
  }

  @Test def oneJobPerScope(): Unit = {
    val dag = new OperatorDAG(true)
    dag.enterOperatorScope()
    dag.createOperatorJob(() => InceptorJobVoidResultHandler, () => InceptorJobVoidResultHandler)
    try {
      dag.createOperatorJob(() => InceptorJobVoidResultHandler, () => InceptorJobVoidResultHandler)
      fail()
    } catch {
      case e: InceptorDAGException => assertTrue(e.getMessage.contains("multi jobs in one scope 0"))
    }
  }

  @Test def failureIsRethrownAfterCleanupAndStopsDependents(): Unit = {
    val dag = new OperatorDAG(true)
    var cleaned = false
    dag.setResourceCleanupHandler(() => cleaned = true)
    plan(dag, failing = 2)
    try {
      dag.runJobs()
      fail()
    } catch {
      case e: IllegalStateException => assertEquals("boom", e.getMessage)
    }
    assertTrue(cleaned)
    // The job of scope 2 throws, so the outer job that needs its result never starts.
    assertFalse(ran.contains(0))
  }
}
