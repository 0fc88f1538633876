/*
 * Appends each value's text to a file, flushing whenever updateCondition returns true.
 */
package io.zennenex.streaming.sql.api.sink

import java.io.FileWriter

class TextSinkFunction(pathName: String, flushSize: Long = 1) extends SinkFunction {

  // Opened in append mode
  @transient
  lazy val writer = new FileWriter(pathName, true)

  /**
   * The default of true flushes after every append; overriding it allows batching.
   */
  protected def updateCondition(): Boolean = true

  override def invoke(value: Any): Unit = {
    writer.append(value.toString())
    if (updateCondition()) {
      writer.flush()
    }
  }
}
