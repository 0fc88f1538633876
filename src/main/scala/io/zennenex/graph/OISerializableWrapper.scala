/*
 * Carries an ObjectInspector across Java serialization by keeping a Kryo-encoded copy in a byte
 * array; the inspector itself is transient and rebuilt lazily from those bytes on first read. The
 * setter serializes immediately, so the bytes reflect the value last assigned.
 */
package io.zennenex.graph

import io.zennenex.inceptor.execution.serialization.KryoSerializer
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector

import scala.reflect.ClassTag

/**
  * Serialization wrapper for [[ObjectInspector]]
  *
  * @tparam T type of [[ObjectInspector]]
  */
class OISerializableWrapper[T <: ObjectInspector : ClassTag] extends Serializable {

  /**
    * Serialized [[ObjectInspector]]
    */
  var objectInspectorsSerialized: Array[Byte] = _

  /**
   * An empty array serves as the lock because it is serializable and therefore still present after
   * deserialization.
   */
  var _lock = new Array[Byte](0)

  @transient var _value: T = _

  /**
    * [[ObjectInspector]]
    *
    * @return
    */
  def value: T = {
    // Double-checked read: the lock is taken only while the inspector is unset, and the second
    // check keeps two threads from both deserializing.
    if (_value == null) {
      _lock.synchronized {
        if (_value == null) {
          // Requires the setter or the companion apply to have run before this object was
          // serialized.
          assert(objectInspectorsSerialized != null)
          assert(objectInspectorsSerialized.length > 0)
          _value = KryoSerializer.deserialize[T](objectInspectorsSerialized)
        }
      }
    }
    _value
  }

  def value_=(v: T): Unit = {
    _value = v
    objectInspectorsSerialized = KryoSerializer.serialize[T](_value)
  }

}

object OISerializableWrapper extends Serializable {
  def apply[T <: ObjectInspector : ClassTag](o: T): OISerializableWrapper[T] = {
    val w = new OISerializableWrapper[T]
    w.value = o
    w
  }
}
