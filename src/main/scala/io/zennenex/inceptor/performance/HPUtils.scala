package io.zennenex.inceptor.performance

import io.zennenex.inceptor.execution.{ReduceKeyMapSide, ReduceKeyReduceSide}
import org.apache.hadoop.io.BytesWritable

/**
 * For inputs that are already split as a shuffle would split them: turns a map-side record into the
 * record a reducer would have read after the shuffle.
 */
class HPUtils {
  def translateKV(k: ReduceKeyMapSide, v: BytesWritable): (ReduceKeyReduceSide, Array[Byte]) =
    (new ReduceKeyReduceSide(java.util.Arrays.copyOf(k.byteArray, k.length), k.length), v.copyBytes())
}
