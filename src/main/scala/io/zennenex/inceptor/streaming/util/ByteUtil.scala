package io.zennenex.inceptor.streaming.util

import scala.collection.mutable.ArrayBuffer

object ByteUtil {

  /**
   * Splits at each separator byte; n separators give n + 1 fields, empty ones included.
   */
  def parseByteArray(bytes: Array[Byte], sep: Byte): Array[Array[Byte]] = {
    val fields = new ArrayBuffer[Array[Byte]]()
    var start = 0
    for (i <- 0 until bytes.length) {
      if (bytes(i) == sep) {
        fields += bytes.slice(start, i)
        start = i + 1
      }
    }
    fields += bytes.slice(start, bytes.length)
    fields.toArray
  }
}
