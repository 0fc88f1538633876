// Stand-in for Hive's CommandProcessorResponse: a command's result code (0 is success), error and schema.
package org.apache.hadoop.hive.ql.processors

import org.apache.hadoop.hive.metastore.api.Schema

class CommandProcessorResponse(responseCode: Int, errorMessage: String, SQLState: String, schema: Schema) {
  def this(responseCode: Int) = this(responseCode, null, null, null)

  def this(responseCode: Int, errorMessage: String, SQLState: String) =
    this(responseCode, errorMessage, SQLState, null)

  def getResponseCode: Int = responseCode

  def getErrorMessage(): String = errorMessage

  def getSQLState: String = SQLState

  def getSchema: Schema = schema
}
