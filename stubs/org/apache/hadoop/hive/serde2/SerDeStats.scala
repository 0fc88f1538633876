// Stand-in for the vendor's Hive SerDeStats: sizes a serde gathered (none are gathered here).
package org.apache.hadoop.hive.serde2

class SerDeStats {
  private var rawDataSize = 0L

  def getRawDataSize: Long = rawDataSize

  def setRawDataSize(size: Long): Unit = rawDataSize = size
}
