/*
 * Checks the Kryo setup of a shared InceptorEnv, started once before the class and stopped after
 * it. Path must use PathSerializer, and dates, times, a path with a space, a timestamp writable, a
 * wrapped IntWritable and a wrapped HiveConf must come back equal after a serialize and
 * deserialize. It also checks that startup leaves both licence instances null.
 */
package io.zennenex.inceptor

import java.sql.{Date, Timestamp}

import scala.reflect.ClassTag

import io.zennenex.inceptor.execution.serialization.SerializableWritable
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hive.common.`type`.{HiveDate, HiveTime}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.exec.SerializableHiveConfWrapper
import org.apache.hadoop.hive.ql.license.{InceptorLicense, StreamLicense}
import org.apache.hadoop.hive.serde2.io.TimestampWritable
import org.apache.hadoop.io.{IntWritable, Writable}
import org.apache.spark.serializer.KryoSerializer
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

object KryoRegistratorTest {
  @BeforeClass def start(): Unit = InceptorEnv.init

  @AfterClass def stop(): Unit = InceptorEnv.stop()
}

class KryoRegistratorTest {

  @Test
  def registeredClassesRoundTrip(): Unit = {
    val serializer = new KryoSerializer(InceptorEnv.sc.getConf)
    assertTrue(serializer.newKryo().getRegistration(classOf[Path]).getSerializer.isInstanceOf[PathSerializer])
    val kryo = serializer.newInstance()
    // Serializes and reads back with one Kryo instance, taking the result type from the ClassTag.
    def trip[T: ClassTag](t: T): T = kryo.deserialize[T](kryo.serialize(t))
    for (v <- Seq(new HiveDate(86400000L), new HiveTime(3600000L), new Date(86400000L), new Path("/tmp/a b"),
      new TimestampWritable(new Timestamp(123456789L)))) {
      assertEquals(v, trip(v))
    }
    assertEquals(new IntWritable(7), trip(new SerializableWritable[Writable](new IntWritable(7))).t)
    val conf = new HiveConf
    conf.set("k", "v")
    // The key was set after construction, so this shows the wrapper carries the conf's own values.
    assertEquals("v", trip(new SerializableHiveConfWrapper(conf)).value.get("k"))
  }

  @Test
  def startUpInstallsNoLicence(): Unit = {
    assertNull(InceptorLicense.instance)
    assertNull(StreamLicense.instance)
  }
}
