/*
 * Generic Kryo serializer that stores any Hadoop Writable through its own write and readFields
 * methods.
 */
package io.zennenex.inceptor

import java.io.{DataInputStream, DataOutputStream}

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import org.apache.hadoop.io.Writable

class KryoWritableSerializer[T <: Writable] extends Serializer[T] {
  override def write(kryo: Kryo, output: Output, writable: T) {
    val outputStream = new DataOutputStream(output)
    writable.write(outputStream)
  }

  override def read(kryo: Kryo, input: Input, cls: Class[T]): T = {
    // T must have an accessible no-argument constructor. Its state comes from readFields, which
    // must consume exactly what write produced.
    val writable = cls.newInstance()
    val inputStream = new DataInputStream(input)
    writable.readFields(inputStream)
    writable
  }
}
