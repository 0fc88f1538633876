/*
 * Round-trips object graphs through Kryo with one instance per thread, since a Kryo instance is
 * not thread-safe.
 */
package io.zennenex.inceptor.execution.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.{Input, Output}
import org.objenesis.strategy.StdInstantiatorStrategy

/**
 * Kryo round trip of any object graph (classes without a no-arg constructor included).
 */
object KryoSerializer {
  private val kryos = new ThreadLocal[Kryo] {
    override def initialValue(): Kryo = {
      val kryo = new Kryo()
      kryo.setRegistrationRequired(false)
      kryo.setInstantiatorStrategy(new StdInstantiatorStrategy)
      kryo
    }
  }

  private def kryo: Kryo = {
    val k = kryos.get()
    // Set on every use, so classes resolve through the calling thread's context loader, or else
    // through this class's loader.
    k.setClassLoader(Option(Thread.currentThread().getContextClassLoader).getOrElse(getClass.getClassLoader))
    k
  }

  def serialize[T](v: T): Array[Byte] = {
    // The buffer starts at 4096 bytes and, with -1 as its maximum, grows as needed.
    val out = new Output(4096, -1)
    kryo.writeClassAndObject(out, v)
    out.toBytes
  }

  def deserialize[T](b: Array[Byte]): T = kryo.readClassAndObject(new Input(b)).asInstanceOf[T]
}
