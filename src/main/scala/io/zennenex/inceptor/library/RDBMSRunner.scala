package io.zennenex.inceptor.library

import org.apache.tools.ant.Project
import org.apache.tools.ant.taskdefs.SQLExec

protected class RDBMSRunner(
                             url: String, driver: String, username: String, password: String) extends LibraryRunner {
  /**
   * One SQLExec is reused, so each runScript call replaces the source file.
   */
  val sqlExec = new SQLExec()
  sqlExec.setUrl(url)
  sqlExec.setDriver(driver)
  sqlExec.setUserid(username)
  sqlExec.setPassword(password)
  // Query results are not printed.
  sqlExec.setPrint(false)
  // Ant tasks need a Project to run outside a build file.
  sqlExec.setProject(new Project())

  def runScript(script: String) {
    sqlExec.setSrc(new java.io.File(script))
    println("Running Mysql script: " + script)
    sqlExec.execute()
    println("Finishing Mysql script: " + script)
  }

  def runCommand(command: String) {
    sqlExec.addText(command)
    println("Running Mysql command: " + command)
    sqlExec.execute()
    println("Finishing Mysql command: " + command)
  }

}
