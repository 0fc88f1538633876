/*
 * Decodes a Kafka message into byte-array fields split on semicolons; parse errors become null
 * through the inherited fromBytes.
 */
package io.zennenex.streaming.sql.api.decoder

import io.zennenex.inceptor.streaming.util.ByteUtil
import kafka.utils.VerifiableProperties

class MultiStringDecoder(props: VerifiableProperties = null) extends ArrayDecoder[Array[Byte]](props) {

  override def arrayFromBytes(bytes: Array[Byte]): Array[Array[Byte]] = {
    val sep: Byte = ';'
    ByteUtil.parseByteArray(bytes, sep)
  }
}
