/*
 * Abstraction for running a SQL script file or a single command.
 */
package io.zennenex.inceptor.library

trait LibraryRunner {
  def runScript(sqlScriptFile: String): Unit

  def runCommand(command: String): Unit
}
