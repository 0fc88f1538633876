/*
 * Registers the custom Kryo serializers for the Hive, Hadoop and SQL types that Inceptor ships.
 * Kryo gives IDs in registration order, so every JVM must run this same sequence.
 */
package io.zennenex.inceptor

import java.sql.Date
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.serializers.FieldSerializer
import io.zennenex.inceptor.execution.ReduceKey
import io.zennenex.inceptor.execution.serialization.SerializableWritable
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hive.common.`type`.{HiveDate, HiveTime}
import org.apache.hadoop.hive.ql.exec.SerializableHiveConfWrapper
import org.apache.hadoop.hive.ql.plan.ExprNodeNullDesc
import org.apache.hadoop.hive.serde2.io.TimestampWritable
import org.apache.hadoop.io.Writable

class KryoRegistrator extends org.apache.spark.serializer.KryoRegistrator {
  private def removeField(kryo: Kryo, clazz: Class[_], fieldName: String) {
    // A FieldSerializer with the field removed neither writes nor reads it. After deserialization
    // the field keeps whatever value the new instance starts with.
    val serializer = new FieldSerializer(kryo, clazz)
    serializer.removeField(fieldName)
    kryo.register(clazz, serializer)
  }

  def registerClasses(kryo: Kryo) {
    kryo.register(classOf[ReduceKey])
    // Erasure means this entry covers every SerializableWritable, whatever its type parameter.
    kryo.register(classOf[SerializableWritable[Writable]], new KryoSWSerializer[Writable])

    kryo.register(classOf[Date], new SqlDateSerializer)
    kryo.register(classOf[HiveTime], new HiveTimeSerializer)
    kryo.register(classOf[HiveDate], new HiveDateSerializer)
    // HiveConf goes through its own Writable encoding instead of field-by-field copying.
    kryo.register(classOf[SerializableHiveConfWrapper], new KryoSHConfSerializer)

    // we don't really need this typeInfo.
    removeField(kryo, classOf[ExprNodeNullDesc], "typeInfo")
    kryo.register(classOf[Path], new PathSerializer)
    kryo.register(classOf[TimestampWritable], new
        KryoWritableSerializer[TimestampWritable])
  }
}
