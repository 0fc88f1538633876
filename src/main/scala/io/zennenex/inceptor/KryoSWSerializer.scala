/*
 * Kryo serializer for SerializableWritable that stores only the wrapped value, with its class, and
 * wraps it again on read.
 */
package io.zennenex.inceptor

import com.esotericsoftware.kryo.{Kryo, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}
import io.zennenex.inceptor.execution.serialization.SerializableWritable
import org.apache.hadoop.io.Writable

class KryoSWSerializer[T <: Writable] extends Serializer[SerializableWritable[T]] {
  def write(kryo: Kryo, out: Output, obj: SerializableWritable[T]): Unit = {
    // Writing the class lets read recreate the concrete Writable subtype without knowing T.
    kryo.writeClassAndObject(out, obj.t)
    out.flush()
  }

  def read(kryo: Kryo, in: Input, cls: Class[SerializableWritable[T]]): SerializableWritable[T] = {
    new SerializableWritable(kryo.readClassAndObject(in).asInstanceOf[T])
  }
}
