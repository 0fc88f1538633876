/*
 * Frames every key, value and object in a shuffle stream as a 4-byte length followed by that many
 * bytes. Keys and values carry no class tag, so the reader must know what it reads. Whole-object
 * serialize and deserialize, and writeObject and readObject, go through a Java serializer built
 * lazily in each instance.
 */
package io.zennenex.inceptor.execution.serialization

import java.io.{DataInputStream, DataOutputStream, InputStream, OutputStream}
import java.nio.ByteBuffer

import io.zennenex.inceptor.execution.{ReduceKey, ReduceKeyReduceSide}
import org.apache.hadoop.io.BytesWritable
import org.apache.spark.SparkConf
import org.apache.spark.serializer.{DeserializationStream, JavaSerializer, SerializationStream, Serializer, SerializerInstance}

import scala.reflect.ClassTag

/**
 * Shuffle serializer for byte records: a key is written as its valid key bytes and read back as a
 * ReduceKeyReduceSide; a value (BytesWritable or byte array) is written as its valid bytes and read
 * back as a byte array. Other objects go through Java serialization.
 */
class InceptorShuffleSerializer extends Serializer with Serializable {
  override def newInstance(): SerializerInstance = new InceptorShuffleSerializerInstance
}

class InceptorShuffleSerializerInstance extends SerializerInstance {
  /**
   * SparkConf(false) skips loading spark.* system properties.
   */
  private lazy val java = new JavaSerializer(new SparkConf(false)).newInstance()

  override def serialize[T: ClassTag](t: T): ByteBuffer = java.serialize(t)

  override def deserialize[T: ClassTag](bytes: ByteBuffer): T = java.deserialize(bytes)

  override def deserialize[T: ClassTag](bytes: ByteBuffer, loader: ClassLoader): T = java.deserialize(bytes, loader)

  override def serializeStream(s: OutputStream): SerializationStream = new SerializationStream {
    private val out = new DataOutputStream(s)

    // The length is written as a big-endian int, so a 3-byte key takes 7 bytes in the stream.
    private def writeBytes(bytes: Array[Byte], length: Int): SerializationStream = {
      out.writeInt(length)
      out.write(bytes, 0, length)
      this
    }

    // Only a ReduceKey matches, and only its first length bytes are written; any other key throws
    // a MatchError.
    override def writeKey[T: ClassTag](key: T): SerializationStream = key match {
      case k: ReduceKey => writeBytes(k.byteArray, k.length)
    }

    override def writeValue[T: ClassTag](value: T): SerializationStream = value match {
      // A BytesWritable's backing array can be longer than its data, so only getLength bytes are
      // written.
      case w: BytesWritable => writeBytes(w.getBytes, w.getLength)
      case b: Array[Byte] => writeBytes(b, b.length)
    }

    override def writeObject[T: ClassTag](t: T): SerializationStream = {
      val b = java.serialize(t)
      val bytes = new Array[Byte](b.remaining())
      b.get(bytes)
      writeBytes(bytes, bytes.length)
    }

    override def flush(): Unit = out.flush()

    override def close(): Unit = out.close()
  }

  override def deserializeStream(s: InputStream): DeserializationStream = new DeserializationStream {
    private val in = new DataInputStream(s)

    // At the end of input, readInt throws EOFException, which Spark's stream iterators treat as
    // the end of the stream.
    private def readBytes(): Array[Byte] = {
      val bytes = new Array[Byte](in.readInt())
      in.readFully(bytes)
      bytes
    }

    override def readKey[T: ClassTag](): T = {
      val bytes = readBytes()
      // The array is exactly one frame, so the key's length equals the array's size.
      new ReduceKeyReduceSide(bytes, bytes.length).asInstanceOf[T]
    }

    // Values always come back as byte arrays, even when a BytesWritable was written.
    override def readValue[T: ClassTag](): T = readBytes().asInstanceOf[T]

    override def readObject[T: ClassTag](): T = java.deserialize[T](ByteBuffer.wrap(readBytes()))

    override def close(): Unit = in.close()
  }
}
