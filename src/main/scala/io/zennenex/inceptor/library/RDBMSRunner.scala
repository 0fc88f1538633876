package io.zennenex.inceptor.library

import org.apache.tools.ant.Project
import org.apache.tools.ant.taskdefs.SQLExec

protected class RDBMSRunner(
                             url: String, driver: String, username: String, password: String) extends LibraryRunner {
  /**
   * A new SQLExec for each run: one keeps its source file and appends each text, so a reused one would
   * execute the earlier scripts and commands again.
   */
  def newSqlExec(): SQLExec = {
    val sqlExec = new SQLExec()
    sqlExec.setUrl(url)
    sqlExec.setDriver(driver)
    sqlExec.setUserid(username)
    sqlExec.setPassword(password)
    // Query results are not printed.
    sqlExec.setPrint(false)
    // Ant tasks need a Project to run outside a build file.
    sqlExec.setProject(new Project())
    sqlExec
  }

  def runScript(script: String) {
    val sqlExec = newSqlExec()
    sqlExec.setSrc(new java.io.File(script))
    println("Running Mysql script: " + script)
    sqlExec.execute()
    println("Finishing Mysql script: " + script)
  }

  def runCommand(command: String) {
    val sqlExec = newSqlExec()
    sqlExec.addText(command)
    println("Running Mysql command: " + command)
    sqlExec.execute()
    println("Finishing Mysql command: " + command)
  }

}
