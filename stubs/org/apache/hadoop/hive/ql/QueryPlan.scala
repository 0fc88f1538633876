// Stand-in for Hive's QueryPlan: the plan of the driver's last statement, as far as its fetch task.
package org.apache.hadoop.hive.ql

import org.apache.hadoop.hive.ql.exec.FetchTask

class QueryPlan(fetchTask: FetchTask) {
  def getFetchTask: FetchTask = fetchTask
}
