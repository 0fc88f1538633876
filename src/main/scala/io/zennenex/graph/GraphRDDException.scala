package io.zennenex.graph

/**
  * Exception on action of RDD
  *
  * @param message message of exception
  * @param cause   cause of exception
  */
class GraphRDDException(message: String, cause: Throwable)
  extends Exception(message, cause) {
  /**
   * The cause is null when only a message is given.
   */
  def this(message: String) = this(message, null)
}
