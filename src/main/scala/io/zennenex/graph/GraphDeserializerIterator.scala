/*
 * Reads a file as a Java object stream and yields values decoded by the supplied reader, opening
 * it on the first hasNext or next call and closing it once no bytes remain available.
 */
package io.zennenex.graph

import java.io.{ObjectInput, File, FileInputStream, ObjectInputStream}
import scala.reflect.ClassTag

private case class GraphDeserializerIterator[T: ClassTag](file: File, reader: ObjectInput => T)
  extends Iterator[T] {
    var in: ObjectInputStream = null
    var hasInit = false
    var hasClosed = false

    private def init(): Unit = {
        var fileIn: FileInputStream = null
        try {
            fileIn = new FileInputStream(file)
            in = new ObjectInputStream(fileIn)
            hasInit = true
        } catch {
            // The ObjectInputStream constructor reads a stream header and can fail, so the opened
            // file is closed before rethrowing; if opening the file itself failed, the error
            // propagates unchanged.
            case e if fileIn != null =>
                fileIn.close()
                throw e
        }
    }

    override def hasNext: Boolean = {
        if (!hasInit) {
            init()
        }
        // the stream is closed once exhausted, so it must not be queried again
        val hasNext = !hasClosed && in != null && in.available() > 0
        if (!hasNext && !hasClosed) {
            if (in != null) {
                in.close()
            }
            hasClosed = true
        }
        hasNext
    }

    override def next(): T = {
        if (!hasInit) {
            init()
        }
        reader(in)
    }
}
