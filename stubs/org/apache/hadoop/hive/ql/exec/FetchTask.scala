// Stand-in for the vendor's Hive FetchTask: reads the rows of a statement's result; rewind restarts them.
package org.apache.hadoop.hive.ql.exec

import java.sql.ResultSet

class FetchTask(resultSet: ResultSet) {
  def rewind(): Unit = if (resultSet != null) resultSet.beforeFirst()
}
