package io.zennenex.inceptor.util

import java.util

import io.zennenex.inceptor.execution.ReduceKeyReduceSide
import org.apache.hadoop.io.BytesWritable
import org.apache.spark.rdd.storage.SparkMemFileGenerator

import scala.collection.JavaConversions._

/**
 * Groups byte values by key bytes, in `slots` separate lists per key. The iterator gives each key
 * once, with one list of BytesWritable per slot.
 */
class CompressedBytesMap(slots: Int, memFile: SparkMemFileGenerator, trie: Boolean, trieChunkBytes: Int) {
  protected val numSlots: Int = slots
  protected val map = new util.HashMap[ReduceKeyReduceSide, Array[util.ArrayList[Array[Byte]]]]()
  /** Estimated heap bytes held by `map`. */
  protected var memoryBytes: Long = 0L
  /** Told (memory bytes, disk bytes) of each spill. */
  protected var metricsCallback: (Long, Long) => Unit = _

  def setMetricsCallback(cb: (Long, Long) => Unit): Unit = metricsCallback = cb

  /** Adds a value (byte array or BytesWritable) under the key; with copyKey the key bytes are copied. */
  def putValue(slot: Int, key: ReduceKeyReduceSide, value: Any, copyKey: Boolean): Unit = {
    val bytes = value match {
      case b: Array[Byte] => b
      case w: BytesWritable => w.copyBytes()
    }
    var lists = map.get(key)
    if (lists == null) {
      val k = if (copyKey) new ReduceKeyReduceSide(util.Arrays.copyOf(key.byteArray, key.length), key.length) else key
      lists = Array.fill(numSlots)(new util.ArrayList[Array[Byte]]())
      map.put(k, lists)
      memoryBytes += k.length + 48 + 24 * numSlots
    }
    lists(slot).add(bytes)
    memoryBytes += bytes.length + 24
  }

  def resourceClean(): Unit = {
    map.clear()
    memoryBytes = 0
  }

  def getIteratorOnce(): util.Iterator[util.Map.Entry[ReduceKeyReduceSide, Array[util.ArrayList[BytesWritable]]]] = {
    groups().flatMap(g => toEntries(g._1, g._2))
  }

  /** Every key with its values, each key once. */
  protected def groups(): Iterator[(ReduceKeyReduceSide, Array[util.ArrayList[Array[Byte]]])] =
    map.entrySet().iterator().map(e => (e.getKey, e.getValue))

  protected def toEntries(key: ReduceKeyReduceSide, lists: Array[util.ArrayList[Array[Byte]]])
  : Iterator[util.Map.Entry[ReduceKeyReduceSide, Array[util.ArrayList[BytesWritable]]]] =
    Iterator.single(entry(key, lists))

  protected def entry(key: ReduceKeyReduceSide, lists: Array[util.ArrayList[Array[Byte]]])
  : util.Map.Entry[ReduceKeyReduceSide, Array[util.ArrayList[BytesWritable]]] = {
    val values = lists.map { l =>
      val out = new util.ArrayList[BytesWritable](l.size())
      l.foreach(b => out.add(new BytesWritable(b)))
      out
    }
    new util.AbstractMap.SimpleImmutableEntry(key, values)
  }
}
