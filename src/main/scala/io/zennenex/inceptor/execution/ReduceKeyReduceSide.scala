package io.zennenex.inceptor.execution

import org.apache.hadoop.io.WritableComparator

/**
 * The key a reducer reads back: key bytes and their valid length. Keys with equal bytes are equal.
 */
class ReduceKeyReduceSide(val byteArray: Array[Byte], val length: Int) extends ReduceKey {

  override def compareTo(that: ReduceKey): Int =
    WritableComparator.compareBytes(byteArray, 0, length, that.byteArray, 0, that.length)

  override def hashCode(): Int = WritableComparator.hashBytes(byteArray, length)

  override def equals(that: Any): Boolean = that match {
    case other: ReduceKey => compareTo(other) == 0
    case _ => false
  }
}
