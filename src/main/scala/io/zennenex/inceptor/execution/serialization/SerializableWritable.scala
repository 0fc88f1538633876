/*
 * Writes the Writable's class name and then its own fields. Reading loads that class, builds it
 * with a no-arg constructor and lets it read its fields back.
 */
package io.zennenex.inceptor.execution.serialization

import java.io.{ObjectInputStream, ObjectOutputStream}

import org.apache.hadoop.io.Writable

/**
 * A Java-serializable holder of a Writable; the same writable class comes back.
 */
class SerializableWritable[T <: Writable](@transient var t: T) extends Serializable {
  def value: T = t

  override def toString: String = String.valueOf(t)

  private def writeObject(out: ObjectOutputStream): Unit = {
    out.defaultWriteObject()
    out.writeUTF(t.getClass.getName)
    t.write(out)
  }

  private def readObject(in: ObjectInputStream): Unit = {
    in.defaultReadObject()
    // Using the context class loader, when set, lets classes from user jars resolve.
    val cls = Class.forName(in.readUTF(), true,
      Option(Thread.currentThread().getContextClassLoader).getOrElse(getClass.getClassLoader))
    t = cls.newInstance().asInstanceOf[T]
    t.readFields(in)
  }
}
