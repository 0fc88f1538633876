// Stand-in for the vendor's Hive SessionState: the per-thread session with its conf and its streams.
package org.apache.hadoop.hive.ql.session

import java.io.{InputStream, PrintStream}

import org.apache.hadoop.hive.conf.HiveConf

class SessionState(conf: HiveConf) {
  var out: PrintStream = _
  var err: PrintStream = _
  var in: InputStream = _
  private var currentDatabase: String = "default"

  def getConf: HiveConf = conf

  def getCurrentDatabase: String = currentDatabase

  def setCurrentDatabase(db: String): Unit = currentDatabase = db

  def close(): Unit = SessionState.current.remove()
}

object SessionState {
  private val current = new ThreadLocal[SessionState]

  def get: SessionState = current.get

  def start(conf: HiveConf): SessionState = start(new SessionState(conf))

  def start(ss: SessionState): SessionState = {
    current.set(ss)
    ss
  }
}
