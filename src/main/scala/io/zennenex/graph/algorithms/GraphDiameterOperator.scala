/*
 * Computes a graph's diameter from a table of (src, dst) edge columns by growing each vertex's
 * reach one hop per round. operatorSchema records the vertex type and two flags and must run
 * before operatorExecute. operatorExecute then picks an exact path that passes vertex sets
 * (RecordSet) or an estimating path that passes HyperLogLog sketches. Both paths drop nulls and
 * self loops, make edges undirected, and repeat join rounds until no vertex's reach grows, adding
 * one to a per-vertex hop each round it does. Those hops are reduced to their maximum or to an
 * interpolated 90% effective diameter.
 */
package io.zennenex.graph.algorithms

import java.io._
import java.nio.ByteBuffer

import com.google.common.hash.{HashFunction, Hashing}
import io.zennenex.graph._
import io.zennenex.graph.GraphOperatorUtilities.createStandardStructOIFromInceptorType
import io.zennenex.graph.algorithms.GraphCommonUtils.{DistinctAggrBuffer, LongDegreeAggrBuffer}
import io.zennenex.graph.shuffle.GraphKey
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.ql.metadata.HiveException
import org.apache.hadoop.hive.serde2.objectinspector.{PrimitiveObjectInspector, StructObjectInspector}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.io._
import org.apache.spark.SparkEnv
import org.apache.spark.serializer.KryoSerializer
import org.apache.hadoop.hive.serde2.io.{ByteWritable, DoubleWritable, ShortWritable}
import scala.collection.mutable.{ArrayBuffer, HashSet}
import math.{log, round}

@Description(name = "graph_diameter",
  value = "_FUNC_(src, dst, <estimate(Boolean)> = true, <effective_diameter(Boolean)> = false)\n" +
    "result column name: (diameter)")
class GraphDiameterOperator extends GraphOperator {
  /**
   * These are set by operatorSchema and read by operatorExecute; being transient, they are not
   * carried when the operator itself is serialized.
   */
  @transient var nodeType: PrimitiveCategory = _
  @transient var estimate: Boolean = _
  @transient var effective: Boolean = _

  /**
   * Accepts two to four arguments: src and dst, which must share one primitive category, then the
   * optional estimate and effective constants.
   */
  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    if (inputOIs.length < 2 || inputOIs.length > 4)
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, "graph_diameter")
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory)
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Type for vertices must be equal.")
    nodeType = inputOIs(0).getPrimitiveCategory
    // estimate defaults to true, which routes execution to the HyperLogLog path (doBiasedDiameter)
    // rather than exact sets.
    estimate = getTypedConstant(GraphBoolean, inputOIs, 2, true)
    effective = getTypedConstant(GraphBoolean, inputOIs, 3, false)
    // The effective diameter is interpolated between two hop values, so it needs a FLOAT column;
    // the plain diameter is a whole hop count.
    val outType: GraphType[_] = if (effective) GraphFloat else GraphInt
    Array(GraphSchema("diameter", outType))
  }

  import GraphDiameterOperator._

  /**
   * Both helpers return one row per vertex shaped (vertex, state bytes, hop) plus the distinct
   * vertex count; only the hop in column 2 is used here.
   */
  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    val (messageRdd, vertexSize) = if (estimate) doBiasedDiameter(nodeType, rdd.rowOI, rdd) else
      doUnBiasedDiameter(nodeType, rdd.rowOI, rdd)
    if (effective) {
      // calculate effective diameter
      // f(x) = fx(1) + (fx(2) - fx(1))(x - x1) / (x2 - x1)
      val x = 0.9 * (vertexSize - 1) + 1
      // With x = 5.5, integral = 5 and decimal = 0.5, so the result lies halfway between the hop
      // where the running count first reaches 5 and the next hop.
      val integral = x.toLong
      val decimal = x - integral
      // Each vertex becomes (hop, 1) keyed on hop; the loop below reads column 1 of each grouped
      // row as the number of vertices at that hop. A single reducer puts every hop bucket in one
      // partition, which this sort relies on.
      messageRdd.mapPartitionsWithIndex((index, part) => {
        part.map { case os: Array[Any] => Array(os(2), new LongWritable(1)) }
      }, _ => createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.INT, PrimitiveCategory.LONG))
      ).makeKVGraphRdd(Seq(0)
      ).groupByKey(1, () => new LongDegreeAggrBuffer
      ).makeGraphRdd(
      ).mapPartitionsWithIndex((index, part) => {
        // The sort is ascending by hop, so the running count below is the number of vertices whose
        // hop is at most the current one.
        val sortedList = part.toList.sortWith((a, b) => a.asInstanceOf[Array[Object]](0).asInstanceOf[IntWritable].get <
          b.asInstanceOf[Array[Object]](0).asInstanceOf[IntWritable].get)
        var count = 0l
        var left = 0
        var right = 0
        var mark = true
        // Trace with n = 6 and hop counts {1:2, 2:3, 3:1}: hop 1 sets count 2 and left 1; hop 2
        // sets count 5 and left 2; at hop 3 count equals 5, so right = 3. The result is 2 + 0.5 *
        // (3 - 2) = 2.5.
        sortedList.foreach(item => {
          // find two numbers x1 and x2, x1 < integral, x2 >= integral
          if (mark) {
            if (count < integral) {
              count += item.asInstanceOf[Array[Object]](1).asInstanceOf[LongWritable].get
              left = item.asInstanceOf[Array[Object]](0).asInstanceOf[IntWritable].get
            } else if (count == integral) {
              right = item.asInstanceOf[Array[Object]](0).asInstanceOf[IntWritable].get
              mark = false
            } else {
              right = left
              mark = false
            }
          }
        })
        // The total reached integral only at the last hop, so there is nothing to its right.
        if (mark) right = left
        // When right equals left, decimal has no effect and the result is simply left as a float.
        val result = (left + decimal * (right - left)).toFloat
        Seq(Array(new FloatWritable(result))).iterator
      }, _ => createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.FLOAT)))
    } else {
      // The empty key sends every hop to one group on one reducer, where LargestIntDiameterAggr
      // keeps the maximum hop as the diameter.
      messageRdd.mapPartitionsWithIndex((index, part) => {
        part.map { case os: Array[Any] => Array(os(2)) }
      }, _ => createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.INT))
      ).makeKVGraphRdd(Seq()).groupByKey(1, () => new LargestIntDiameterAggr).makeGraphRdd()
    }
  }
}

object GraphDiameterOperator {

  /**
   * Holds the exact set of vertices reached so far for one vertex. A full copy is serialized into
   * every message, so threshold caps how large a set may grow through add.
   */
  class RecordSet extends Externalizable {
    @transient val set = new HashSet[Any]()
    /**
     * This is written and read explicitly by writeExternal and readExternal, so being transient
     * does not drop it from the byte form.
     */
    @transient var threshold: Int = _
    /**
     * This is built on every construction, including the no-argument instance that deserialization
     * creates, so SparkEnv must be set up in that JVM.
     */
    val serializer = new KryoSerializer(SparkEnv.get.conf).newInstance()

    /**
     * The item is inserted first and the size checked afterwards, so the throw happens once the
     * set holds threshold + 1 items; duplicates never grow it.
     */
    def add(item: Any): Unit = {
      set += item
      if (size > threshold) {
        throw new HiveException(ErrorMsg.ERROR_11303)
      }
    }

    def setThreshold(t: Int): Unit = threshold = t

    /**
     * Set union; unlike add it does not compare against threshold.
     */
    def addAll(other: RecordSet): Unit = {
      set ++= other.set
    }

    def size: Int = set.size

    /**
     * The layout mirrors writeExternal: threshold, element count, then for each element a length
     * prefix and its Kryo bytes. ab is cleared after each element so the bytes do not run
     * together.
     */
    override def readExternal(objectInput: ObjectInput): Unit = {
      threshold = objectInput.readInt()
      val length = objectInput.readInt()
      val ab = new ArrayBuffer[Byte]
      for (_ <- 0 until length) {
        val byteLength = objectInput.readInt()
        for (_ <- 0 until byteLength) {
          ab.append(objectInput.readByte())
        }
        set += serializer.deserialize(ByteBuffer.wrap(ab.toArray)).asInstanceOf[Writable]
        ab.clear()
      }
    }

    /**
     * Each element must be a Writable, since it is cast before Kryo serialization and cast back on
     * read.
     */
    override def writeExternal(objectOutput: ObjectOutput): Unit = {
      objectOutput.writeInt(threshold)
      objectOutput.writeInt(size)
      set.foreach(t => {
        val bytes = serializer.serialize[Writable](t.asInstanceOf[Writable]).array()
        objectOutput.writeInt(bytes.length)
        bytes.foreach(b => objectOutput.writeByte(b))
      })
    }
  }

  /**
    * Use HyperLogLog algorithm to estimate the count of the items.
    */
  class HyperLogLog extends Externalizable {
    @transient var bucketSize: Int = _ // size of hash table
    @transient var buckets: Array[Byte] = _ // hash table

    /**
     * Must be called before add or setBuckets. add builds its index mask from size - 1, so size
     * must be a power of two; both callers here use 32.
     */
    def initialize(size: Int): Unit = {
      bucketSize = size
      buckets = new Array[Byte](size)
    }

    /**
     * This copies into the existing array, so initialize must have run with a size at least
     * old.length.
     */
    def setBuckets(old: Array[Byte]): Unit = {
      for (i <- old.indices) {
        buckets(i) = old(i)
      }
    }

    /**
     * Register update. Example with 32 buckets: low hash bits 1011000 give index 11000 = 24, and
     * after shifting out 5 bits what is left ends in 10, one trailing zero, so the rank is 2.
     * Register 24 keeps the larger of its value and 2.
     */
    def add(item: String): Unit = {
      var hashValue = HASH.hashString(item).asLong()
      val bucketMask = bucketSize - 1
      val bucketIndex = (hashValue & bucketMask).asInstanceOf[Int] // the last few bits are for indexing buckets.

      // Forcing the top bit guarantees a set bit survives the shift, so the trailing-zero count
      // stays below 64 and the rank fits in a Byte (at most 59 for 32 buckets).
      hashValue = hashValue | 0x8000000000000000L
      // This shift discards the bits already used as the bucket index, so the rank is taken from
      // independent bits.
      hashValue >>= Integer.numberOfTrailingZeros(bucketSize)
      val lowestBitPosition = java.lang.Long.numberOfTrailingZeros(hashValue) + 1 // count trailing zeros.
      if (buckets(bucketIndex) < lowestBitPosition)
        buckets(bucketIndex) = lowestBitPosition.asInstanceOf[Byte]
    }

    /**
     * Register-wise maximum, which gives the sketch of the union of both sets; it mutates this
     * sketch and reads bucketSize entries of other.
     */
    def or(other: HyperLogLog): Unit = for (i <- 0 until bucketSize)
      buckets(i) = math.max(buckets(i), other.buckets(i)).asInstanceOf[Byte]

    /**
     * Standard HyperLogLog estimate, with fixed alpha constants for 16, 32 and 64 registers and
     * the general formula otherwise.
     */
    def estimate(): Long = {
      val bucketSize = this.bucketSize
      val alpha = bucketSize match {
        case 16 => 0.673
        case 32 => 0.697
        case 64 => 0.709
        case _ => 0.7213 / (1 + 1.079 / bucketSize)
      }
      // This is the harmonic sum of 2^-register. With 32 zero registers it is 32, giving a raw
      // value of 0.697 * 1024 / 32 ≈ 22.3.
      val sum = buckets.map(t => 1.0 / (1L << t)).reduce(_ + _)
      var result = alpha * bucketSize * bucketSize / sum
      // Small-range correction switches to linear counting. With one register at 1 and 31 at 0,
      // the result is 32 * ln(32 / 31) ≈ 1.02, which rounds to 1; with all zeros it is 32 * ln 1 =
      // 0.
      if (result <= 2.5 * bucketSize) {
        val zeroBuckets = buckets.filter(t => (t & 0xff) == 0).length
        if (zeroBuckets > 0) {
          result = bucketSize * log(bucketSize * 1.0 / zeroBuckets)
        }
      }
      round(result)
    }

    /**
     * This exact register comparison is the change test in the estimating path, so a round stops
     * counting as progress as soon as no register rises.
     */
    def equal(other: HyperLogLog): Boolean = {
      if (bucketSize != other.bucketSize) false
      else buckets.sameElements(other.buckets)
    }

    /**
     * This makes an independent copy of the registers so that later calls to or on the original do
     * not alter it.
     */
    def copy(): HyperLogLog = {
      val newObject = new HyperLogLog()
      newObject.initialize(bucketSize)
      newObject.setBuckets(buckets)
      newObject
    }

    override def readExternal(objectInput: ObjectInput): Unit = {
      bucketSize = objectInput.readInt()
      buckets = new Array[Byte](bucketSize)
      for (i <- 0 until bucketSize) {
        buckets(i) = objectInput.readByte()
      }
    }

    override def writeExternal(objectOutput: ObjectOutput): Unit = {
      objectOutput.writeInt(bucketSize)
      buckets.foreach(item => objectOutput.writeByte(item))
    }
  }

  /**
   * murmur3_128 is used for every add; only the first 64 bits are used, through asLong.
   */
  val HASH: HashFunction = Hashing.murmur3_128()

  /**
   * Java serialization of an Externalizable calls writeExternal, so the bytes are the bucket count
   * followed by the registers.
   */
  def serializeHyperLogLog(item: HyperLogLog): Array[Byte] = {
    val byteArrayOutputStream = new ByteArrayOutputStream()
    val outputStream = new ObjectOutputStream(byteArrayOutputStream)
    outputStream.writeObject(item)
    outputStream.close()
    byteArrayOutputStream.toByteArray
  }

  /**
   * These are the inverse of serializeHyperLogLog, producing a fresh sketch through readExternal.
   */
  def deserializeHyperLogLog(byteStream: Array[Byte]): HyperLogLog = {
    val byteArrayInputStream = new ByteArrayInputStream(byteStream)
    val inputStream = new ObjectInputStream(byteArrayInputStream)
    inputStream.close()
    inputStream.readObject.asInstanceOf[HyperLogLog]
  }

  /**
   * Produces the bytes that travel in the BINARY column of each exact-path message.
   */
  def serializeRecordSet(item: RecordSet): Array[Byte] = {
    val output = new ByteArrayOutputStream()
    val outputStream = new ObjectOutputStream(output)
    outputStream.writeObject(item)
    outputStream.close()
    output.toByteArray
  }

  def deserializeRecordSet(byteStream: Array[Byte]): RecordSet = {
    val input = new ByteArrayInputStream(byteStream)
    val inputStream = new ObjectInputStream(input)
    inputStream.close()
    inputStream.readObject.asInstanceOf[RecordSet]
  }

  /**
   * This is the exact path. Each vertex carries the full set of vertices within its current hop,
   * and each round it merges its neighbors' sets, so its reach grows by one hop per round. Example
   * path a-b-c: the initial sets are a{a,b}, b{a,b,c}, c{b,c}, all at hop 1. Round 1 grows a and c
   * to hop 2, and round 2 changes nothing, so the maximum hop, 2, is the diameter.
   */
  def doUnBiasedDiameter(nodeType: PrimitiveCategory, rowOI: OISerializableWrapper[StructObjectInspector],
                         rdd: GraphRDD): (GraphRDD, Long) = {
    // simplify, and also make it undirected
    var edgeRdd = rdd.filter(row => {
      // A row with a null endpoint is dropped before the casts are used, so the compare below only
      // matters when both are present.
      val notNull = GraphRDD.isNotNull(row, rowOI, Seq(0, 1))
      val items = row.asInstanceOf[Array[Object]]
      val left = items(0).asInstanceOf[WritableComparable[Any]]
      val right = items(1).asInstanceOf[WritableComparable[Any]]
      // exclude self loop
      val notSelfLoop = notNull && left.compareTo(right) != 0
      notNull && notSelfLoop
    }).mapPartitionsWithIndex((index, part) => {
      // Each edge is emitted in both directions, and grouping on both columns with
      // DistinctAggrBuffer then leaves one row per directed pair.
      part.flatMap { case os: Array[Any] => {
        Seq(Array(os(0), os(1)), Array(os(1), os(0)))
      }
      }
    }, _ => createStandardStructOIFromInceptorType(Seq(nodeType, nodeType))
    ).makeKVGraphRdd(Seq(0, 1)
    ).groupByKey(rdd.getReducerSize(rdd.partitions.length), () => new DistinctAggrBuffer
    ).makeGraphRdd()

    // The vertex set is taken from edge endpoints, so every vertex has at least one edge and the
    // joins below always find its neighbors.
    val vertexRdd = edgeRdd.mapPartitionsWithIndex((index, part) => {
      part.flatMap { case os: Array[Any] => {
        Seq(Array(os(0)), Array(os(1)))
      }
      }
    }, _ => createStandardStructOIFromInceptorType(Seq(nodeType)))
      .makeKVGraphRdd(Seq(0)).groupByKey(edgeRdd.getReducerSize(edgeRdd.partitions.length), () => new DistinctAggrBuffer)
      .makeGraphRdd()
    val vertexSize = vertexRdd.rdd.count()
    // This is the cap that each RecordSet enforces in add; a vertex whose initial set already
    // exceeds it fails during this first join.
    val threshold = vertexRdd.getUnbiasedThreshold

    // Vertices are joined with edges keyed on src, so values(0) is the vertex row and values(1)
    // holds all of its outgoing edges.
    var messageRdd = vertexRdd.makeKVGraphRdd(Seq(0)).join(
      Seq(edgeRdd.makeKVGraphRdd(Seq(0))),
      joinFunc = (key, values) => {
        val left = values(0).head.asInstanceOf[Array[_]]
        val right = values(1)
        val recordSet = new RecordSet
        recordSet.setThreshold(threshold)
        // The initial set holds the vertex itself and its direct neighbors, and hop starts at 1. It
        // throws if that is more than threshold vertices.
        right.foreach(r => recordSet.add(r.asInstanceOf[Array[_]](1)))
        recordSet.add(left(0))
        val recordSetBytes = serializeRecordSet(recordSet)
        Seq((key, Array(left(0), new BytesWritable(recordSetBytes), new IntWritable(1)))).iterator
      },
      u = _ => createStandardStructOIFromInceptorType(Seq(nodeType, PrimitiveCategory.BINARY, PrimitiveCategory.INT))
    )
    var changing = true
    var lastVertexRdd: KVGraphRDD = null
    var i = 1
    // This is how many rounds pass between the persists that clear dependencies below.
    val checkPointFrequency = messageRdd.getCheckPointFrequency
    while (changing) {
      // Keyed on dst, each edge picks up the current message of its dst vertex, replacing any set
      // column left from the previous round. Its rows become (src, dst, dst's set).
      edgeRdd = edgeRdd.makeKVGraphRdd(Seq(1)).join(
        Seq(messageRdd),
        joinFunc = (key, values) => {
          if (values(0).length > 0) {
            val left = values(0)
            val right = values(1).head.asInstanceOf[Array[_]]
            left.iterator.map(items =>
              (key, Array(items.asInstanceOf[Array[_]](0), items.asInstanceOf[Array[_]](1), right(1)))
            )
          } else {
            Seq.empty.iterator
          }
        },
        u = _ => createStandardStructOIFromInceptorType(Seq(nodeType, nodeType, PrimitiveCategory.BINARY))
      ).makeGraphRdd()
      // Keyed on src, each vertex unions the sets of all its neighbors into its own.
      val updatedVertexRdd = messageRdd.join(
        Seq(edgeRdd.makeKVGraphRdd(Seq(0))),
        joinFunc = (key, values) => {
          val left = values(0).head.asInstanceOf[Array[_]]
          val right = values(1)
          val recordSet = deserializeRecordSet(left(1).asInstanceOf[BytesWritable].copyBytes())
          val setSize = recordSet.size
          right.foreach(r => {
            val otherRecordSet = deserializeRecordSet(r.asInstanceOf[Array[_]](2).asInstanceOf[BytesWritable].copyBytes())
            recordSet.addAll(otherRecordSet)
          })
          // Sets only grow under union, so an unchanged size means no new vertex was reached this
          // round.
          val changed = !(recordSet.size == setSize)
          val recordSetBytes = serializeRecordSet(recordSet)
          var hop = left(2).asInstanceOf[IntWritable].get
          // A vertex's hop stops rising in the first round its reach stops growing, so its final
          // hop is the last distance at which it found new vertices.
          hop = if (changed) hop + 1 else hop
          Seq((key, Array(left(0), new BytesWritable(recordSetBytes), new IntWritable(hop),
            new BooleanWritable(changed)))).iterator
        },
        u = _ => createStandardStructOIFromInceptorType(Seq(nodeType, PrimitiveCategory.BINARY,
          PrimitiveCategory.INT, PrimitiveCategory.BOOLEAN))
      )
      // Every checkPointFrequency rounds the persist passes clearDependency = true; other rounds
      // use a plain persist.
      if (i % checkPointFrequency == 0) {
        edgeRdd.persist(clearDependency = true)
        updatedVertexRdd.persist(clearDependency = true)
      } else {
        edgeRdd.persist()
        updatedVertexRdd.persist()
      }
      // Counting the rows flagged changed forces this round's joins to run. The loop ends when the
      // count is zero, and the result returned is the previous messageRdd, whose hops equal those
      // of this round.
      val changeSize = updatedVertexRdd.filter({
        case (key: GraphKey, values: Array[Object]) => values(3).asInstanceOf[BooleanWritable].get()
      }).rdd.count()
      if (changeSize == 0)
        changing = false
      else {
        lastVertexRdd = updatedVertexRdd
        // os.init drops the trailing changed flag, restoring the three-column (vertex, set, hop)
        // message shape.
        messageRdd = lastVertexRdd.mapKVPartitionsWithIndex((index, part) => {
          part.map {
            case (key: GraphKey, os: Array[Any]) => (key, os.init)
          }
        }, _ => createStandardStructOIFromInceptorType(Seq(nodeType, PrimitiveCategory.BINARY, PrimitiveCategory.INT)))
      }
      i += 1
    }
    (messageRdd.makeGraphRdd(), vertexSize)
  }

  /**
   * This is the estimating path. It follows the same rounds as doUnBiasedDiameter, but each vertex
   * carries a 32-register HyperLogLog sketch, and change means some register rose. A round that
   * reaches only vertices which raise no register counts as unchanged.
   */
  def doBiasedDiameter(nodeType: PrimitiveCategory, rowOI: OISerializableWrapper[StructObjectInspector],
                       rdd: GraphRDD): (GraphRDD, Long) = {
    // simplify, and also make it undirected
    var edgeRdd = rdd.filter(row => {
      val notNull = GraphRDD.isNotNull(row, rowOI, Seq(0, 1))
      val items = row.asInstanceOf[Array[Object]]
      val left = items(0).asInstanceOf[WritableComparable[Any]]
      val right = items(1).asInstanceOf[WritableComparable[Any]]
      // exclude self loop
      val notSelfLoop = notNull && left.compareTo(right) != 0
      notNull && notSelfLoop
    }).mapPartitionsWithIndex((index, part) => {
      // Vertices become strings so that they can be hashed by HyperLogLog.add. dst is cast to
      // src's class, which operatorSchema guaranteed by requiring equal categories. Categories
      // outside the listed cases throw.
      part.flatMap { case os: Array[Object] => {
        val fields = rowOI.getAllStructFieldRefs
        val srcNode = rowOI.getStructFieldData(os, fields.get(0))
        val dstNode = rowOI.getStructFieldData(os, fields.get(1))
        val (src, dst) = srcNode match {
          case s: ByteWritable => (s.toString, dstNode.asInstanceOf[ByteWritable].toString)
          case s: ShortWritable => (s.toString, dstNode.asInstanceOf[ShortWritable].toString)
          case s: IntWritable => (s.toString, dstNode.asInstanceOf[IntWritable].toString)
          case s: LongWritable => (s.toString, dstNode.asInstanceOf[LongWritable].toString)
          case s: FloatWritable => (s.toString, dstNode.asInstanceOf[FloatWritable].toString)
          case s: DoubleWritable => (s.toString, dstNode.asInstanceOf[DoubleWritable].toString)
          case s: Text => (s.toString, dstNode.asInstanceOf[Text].toString)
          case _ => throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Vertex is only allowed to be of primitive type.")
        }
        Seq(Array(new Text(src), new Text(dst)), Array(new Text(dst), new Text(src)))
      }
      }
    }, _ => createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.STRING, PrimitiveCategory.STRING))
    ).makeKVGraphRdd(Seq(0, 1)).groupByKey(rdd.getReducerSize(rdd.partitions.length), () => new DistinctAggrBuffer
    ).makeGraphRdd()

    val vertexRdd = edgeRdd.mapPartitionsWithIndex((index, part) => {
      part.flatMap { case os: Array[Any] => {
        Seq(Array(os(0)), Array(os(1)))
      }
      }
    }, _ => createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.STRING)))
      .makeKVGraphRdd(Seq(0)).groupByKey(edgeRdd.getReducerSize(edgeRdd.partitions.length), () => new DistinctAggrBuffer)
      .makeGraphRdd()
    val vertexSize = vertexRdd.rdd.count()
    // start hyper log log
    var messageRdd = vertexRdd.makeKVGraphRdd(Seq(0)).join(
      Seq(edgeRdd.makeKVGraphRdd(Seq(0))),
      joinFunc = (key, values) => {
        val left = values(0).head.asInstanceOf[Array[_]]
        val right = values(1)
        val logLog = new HyperLogLog()
        // The register count is fixed at 32, which selects alpha 0.697 in estimate.
        logLog.initialize(32)
        // The sketch starts from the vertex and its direct neighbors at hop 1, matching the
        // initial set of the exact path.
        right.foreach(r => logLog.add(r.asInstanceOf[Array[_]](1).asInstanceOf[Text].toString))
        logLog.add(left(0).asInstanceOf[Text].toString)
        val logLogBytes = serializeHyperLogLog(logLog)
        Seq((key, Array(left(0), new BytesWritable(logLogBytes), new IntWritable(1)))).iterator
      },
      u = _ => createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.STRING,
        PrimitiveCategory.BINARY, PrimitiveCategory.INT))
    )
    var changing = true
    var lastVertexRdd: KVGraphRDD = null
    var i = 1
    val checkPointFrequency = messageRdd.getCheckPointFrequency
    while (changing) {
      edgeRdd = edgeRdd.makeKVGraphRdd(Seq(1)).join(
        Seq(messageRdd),
        joinFunc = (key, values) => {
          if (values(0).length > 0) {
            val left = values(0)
            val right = values(1).head.asInstanceOf[Array[_]]
            left.iterator.map(items =>
              (key, Array(items.asInstanceOf[Array[_]](0), items.asInstanceOf[Array[_]](1), right(1)))
            )
          } else {
            Seq.empty.iterator
          }
        },
        u = _ => createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.STRING, PrimitiveCategory.STRING,
          PrimitiveCategory.BINARY))
      ).makeGraphRdd()
      val updatedVertexRdd = messageRdd.join(
        Seq(edgeRdd.makeKVGraphRdd(Seq(0))),
        joinFunc = (key, values) => {
          val left = values(0).head.asInstanceOf[Array[_]]
          val right = values(1)
          val logLog = deserializeHyperLogLog(left(1).asInstanceOf[BytesWritable].copyBytes())
          // This snapshot is taken before merging because or mutates logLog in place; comparing
          // registers afterwards is the only change test.
          val copyLog = logLog.copy()
          right.foreach(r => {
            val otherLogLog = deserializeHyperLogLog(r.asInstanceOf[Array[_]](2).asInstanceOf[BytesWritable].copyBytes())
            logLog.or(otherLogLog)
          })
          // test change
          val changed = !copyLog.equal(logLog)
          val logLogBytes = serializeHyperLogLog(logLog)
          var hop = left(2).asInstanceOf[IntWritable].get
          hop = if (changed) hop + 1 else hop
          Seq((key, Array(left(0), new BytesWritable(logLogBytes), new IntWritable(hop),
            new BooleanWritable(changed)))).iterator
        },
        u = _ => createStandardStructOIFromInceptorType(Seq(
          PrimitiveCategory.STRING, PrimitiveCategory.BINARY, PrimitiveCategory.INT, PrimitiveCategory.BOOLEAN))
      )
      if (i % checkPointFrequency == 0) {
        edgeRdd.persist(clearDependency = true)
        updatedVertexRdd.persist(clearDependency = true)
      } else {
        edgeRdd.persist()
        updatedVertexRdd.persist()
      }
      // As in the exact path, this count drives both loop termination and evaluation of the joins.
      val changeSize = updatedVertexRdd.filter({
        case (key: GraphKey, values: Array[Object]) => values(3).asInstanceOf[BooleanWritable].get()
      }).rdd.count()
      if (changeSize == 0)
        changing = false
      else {
        lastVertexRdd = updatedVertexRdd
        messageRdd = lastVertexRdd.mapKVPartitionsWithIndex((index, part) => {
          part.map {
            case (key: GraphKey, os: Array[Any]) => (key, os.init)
          }
        }, _ => createStandardStructOIFromInceptorType(Seq(
          PrimitiveCategory.STRING, PrimitiveCategory.BINARY, PrimitiveCategory.INT)))
      }
      i += 1
    }
    (messageRdd.makeGraphRdd(), vertexSize)
  }

  /**
   * Keeps the maximum first-column int over all merged rows and starts at Int.MinValue, so an
   * empty group returns that sentinel.
   */
  class LargestIntDiameterAggr extends GraphAggrBuffer {
    var largest: Int = Int.MinValue

    override def merge(o: Any): Unit = {
      val t = o.asInstanceOf[Array[Object]](0).asInstanceOf[IntWritable].get()
      if (largest < t) largest = t
    }

    override def finishedAndGetResult(): Any = Array(new IntWritable(largest))
  }

  /**
   * This is the minimum counterpart of LargestIntDiameterAggr and starts at Int.MaxValue.
   */
  class SmallestIntDiameterAggr extends GraphAggrBuffer {
    var smallest: Int = Int.MaxValue

    override def merge(o: Any): Unit = {
      val t = o.asInstanceOf[Array[Object]](0).asInstanceOf[IntWritable].get()
      if (smallest > t) smallest = t
    }

    override def finishedAndGetResult(): Any = Array(new IntWritable(smallest))
  }

  class LargestFloatDiameterAggr extends GraphAggrBuffer {
    /**
     * In Scala, Float.MinValue is the most negative finite float, so the first merged value always
     * replaces it.
     */
    var largest: Float = Float.MinValue

    override def merge(o: Any): Unit = {
      val t = o.asInstanceOf[Array[Object]](0).asInstanceOf[FloatWritable].get()
      if (largest < t) largest = t
    }

    override def finishedAndGetResult(): Any = Array(new FloatWritable(largest))
  }

  /**
   * Keeps the minimum float, starting from Float.MaxValue, which is also what an empty group
   * returns.
   */
  class SmallestFloatDiameterAggr extends GraphAggrBuffer {
    var smallest: Float = Float.MaxValue

    override def merge(o: Any): Unit = {
      val t = o.asInstanceOf[Array[Object]](0).asInstanceOf[FloatWritable].get()
      if (smallest > t) smallest = t
    }

    override def finishedAndGetResult(): Any = Array(new FloatWritable(smallest))
  }

}
