// Stand-in for the vendor's HiveServer2 CLIService: the session and operation service that the thrift
// services hand their clients' calls to. A session is known by its id; its last statement's rows are
// fetched in batches.
package org.apache.hive.service.cli

import java.util.{List => JList}

import org.apache.hadoop.hive.metastore.api.Schema
import org.apache.hive.service.CompositeService

abstract class CLIService extends CompositeService("CLIService") {
  def openSession(clientAddress: String): String

  def executeStatement(sessionId: String, statement: String): Unit

  def fetchResults(sessionId: String, maxRows: Int): JList[String]

  def getResultSetMetadata(sessionId: String): Schema

  def closeSession(sessionId: String): Unit
}
