package io.zennenex.inceptor.dag

import java.util.{Stack => JStack}

import org.apache.spark.Logging

import scala.collection.mutable
import scala.reflect.ClassTag

class OperatorDAG(var enable: Boolean, var lazyDagForStreaming: Boolean = false) extends Logging {
  private var jobId = 0
  private var scopeId = 0
  var unsupportedOperator: Seq[String] = Seq[String]()

  var jobsList: mutable.ArrayBuffer[InceptorJob] = mutable.ArrayBuffer[InceptorJob]()

  private var scopeStack: JStack[Int] = new JStack[Int]()
  private var scopeRelation: mutable.HashMap[Int, Int] = mutable.HashMap[Int, Int]()
  private var scope2JobId: mutable.HashMap[Int, Seq[Int]] = mutable.HashMap[Int, Seq[Int]]()
  private var jobResult: mutable.HashMap[Int, InceptorJobResultHandler] = mutable.HashMap[Int, InceptorJobResultHandler]()
  private[dag] var resourceCleanupHandler: () => Unit = _

  /**
   * Returns -1 when no scope has been entered, so jobs created outside every scope are keyed under
   * scope -1.
   */
  def currentScope(): Int = if (scopeStack.size() > 0) scopeStack.peek() else -1

  /**
   * Reset the dag so that we can use it in the next query
   *
   * @param enable To enable inceptor DAG mode or not
   */
  def reset(enable: Boolean): Unit = {
    // Only the flag and the unsupported-operator list are cleared; jobs, scopes and ids carry
    // over.
    this.enable = enable
    unsupportedOperator = Seq[String]()
  }

  def disable(): Unit = this.enable = false

  /**
   * Return whether inceptor dag mode is on or off
   *
   * @return Inceptor dag mode is on or off
   */
  def isEnabled(): Boolean = enable

  /**
   * The returned DAG takes over the current collections and counters by reference, while this
   * instance starts again from empty state with job and scope ids at 0.
   */
  def cloneAndReset(): OperatorDAG = {
    val oDag = new OperatorDAG(this.enable, this.lazyDagForStreaming)
    oDag.jobId = this.jobId
    oDag.scopeId = this.scopeId
    oDag.unsupportedOperator = this.unsupportedOperator
    oDag.jobsList = this.jobsList
    oDag.scopeStack = this.scopeStack
    oDag.scopeRelation = this.scopeRelation
    oDag.scope2JobId = this.scope2JobId
    oDag.jobResult = this.jobResult
    oDag.resourceCleanupHandler = this.resourceCleanupHandler

    this.jobId = 0
    this.scopeId = 0
    this.unsupportedOperator = Seq[String]()
    this.jobsList = mutable.ArrayBuffer[InceptorJob]()
    this.scopeStack = new JStack[Int]()
    this.scopeRelation = mutable.HashMap[Int, Int]()
    this.scope2JobId = mutable.HashMap[Int, Seq[Int]]()
    this.jobResult = mutable.HashMap[Int, InceptorJobResultHandler]()
    oDag
  }

  def setResourceCleanupHandler(resourceCleanupHandler: () => Unit): Unit = {
    this.resourceCleanupHandler = resourceCleanupHandler
  }

  def getJobResultHandler(scopeId: Int): Seq[InceptorJobResultHandler] = {
    scope2JobId.get(scopeId) match {
      case Some(ids) =>
        ids.map { id =>
          jobResult.get(id) match {
            case Some(r) => r
            case None => throw new InceptorDAGException(s"Can't find result for job $id")
          }
        }
      case None => throw new InceptorDAGException(s"Can't find job for scope $scopeId")
    }
  }

  /**
   * Add a job in the current operator scope
   *
   * @param job  Function for evaluate
   * @param constructor Creates the result handler of a deferred job
   */
  def createOperatorJob[T <: InceptorJobResultHandler: ClassTag](job: () => T, constructor: () => T): Unit = {
    val sid = currentScope()
    val jid = jobId
    // Only one job is allowed per scope, and the scope is claimed here even when the job runs
    // eagerly.
    scope2JobId.get(sid) match {
      case Some(u) =>
        throw new InceptorDAGException(s"We don't support multi jobs in one scope $sid")
      case None => scope2JobId += (sid -> Seq(jid))
    }
    if (enable) {
      // parents are the jobs of the scopes directly nested in this one
      val inceptorJob = InceptorJob(resultHandler = constructor(),
        func = job,
        jobId = jid,
        scopeId = sid,
        parent = jobsList.filter { ij =>
          // Every job already listed must belong to an entered scope; otherwise this throws.
          val id = scopeRelation.get(ij.scopeId) match {
            case Some(v) => v
            case None => throw new RuntimeException("Internal exception")
          }
          // Parents are found only among jobs already in jobsList, so inner scopes must create
          // their jobs before the enclosing one.
          id == sid
        }.toSeq)
      jobsList += inceptorJob
      jobResult += (jid -> inceptorJob.resultHandler)
    } else {
      // When disabled, the job runs now and never enters jobsList.
      val ir = job()
      jobResult += (jid -> ir)
    }
    jobId = jobId + 1
  }

  /**
   * Enter a new operator scope nested in the current one
   *
   */
  def enterOperatorScope(): Unit = {
    val psid = currentScope()
    // Scope ids only grow and are never reused after exit.
    scopeStack.push(scopeId)
    this.scopeRelation += (scopeId -> psid)
    scopeId = scopeId + 1
  }

  /**
   * Set current scope to parent scope
   */
  def exitOperatorScope(): Unit = {
    // Throws EmptyStackException if no scope is open.
    scopeStack.pop()
  }

  def runJobs(): Unit = {
    val runner = new OperatorDAGRunner(this)
    runner.run()
  }
}
