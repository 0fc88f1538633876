package io.zennenex.graph

/**
  * Buffer that graph users merge values into and read the final result from.
  */
abstract class GraphAggrBuffer {
  def merge(o: Any): Unit

  /**
   * Read the final aggregate only after every value has been merged in.
   */
  def finishedAndGetResult(): Any
}
