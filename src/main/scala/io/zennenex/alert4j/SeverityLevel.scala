/*
 * Four fixed severity levels; the private constructor allows no others, and `toString` gives the
 * name.
 */
package io.zennenex.alert4j

class SeverityLevel private (val name: String) extends Serializable {
  override def toString: String = name
}

object SeverityLevel {
  val INFO = new SeverityLevel("INFO")
  val WARNING = new SeverityLevel("WARNING")
  val ERROR = new SeverityLevel("ERROR")
  val CRITICAL = new SeverityLevel("CRITICAL")
}
