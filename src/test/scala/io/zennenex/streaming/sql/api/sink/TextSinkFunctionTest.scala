/*
 * Checks that TextSinkFunction appends to an existing file both before and after a Java
 * serialization round trip, as a sink sent to a task would be.
 */
package io.zennenex.streaming.sql.api.sink

import java.io._
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class TextSinkFunctionTest {

  /** A sink keeps appending to the file, also once it has been serialized to a task. */
  @Test
  def appendsBeforeAndAfterSerialization(): Unit = {
    val file = File.createTempFile("sink", ".txt")
    try {
      Files.write(file.toPath, "a\n".getBytes("UTF-8"))
      val sink = new TextSinkFunction(file.getPath)
      sink.invoke("b\n")
      val bytes = new ByteArrayOutputStream()
      new ObjectOutputStream(bytes).writeObject(sink)
      val shipped = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)).readObject().asInstanceOf[SinkFunction]
      // An Int is written as its text, 3, with no newline added.
      shipped.invoke(3)
      assertEquals("a\nb\n3", new String(Files.readAllBytes(file.toPath), "UTF-8"))
    } finally {
      file.delete()
    }
  }
}
