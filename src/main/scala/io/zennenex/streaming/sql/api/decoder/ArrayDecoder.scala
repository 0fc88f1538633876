package io.zennenex.streaming.sql.api.decoder

import kafka.serializer.Decoder
import kafka.utils.VerifiableProperties

abstract class ArrayDecoder[T](props: VerifiableProperties = null) extends Decoder[Array[T]] {
  // Decoding failures are printed and yield null instead of propagating
  override def fromBytes(bytes: Array[Byte]): Array[T] = {
    try {
      arrayFromBytes(bytes)
    } catch {
      // Every Throwable is caught, so callers must treat a null result as an undecodable message.
      case e: Throwable =>
        e.printStackTrace()
        null
    }
  }

  def arrayFromBytes(bytes: Array[Byte]): Array[T]
}
