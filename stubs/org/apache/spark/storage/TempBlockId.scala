// Stand-in for the vendor's Spark TempBlockId: names a temporary spill block (kept apart from the sealed BlockId).
package org.apache.spark.storage

import java.util.UUID

case class TempBlockId(id: UUID) {
  def name: String = "temp_" + id
}
