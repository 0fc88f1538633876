package io.zennenex.inceptor.execution

import java.io.{ObjectInputStream, ObjectOutputStream}

import io.zennenex.inceptor.execution.serialization.KryoSerializer
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector

/**
 * The operator that hands rows to a table function: `soi` reads its input rows, `hconf` is the job
 * conf and `localHconf` the conf of the process the operator runs in. Both confs travel with the
 * operator to the tasks.
 */
class UDTFOperator(@transient var soi: StructObjectInspector, @transient var hconf: HiveConf) extends Serializable {
  @transient var localHconf: HiveConf = hconf

  private def writeObject(out: ObjectOutputStream): Unit = {
    out.defaultWriteObject()
    val soiBytes = KryoSerializer.serialize[StructObjectInspector](soi)
    out.writeInt(soiBytes.length)
    out.write(soiBytes)
    hconf.write(out)
  }

  private def readObject(in: ObjectInputStream): Unit = {
    in.defaultReadObject()
    val soiBytes = new Array[Byte](in.readInt())
    in.readFully(soiBytes)
    soi = KryoSerializer.deserialize[StructObjectInspector](soiBytes)
    hconf = new HiveConf(new Configuration(false))
    hconf.readFields(in)
    localHconf = hconf
  }
}
