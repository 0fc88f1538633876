// Stand-in for Hive's CommandProcessor: anything that runs one command of a session.
package org.apache.hadoop.hive.ql.processors

trait CommandProcessor {
  def run(command: String): CommandProcessorResponse
}
