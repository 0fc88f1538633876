/*
 * Implicit conversions for the graph package: a wrapped inspector can be used wherever the
 * inspector is expected, and GraphKey converts to and from the engine's map-side and reduce-side
 * key types.
 */
package io.zennenex

import io.zennenex.graph.shuffle.GraphKey
import io.zennenex.inceptor.execution.{ReduceKeyMapSide, ReduceKeyReduceSide}
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.io.BytesWritable

import scala.language.implicitConversions
import scala.reflect.ClassTag

package object graph {
  implicit def oiWrapper2OI[T <: ObjectInspector : ClassTag](o: OISerializableWrapper[T]): T = o.value

  /**
   * The explicit length means only the first length bytes of the key's array form the key.
   */
  implicit def graphKey2MapKey(key: GraphKey): ReduceKeyMapSide = new ReduceKeyMapSide(new BytesWritable(key.byteArray, key.length))

  implicit def graphKey2ReduceKey(key: GraphKey): ReduceKeyReduceSide = new ReduceKeyReduceSide(key.bytes, key.length)

  implicit def reduceKey2GraphKey(key: ReduceKeyReduceSide): GraphKey = new GraphKey(key.byteArray, key.length)
}
