package io.zennenex.inceptor.execution

/**
 * A shuffle key made of bytes: the first `length` bytes of `byteArray`.
 */
trait ReduceKey extends Comparable[ReduceKey] {
  def byteArray: Array[Byte]

  def length: Int
}
