/*
 * Extends Spark's Logging so that each error is printed to the current Hive session's error
 * stream, or to standard error when there is no session or stream, and is then sent to the normal
 * log.
 */
package io.zennenex.inceptor

import java.io.PrintStream

import org.apache.commons.lang.StringUtils
import org.apache.spark.Logging
import org.apache.hadoop.hive.ql.session.SessionState

trait LogHelper extends Logging {

  override def logError(msg: => String) {
    errStream().println(msg)
    super.logError(msg)
  }

  def logError(msg: String, detail: String) {
    errStream().println(msg)
    // defaultString turns a null detail into an empty string. The console gets only msg.
    super.logError(msg + StringUtils.defaultString(detail))
  }

  def logError(msg: String, exception: Throwable) {
    val err = errStream()
    err.println(msg)
    exception.printStackTrace(err)
    super.logError(msg, exception)
  }

  def outStream(): PrintStream = {
    val ss: SessionState = SessionState.get
    if ((ss != null) && (ss.out != null)) {
      ss.out
    }
    else {
      System.out
    }
  }

  def errStream(): PrintStream = {
    val ss: SessionState = SessionState.get
    if ((ss != null) && (ss.err != null)) {
      ss.err
    }
    else {
      System.err
    }
  }
}
