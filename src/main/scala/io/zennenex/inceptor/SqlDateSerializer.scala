/*
 * Kryo serializer storing a java.sql.Date as its epoch milliseconds from getTime.
 */
package io.zennenex.inceptor

import java.sql.Date

import com.esotericsoftware.kryo.{Kryo, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}

class SqlDateSerializer extends Serializer[Date] {
  def read(kryo: Kryo, input: Input, clazz: Class[Date]): Date = {
    // Reads back exactly the one long that write emits.
    new Date(input.readLong)
  }

  def write(kryo: Kryo, output: Output, sqlDate: Date): Unit = {
    output.writeLong(sqlDate.getTime)
  }
}
