/*
 * Routes GraphKey instances to shuffle partitions by their partition hash and rejects keys of any
 * other type.
 */
package io.zennenex.graph.shuffle

import io.zennenex.inceptor.HiveCompactableHashPartitioner

class GraphKeyPartitioner(partitions: Int) extends HiveCompactableHashPartitioner(partitions) {
  override def getPartition(key: Any): Int = key match {
    // Masking the sign bit keeps a negative hash in range: -5 becomes 2147483643 before the
    // modulo.
    case graphKey: GraphKey => (graphKey.partitionCode() & Integer.MAX_VALUE) % partitions
    case _ => throw new Exception(s"GraphKeyPartitioner expects object of class GraphKey, " +
      s"but got ${key.getClass.getName}")
  }
}
