package io.zennenex.inceptor.server

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.{List => JList}

import io.zennenex.inceptor.{GatedInceptorServerHandler, InceptorCliSessionStatus, InceptorEnv}
import org.apache.hadoop.hive.metastore.api.Schema
import org.apache.hadoop.hive.ql.session.SessionState
import org.apache.hive.service.cli.CLIService

/**
 * The sessions of both servers: each has a GatedInceptorServerHandler, registered in
 * InceptorEnv.activeSessions while it is open, which runs its statements and fetches.
 */
class InceptorCLIService extends CLIService {
  private val sessions = new ConcurrentHashMap[String, (GatedInceptorServerHandler, SessionState)]

  def openSession(clientAddress: String): String = {
    val sessionId = UUID.randomUUID.toString
    val handler = new GatedInceptorServerHandler(clientAddress, sessionId)
    InceptorEnv.activeSessions.synchronized {
      InceptorEnv.activeSessions(sessionId) = new InceptorCliSessionStatus
    }
    sessions.put(sessionId, (handler, SessionState.get))
    sessionId
  }

  /** The session's handler, with the session's SessionState made the calling thread's. */
  private def handler(sessionId: String): GatedInceptorServerHandler = {
    val (handler, ss) = Option(sessions.get(sessionId)).getOrElse(
      throw new IllegalArgumentException("Invalid session " + sessionId))
    SessionState.start(ss)
    handler
  }

  def executeStatement(sessionId: String, statement: String): Unit = handler(sessionId).execute(statement)

  def fetchResults(sessionId: String, maxRows: Int): JList[String] = handler(sessionId).fetchN(maxRows)

  def getResultSetMetadata(sessionId: String): Schema = handler(sessionId).getSchema

  def closeSession(sessionId: String): Unit = Option(sessions.remove(sessionId)).foreach { case (handler, ss) =>
    InceptorEnv.activeSessions.synchronized {
      InceptorEnv.activeSessions.remove(sessionId)
    }
    if (handler.driver != null) handler.driver.destroy()
    SessionState.start(ss)
    handler.closeSessionState()
  }
}
