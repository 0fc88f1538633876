// Stand-in for the vendor's Hive SessionState: the per-thread session with its conf and its streams.
package org.apache.hadoop.hive.ql.session

import java.io.{File, InputStream, PrintStream}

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

  private var tmpOutputFile: File = _

  /** The file a command's console output goes to, in the local scratch directory. */
  def getTmpOutputFile: File = {
    if (tmpOutputFile == null) {
      val dir = new File(HiveConf.getVar(conf, HiveConf.ConfVars.LOCALSCRATCHDIR))
      dir.mkdirs()
      tmpOutputFile = File.createTempFile("session", ".pipeout", dir)
      tmpOutputFile.deleteOnExit()
    }
    tmpOutputFile
  }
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
