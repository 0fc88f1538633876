package io.zennenex.inceptor.util

import java.io._
import java.util

import io.zennenex.inceptor.execution.ReduceKeyReduceSide
import org.apache.hadoop.io.BytesWritable
import org.apache.spark.rdd.storage.SparkMemFileGenerator

import scala.collection.mutable.ArrayBuffer

/**
 * A CompressedBytesMap that writes its entries, sorted by key, to a new file of `gen` whenever it
 * holds more than `spillBytes`; the iterator then merges the files, still giving each key once.
 * With partial fetch allowed for a slot, a key whose values in that slot exceed the partial fetch
 * size comes out as several consecutive entries.
 */
class SpillableCompressedBytesMap(slots: Int, memFile: SparkMemFileGenerator, spillBytes: Int, gen: DiskFileGenerator,
                                  trie: Boolean, trieChunkBytes: Int)
  extends CompressedBytesMap(slots, memFile, trie, trieChunkBytes) {
  private val spills = new ArrayBuffer[File]
  private var allowPartialFetch: Array[Boolean] = Array.fill(slots)(false)
  private var partialFetchSize: Int = 0

  def setAllowPartialFetchList(list: Array[Boolean]): Unit = allowPartialFetch = list

  def setPartialFetchSize(size: Int): Unit = partialFetchSize = size

  override def putValue(slot: Int, key: ReduceKeyReduceSide, value: Any, copyKey: Boolean): Unit = {
    super.putValue(slot, key, value, copyKey)
    if (memoryBytes > spillBytes) spill()
  }

  private def spill(): Unit = {
    val file = gen.generateFile()
    val out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))
    try {
      val keys = map.keySet().toArray(new Array[ReduceKeyReduceSide](map.size()))
      util.Arrays.sort(keys.asInstanceOf[Array[Object]])
      for (k <- keys) {
        out.writeInt(k.length)
        out.write(k.byteArray, 0, k.length)
        for (l <- map.get(k)) {
          out.writeInt(l.size())
          for (i <- 0 until l.size()) {
            out.writeInt(l.get(i).length)
            out.write(l.get(i))
          }
        }
      }
    } finally {
      out.close()
    }
    spills += file
    if (metricsCallback != null) metricsCallback(memoryBytes, file.length())
    super.resourceClean()
  }

  override def resourceClean(): Unit = {
    super.resourceClean()
    spills.foreach(_.delete())
    spills.clear()
  }

  override protected def groups(): Iterator[(ReduceKeyReduceSide, Array[util.ArrayList[Array[Byte]]])] = {
    if (spills.isEmpty) return super.groups()
    if (!map.isEmpty) spill()
    val readers = spills.map(new SpillReader(_)).filter(_.head != null)
    new Iterator[(ReduceKeyReduceSide, Array[util.ArrayList[Array[Byte]]])] {
      override def hasNext: Boolean = readers.nonEmpty

      override def next(): (ReduceKeyReduceSide, Array[util.ArrayList[Array[Byte]]]) = {
        val key = readers.map(_.head._1).min(Ordering.fromLessThan[ReduceKeyReduceSide](_.compareTo(_) < 0))
        val lists = Array.fill(numSlots)(new util.ArrayList[Array[Byte]]())
        for (r <- readers if r.head._1 == key) {
          r.head._2.zip(lists).foreach(p => p._2.addAll(p._1))
          r.advance()
        }
        readers --= readers.filter(_.head == null)
        (key, lists)
      }
    }
  }

  override protected def toEntries(key: ReduceKeyReduceSide, lists: Array[util.ArrayList[Array[Byte]]])
  : Iterator[util.Map.Entry[ReduceKeyReduceSide, Array[util.ArrayList[BytesWritable]]]] = {
    if (partialFetchSize <= 0 || !allowPartialFetch.exists(b => b)) return super.toEntries(key, lists)
    // Each partial slot is cut into runs of at most partialFetchSize bytes (at least one value);
    // the other slots come whole with the first run.
    val chunks = lists.zipWithIndex.map { case (l, s) =>
      if (s < allowPartialFetch.length && allowPartialFetch(s)) {
        val runs = new ArrayBuffer[util.ArrayList[Array[Byte]]]
        var run = new util.ArrayList[Array[Byte]]()
        var size = 0L
        for (i <- 0 until l.size()) {
          if (!run.isEmpty && size + l.get(i).length > partialFetchSize) {
            runs += run
            run = new util.ArrayList[Array[Byte]]()
            size = 0
          }
          run.add(l.get(i))
          size += l.get(i).length
        }
        runs += run
        runs
      } else {
        ArrayBuffer(l)
      }
    }
    val n = chunks.map(_.length).max
    (0 until n).iterator.map(i =>
      entry(key, chunks.map(c => if (i < c.length) c(i) else new util.ArrayList[Array[Byte]]())))
  }

  /** Reads back one spill file, one key and its lists at a time; head is null at the end. */
  private class SpillReader(file: File) {
    private val in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))
    var head: (ReduceKeyReduceSide, Array[util.ArrayList[Array[Byte]]]) = _
    advance()

    def advance(): Unit = {
      head = try {
        val kb = new Array[Byte](in.readInt())
        in.readFully(kb)
        val lists = Array.fill(numSlots) {
          val l = new util.ArrayList[Array[Byte]]()
          for (_ <- 0 until in.readInt()) {
            val b = new Array[Byte](in.readInt())
            in.readFully(b)
            l.add(b)
          }
          l
        }
        (new ReduceKeyReduceSide(kb, kb.length), lists)
      } catch {
        case _: EOFException =>
          in.close()
          file.delete()
          null
      }
    }
  }
}
