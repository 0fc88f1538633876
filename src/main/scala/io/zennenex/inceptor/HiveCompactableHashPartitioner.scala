/*
 * Hash partitioner that sends null keys to partition 0 and treats any two instances with equal
 * partition counts as equal.
 */
package io.zennenex.inceptor

import org.apache.spark.HashPartitioner

class HiveCompactableHashPartitioner(partitions: Int) extends HashPartitioner(partitions) {
  override def getPartition(key: Any): Int = key match {
    case null => 0
    // Masking clears the sign bit: hashCode -7 with 4 partitions gives 2147483641 % 4 = 1.
    case _ => (key.hashCode() & Integer.MAX_VALUE) % partitions
  }

  override def equals(other: Any): scala.Boolean = other match {
    case h: HiveCompactableHashPartitioner => h.numPartitions == numPartitions
    case _ => false
  }
}
