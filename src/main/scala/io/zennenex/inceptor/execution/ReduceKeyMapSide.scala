package io.zennenex.inceptor.execution

import org.apache.hadoop.io.BytesWritable

/**
 * The map-side form of a key: the valid bytes of a BytesWritable.
 */
class ReduceKeyMapSide(val key: BytesWritable) extends ReduceKey {
  override def byteArray: Array[Byte] = key.getBytes

  override def length: Int = key.getLength

  override def compareTo(that: ReduceKey): Int =
    org.apache.hadoop.io.WritableComparator.compareBytes(byteArray, 0, length, that.byteArray, 0, that.length)
}
