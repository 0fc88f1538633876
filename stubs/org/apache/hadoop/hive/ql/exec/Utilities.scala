// Stand-in for Hive's ql.exec.Utilities.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.ql.metadata.Partition
import org.apache.hadoop.hive.ql.plan.PartitionDesc

object Utilities {
  def getPartitionDesc(part: Partition): PartitionDesc = new PartitionDesc(part)
}
