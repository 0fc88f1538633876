/*
 * Mixin that gives a class overloaded alert methods, each forwarding to one Alertor created on
 * first use. The stream SQL overloads turn stream id, application name and, if given, the SQL text
 * into detail entries; the other overloads pass their arguments through unchanged.
 */
package io.zennenex.alert4j

import scala.collection.JavaConversions._

trait AlertUtil {
  /**
   * getClass gives the runtime class of the object that mixes this in, so alerts carry that
   * class's name, not AlertUtil's.
   */
  lazy val impl: Alertor = new AlertorImpl(getClass.getName)

  def alert(severityLevel: SeverityLevel, component: String, ex: Throwable, errorMsg: String, appName: String, streamId: String, sql: String): Unit = {
    // The stream id, app name and SQL are passed as detail items under the keys defined in
    // AlertForStreamSQL.
    impl.alert(severityLevel, component, errorMsg, ex, Map(AlertForStreamSQL.STREAM_ID -> streamId, AlertForStreamSQL.APPLICATION_NAME -> appName, AlertForStreamSQL.SQL -> sql))
  }

  /**
   * Same as the overload above, but without the SQL entry.
   */
  def alert(severityLevel: SeverityLevel, component: String, ex: Throwable, errorMsg: String, appName: String, streamId: String): Unit = {
    impl.alert(severityLevel, component, errorMsg, ex, Map(AlertForStreamSQL.STREAM_ID -> streamId, AlertForStreamSQL.APPLICATION_NAME -> appName))
  }

  /**
   * Here the message comes before the throwable, unlike the stream overloads, which take the
   * throwable first.
   */
  def alert(severityLevel: SeverityLevel, component: String, errorMsg: String, ex: Throwable): Unit = {
    impl.alert(severityLevel, component, errorMsg, ex)
  }

  def alert(severityLevel: SeverityLevel, component: String, ex: Throwable): Unit = {
    impl.alert(severityLevel, component, ex)
  }

  def alert(severityLevel: SeverityLevel, component: String, ex: Throwable, detailedItems: Map[String, String]): Unit = {
    impl.alert(severityLevel, component, ex, detailedItems)
  }

  def alert(severityLevel: SeverityLevel, component: String, errorMessage: String): Unit = {
    impl.alert(severityLevel, component, errorMessage)
  }

  def alert(severityLevel: SeverityLevel, component: String, errorMessage: String, detailedItems: Map[String, String]): Unit = {
    impl.alert(severityLevel, component, errorMessage, detailedItems)
  }

  def alert(severityLevel: SeverityLevel, component: String, errorMsg: String, ex: Throwable, detailedItems: Map[String, String]): Unit = {
    impl.alert(severityLevel, component, errorMsg, ex, detailedItems)
  }
}
