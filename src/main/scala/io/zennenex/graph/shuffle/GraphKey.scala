/*
 * A shuffle key over the first len bytes of an array. Ordering and equality use a byte comparison
 * of that range, and hashCode hashes the same range, so equal keys hash alike. A separate
 * partition hash, cached in a transient field, drives partition choice. Serialization writes only
 * the length and the bytes.
 */
package io.zennenex.graph.shuffle

import java.io.{Externalizable, ObjectInput, ObjectOutput}
import java.util.Comparator

import com.google.common.primitives.UnsignedBytes
import io.zennenex.inceptor.execution.ReduceKey
import org.apache.hadoop.io.WritableComparator

class GraphKey(var bytes: Array[Byte], var len: Int)
  extends ReduceKey with Externalizable {
  var _hashCode: Int = -1
  @transient var _partitionCode: Int = -1
  @transient val comparator: Comparator[Array[Byte]] =
    UnsignedBytes.lexicographicalComparator

  /**
   * Externalizable deserialization needs a public no-arg constructor; readExternal then fills
   * bytes and len.
   */
  def this() = this(null, 0)

  def partitionCodeHash(): Int = {
    var hash = 0
    // Walks from the last byte to the first using signed byte values: for bytes [1, 2] it computes
    // 2, then 2*97+1 = 195.
    for (i <- len - 1 to 0 by -1) {
      hash = hash * 97 + bytes(i)
    }
    hash
  }

  def partitionCode(): Int = {
    if (_partitionCode == -1) {
      _partitionCode = partitionCodeHash()
    }
    _partitionCode
  }

  override def compareTo(that: ReduceKey): Int = WritableComparator.compareBytes(
    this.byteArray, 0, this.length, that.byteArray, 0, that.length)

  override def hashCode(): Int = {
    if (_hashCode == -1) {
      _hashCode = WritableComparator.hashBytes(byteArray, length)
    }
    _hashCode
  }

  override def equals(that: Any): Boolean = {
    that match {
      case other: GraphKey => compareTo(other) == 0
      case _ => false
    }
  }

  override def writeExternal(oo: ObjectOutput): Unit = {
    oo.writeInt(length)
    oo.write(bytes, 0, length)
  }

  override def readExternal(oi: ObjectInput): Unit = {
    // Clears the cached partition hash so it is recomputed from the newly read bytes.
    _partitionCode = -1
    len = oi.readInt
    bytes = new Array[Byte](length)
    oi.readFully(bytes, 0, length)
  }

  override def byteArray: Array[Byte] = bytes

  override def length: Int = len

  override def toString(): String = {
    s"${getClass.getName}(${partitionCode()}: ${bytes.toString})($length)"
  }
}
