/*
 * Raises alerts of a severity for a component. The overloads differ only in which of a message, a
 * throwable and a map of detail items the caller supplies.
 */
package io.zennenex.alert4j

trait Alertor {
  def alert(severityLevel: SeverityLevel, component: String, errorMsg: String, ex: Throwable, detailedItems: Map[String, String])

  def alert(severityLevel: SeverityLevel, component: String, errorMsg: String, ex: Throwable)

  def alert(severityLevel: SeverityLevel, component: String, ex: Throwable)

  def alert(severityLevel: SeverityLevel, component: String, ex: Throwable, detailedItems: Map[String, String])

  def alert(severityLevel: SeverityLevel, component: String, errorMessage: String)

  def alert(severityLevel: SeverityLevel, component: String, errorMessage: String, detailedItems: Map[String, String])
}
