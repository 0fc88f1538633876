/*
 * Kryo serializer for SerializableHiveConfWrapper that reuses HiveConf's Writable write and
 * readFields on streams wrapped around Kryo's buffers.
 */
package io.zennenex.inceptor

import java.io.{DataInputStream, DataOutputStream}

import com.esotericsoftware.kryo.{Kryo, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.exec.SerializableHiveConfWrapper

class KryoSHConfSerializer extends Serializer[SerializableHiveConfWrapper] {
  def write(kryo: Kryo, out: Output, obj: SerializableHiveConfWrapper): Unit = {
    // Wrapping Output, which is an OutputStream, makes the conf's bytes go into Kryo's buffer.
    val outputStream = new DataOutputStream(out)
    obj.value.write(outputStream)
  }

  def read(kryo: Kryo, in: Input, cls: Class[SerializableHiveConfWrapper]): SerializableHiveConfWrapper = {
    // Needs HiveConf's no-argument constructor. Every setting then comes from readFields.
    val writable = classOf[HiveConf].newInstance()
    val inputStream = new DataInputStream(in)
    writable.readFields(inputStream)
    new SerializableHiveConfWrapper(writable)
  }
}
