/*
 * Routes every overload into the five-argument `alert`, which writes one log line to the logger
 * named `name`. A missing message is replaced by `ex.toString`, a missing throwable by null, and
 * missing details by an empty map.
 */
package io.zennenex.alert4j

import org.apache.spark.Logging

/**
 * Raises each alert to the log named `name`: INFO and WARNING alerts at their level, the others as errors.
 */
class AlertorImpl(name: String) extends Alertor with Logging {

  override protected def logName: String = name

  override def alert(severityLevel: SeverityLevel, component: String, errorMsg: String, ex: Throwable,
                     detailedItems: Map[String, String]): Unit = {
    // ERROR, component "c", message "m" and Map(k -> v) give "Alert [ERROR] c: m {k=v}"; an empty
    // map gives a trailing " {}".
    val msg = s"Alert [$severityLevel] $component: $errorMsg" +
      detailedItems.map { case (k, v) => s"$k=$v" }.mkString(" {", ", ", "}")
    // Matching compares against the four shared instances; since the constructor is private, no
    // other levels can exist.
    severityLevel match {
      case SeverityLevel.INFO => logInfo(msg, ex)
      case SeverityLevel.WARNING => logWarning(msg, ex)
      // ERROR and CRITICAL both go to `logError`.
      case _ => logError(msg, ex)
    }
  }

  override def alert(severityLevel: SeverityLevel, component: String, errorMsg: String, ex: Throwable): Unit =
    alert(severityLevel, component, errorMsg, ex, Map[String, String]())

  override def alert(severityLevel: SeverityLevel, component: String, ex: Throwable): Unit =
    alert(severityLevel, component, ex.toString, ex, Map[String, String]())

  override def alert(severityLevel: SeverityLevel, component: String, ex: Throwable,
                     detailedItems: Map[String, String]): Unit =
    alert(severityLevel, component, ex.toString, ex, detailedItems)

  override def alert(severityLevel: SeverityLevel, component: String, errorMessage: String): Unit =
    alert(severityLevel, component, errorMessage, null, Map[String, String]())

  override def alert(severityLevel: SeverityLevel, component: String, errorMessage: String,
                     detailedItems: Map[String, String]): Unit =
    alert(severityLevel, component, errorMessage, null, detailedItems)
}
