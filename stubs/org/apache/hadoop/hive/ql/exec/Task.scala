// Stand-in for the vendor's Hive Task: a unit of a query plan holding its work.
package org.apache.hadoop.hive.ql.exec

import java.io.Serializable

class Task[T <: Serializable] extends Serializable {
  protected var work: T = _

  def setWork(work: T): Unit = this.work = work

  def getWork: T = work
}
