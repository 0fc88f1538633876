/*
 * Kryo serializer storing a HiveDate as the single long from getTime and rebuilding it from that
 * long.
 */
package io.zennenex.inceptor

import com.esotericsoftware.kryo.{Kryo, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}
import org.apache.hadoop.hive.common.`type`.HiveDate

class HiveDateSerializer extends Serializer[HiveDate] {
  def read(kryo: Kryo, input: Input, clazz: Class[HiveDate]): HiveDate = {
    // Reads back exactly the one long that write emits, so the two methods must change together.
    new HiveDate(input.readLong)
  }

  def write(kryo: Kryo, output: Output, date: HiveDate): Unit = {
    output.writeLong(date.getTime)
  }
}
