/*
 * Spills an iterator of (GraphKey, value) pairs to a Spark RDD block so it can pass through Java
 * serialization. writeExternal sends the block id and the length-prefixed struct inspector bytes
 * through the stream, then stores each pair in the block file as a triple of key length, key bytes
 * and serde-serialized value. readExternal reads the block id and inspector in that order,
 * rebuilds the serde from the inspector, and lazily maps the stored triples back into pairs; a
 * missing block raises an error.
 */
package io.zennenex.graph

import java.io.{Externalizable, ObjectInput, ObjectOutput}

import io.zennenex.graph.shuffle.GraphKey
import io.zennenex.inceptor.util.InceptorSerDe
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.UDFArgumentException
import org.apache.hadoop.hive.ql.util.ErrorMsgUtil
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector
import org.apache.hadoop.io.BytesWritable
import org.apache.spark.rdd.storage.SparkBlockHelper
import org.apache.spark.storage.RDDBlockId

class KVGraphRDDPersistentWrapper(@transient var iter: Iterator[(GraphKey, _)],
                                  @transient var rddId: Int,
                                  @transient var index: Int,
                                  @transient var oi: StructObjectInspector)
  extends Externalizable {

  /**
   * Public no-arg constructor needed by Externalizable; readExternal then restores oi and iter
   * from the stream and the block.
   */
  def this() = this(null, -1, -1, null)

  override def writeExternal(out: ObjectOutput): Unit = {
    val blockId = SparkBlockHelper.createRddBlock(rddId, index)
    out.writeObject(blockId)
    val woi = OISerializableWrapper(oi)
    val oib = woi.objectInspectorsSerialized
    out.writeInt(oib.length)
    out.write(oib)
    val serde = new InceptorSerDe
    serde.initialize(null, GraphRDD.getSerdePropertyFromOI(oi))
    // each entry is stored as (key length, key bytes, serialized value)
    val serIter = iter.asInstanceOf[Iterator[(GraphKey, Object)]].map(item => {
      val bytes = serde.serialize(item._2, oi).asInstanceOf[BytesWritable].copyBytes()
      (item._1.length, item._1.byteArray, bytes)
    })
    SparkBlockHelper.createRddBlockFile(blockId, serIter)
  }

  override def readExternal(in: ObjectInput): Unit = {
    val blockId = in.readObject().asInstanceOf[RDDBlockId]
    // Reads must follow writeExternal's order: block id first, then the inspector length and
    // exactly that many bytes.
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
      val data = blockResult.get.data
      // Lazy: each stored triple becomes a (GraphKey, row) pair only as iter is consumed, and an
      // element not shaped (Int, Array[Byte], Array[Byte]) throws a MatchError.
      iter = data.map {
        case (keyLen: Int, key: Array[Byte], value: Array[Byte]) =>
          val k = new GraphKey(key, keyLen)
          val v = serde.deserialize(new BytesWritable(value))
          (k, v)
      }
    } else {
      // Without the block the pairs cannot be rebuilt, so deserialization fails with this error
      // naming the block id.
      throw new UDFArgumentException(ErrorMsg.ERROR_11299, ErrorMsgUtil.toString(blockId))
    }
  }
}
