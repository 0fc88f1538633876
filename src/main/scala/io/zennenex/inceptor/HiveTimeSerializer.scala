/*
 * Kryo serializer storing a HiveTime as the single long from getTime and rebuilding it from that
 * long.
 */
package io.zennenex.inceptor

import com.esotericsoftware.kryo.{Kryo, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}
import org.apache.hadoop.hive.common.`type`.HiveTime

class HiveTimeSerializer extends Serializer[HiveTime] {
  def read(kryo: Kryo, input: Input, clazz: Class[HiveTime]): HiveTime = {
    // Reads back exactly the one long that write emits, so the two methods must change together.
    new HiveTime(input.readLong)
  }

  def write(kryo: Kryo, output: Output, time: HiveTime): Unit = {
    output.writeLong(time.getTime)
  }
}
