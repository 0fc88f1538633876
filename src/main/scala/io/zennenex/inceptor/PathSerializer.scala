/*
 * Kryo serializer for Hadoop Paths: it writes the path's string form and builds a new Path from
 * that string on read.
 */
package io.zennenex.inceptor

import com.esotericsoftware.kryo.{Kryo, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}
import org.apache.hadoop.fs.Path

class PathSerializer extends Serializer[Path] {
  def write(kryo: Kryo, output: Output, path: Path): Unit = {
    output.writeString(path.toString)
  }

  def read(kryo: Kryo, input: Input, clazz: Class[Path]): Path = {
    new Path(input.readString)
  }
}
