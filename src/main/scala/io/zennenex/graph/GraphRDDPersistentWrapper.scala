/*
 * Lets a partition's row iterator pass through Java serialization by spilling the rows to a Spark
 * RDD block instead of the stream. writeExternal puts only the block id and the serialized struct
 * inspector into the stream, and writes the rows, serialized by an InceptorSerDe, into the block
 * file. readExternal reads those two items back in the same order, rebuilds the inspector and
 * serde, and turns the stored block data into an iterator that deserializes rows lazily.
 */
package io.zennenex.graph

import java.io.{Externalizable, ObjectInput, ObjectOutput}

import io.zennenex.inceptor.util.InceptorSerDe
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.UDFArgumentException
import org.apache.hadoop.hive.ql.util.ErrorMsgUtil
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector
import org.apache.hadoop.io.BytesWritable
import org.apache.spark.rdd.storage.SparkBlockHelper
import org.apache.spark.storage.RDDBlockId

class GraphRDDPersistentWrapper(@transient var iter: Iterator[Any],
                                @transient var rddId: Int,
                                @transient var index: Int,
                                @transient var oi: StructObjectInspector)
    extends Externalizable {

  /**
   * Externalizable deserialization creates the object through a public no-arg constructor;
   * readExternal then overwrites rddId, index, oi and iter.
   */
  def this() = this(null, -1, -1, null)

  override def writeExternal(out: ObjectOutput): Unit = {
    val blockId = SparkBlockHelper.createRddBlock(rddId, index)
    out.writeObject(blockId)
    val woi = OISerializableWrapper(oi)
    val oib = woi.objectInspectorsSerialized
    // The inspector bytes are length-prefixed so readExternal can allocate an exact buffer and
    // readFully it.
    out.writeInt(oib.length)
    out.write(oib)
    val serde = new InceptorSerDe
    // The serde is configured from oi, so the row bytes depend on oi; readExternal rebuilds an
    // identical serde from the restored inspector to decode them.
    serde.initialize(null, GraphRDD.getSerdePropertyFromOI(oi))
    // rows are stored in the block file as serialized byte arrays
    val serIter = iter.map(item => {
      // copyBytes returns a fresh array of exactly getLength bytes, so each stored row is
      // independent of the writable that serialize returned.
      serde.serialize(item, oi).asInstanceOf[BytesWritable].copyBytes()
    })
    SparkBlockHelper.createRddBlockFile(blockId, serIter)
  }

  override def readExternal(in: ObjectInput): Unit = {
    val blockId = in.readObject().asInstanceOf[RDDBlockId]
    rddId = blockId.rddId
    index = blockId.splitIndex
    val oibLen = in.readInt()
    val oib: Array[Byte] = new Array[Byte](oibLen)
    in.readFully(oib)
    val woi = new OISerializableWrapper[StructObjectInspector]()
    woi.objectInspectorsSerialized = oib
    oi = woi.value
    val serde = new InceptorSerDe
    serde.initialize(null, GraphRDD.getSerdePropertyFromOI(oi))
    val blockResult = SparkBlockHelper.getRddBlock(blockId)
    if (blockResult.isDefined) {
      // The map is lazy: each byte array becomes a row again only as iter is consumed.
      iter = blockResult.get.data.asInstanceOf[Iterator[Array[Byte]]].map(item =>
        serde.deserialize(new BytesWritable(item))
      )
    } else {
      // Without the block the rows cannot be recovered, so deserialization fails with this error
      // naming the block id.
      throw new UDFArgumentException(ErrorMsg.ERROR_11298, ErrorMsgUtil.toString(blockId))
    }
  }
}
