/*
 * Wraps each client statement. It writes an audit log line, puts the thread's Spark jobs in a job
 * group named after the session, and flags the session executing in the shared
 * InceptorEnv.activeSessions map while the parent call runs. A statement starting with "kill "
 * instead cancels the session it names.
 */
package io.zennenex.inceptor

import org.apache.hadoop.hive.conf.HiveConf

class GatedInceptorServerHandler(remoteClient: String,
                                 sessionID: String) extends InceptorServerHandler(sessionID) {

  override def execute(cmd: String): Unit = {
    val length = HiveConf.getIntVar(getHiveConf, HiveConf.ConfVars.INCEPTOR_MAX_SQL_SHOW_LENGTH)
    // A command at least as long as the configured limit is cut to its first length characters.
    if (length > cmd.length) logInfo(s"Audit Log: SessionID=$sessionID client=$remoteClient  cmd=$cmd")
    else logInfo(s"Audit Log: SessionID=$sessionID client=$remoteClient  cmd=" + cmd.substring(0, length))
    if (!cmd.startsWith("kill ")) {
      InceptorEnv.sc.setLocalProperty("spark.jobGroup.id", sessionID)
      InceptorEnv.activeSessions.synchronized {
        InceptorEnv.activeSessions.get(sessionID) match {
          case Some(x: InceptorCliSessionStatus) => x.isExecuting = true
          case _ =>
        }
      }
      // Clearing in finally keeps a failed statement from leaving the session marked busy. A
      // missing or differently typed entry throws here.
      try super.execute(cmd) finally {
        InceptorEnv.activeSessions.synchronized {
          InceptorEnv.activeSessions.get(sessionID) match {
            case Some(x: InceptorCliSessionStatus) => x.isExecuting = false
            case _ => throw new Exception("Active session cannot be any other type")
          }
        }
      }
    }
    else {
      logInfo(s"killing group - $cmd")
      // Splits on whitespace or on a semicolon with optional leading whitespace, so "kill s1;"
      // gives "kill", "s1" and index 1 is "s1".
      val sessionIDToCancel = cmd.split("""\s+|\s*;""")(1)
      cancelSessionByID(sessionIDToCancel)
    }
  }

  override def startExecution(): Unit = {

    logInfo(s"Audit Log: SessionID=$sessionID client=$remoteClient  with pre-parsed SQL")
    InceptorEnv.sc.setLocalProperty("spark.jobGroup.id", sessionID)
    InceptorEnv.activeSessions.synchronized {
      InceptorEnv.activeSessions.get(sessionID) match {
        case Some(x: InceptorCliSessionStatus) => x.isExecuting = true
        case _ =>
      }
    }
    try super.startExecution() finally {
      InceptorEnv.activeSessions.synchronized {
        InceptorEnv.activeSessions.get(sessionID) match {
          case Some(x: InceptorCliSessionStatus) => x.isExecuting = false
          case _ => throw new Exception("Active session cannot be any other type")
        }
      }
    }
  }
}
