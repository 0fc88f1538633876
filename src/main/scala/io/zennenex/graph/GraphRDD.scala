/*
 * Wraps an RDD of rows with the inspector that reads those rows and a serialized UDTF operator,
 * whose Hive configuration supplies the graph settings. Transformations return new GraphRDD
 * instances that reuse the same operator. Callers can rewrite rows into standard writable arrays,
 * persist them to disk (optionally cutting lineage), or turn them into key/row pairs for
 * shuffling. The companion object builds serde column properties and checks whether key columns
 * are null.
 */
package io.zennenex.graph

import java.util.Properties

import io.zennenex.graph.shuffle.GraphKey
import io.zennenex.inceptor.execution.serialization.OperatorSerializationWrapper
import io.zennenex.inceptor.execution.{UDTFOperator, opSerWrapper2op}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars
import org.apache.hadoop.hive.serde2.objectinspector._
import org.apache.hadoop.io.BytesWritable
import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.storage.PublicBlockRDD
import org.apache.spark.storage.{RDDBlockId, StorageLevel}
import org.apache.spark.{Partition, TaskContext}

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

object GraphRDD extends Serializable {

  /**
   * Builds comma-separated, lowercased column names and types for a serde, renaming unnamed fields
   * by position. For example, fields ("Id", int) and ("", string) give columns "id,_col1" and
   * types "int,string". Each field's type name comes from casting its inspector to
   * PrimitiveObjectInspector.
   */
  def getSerdePropertyFromOI(oi: StructObjectInspector): Properties = {
    val namesSb = new StringBuilder
    val typesSb = new StringBuilder
    val structFields = oi.getAllStructFieldRefs
    for (i <- 0.until(structFields.size())) {
      val sf = structFields.get(i)
      if (i > 0) {
        namesSb.append(",")
        typesSb.append(",")
      }
      namesSb.append(if (sf.getFieldName.nonEmpty) sf.getFieldName else "_COL%s".format(i))
      typesSb.append(sf.getFieldObjectInspector.asInstanceOf[PrimitiveObjectInspector].getTypeName)
    }
    val props = new Properties()
    props.setProperty("columns", namesSb.toString().toLowerCase)
    props.setProperty("columns.types", typesSb.toString().toLowerCase)
    props
  }

  /**
   * True only when every column listed in idx is non-null in the row. It stops at the first null,
   * and an empty idx gives true.
   */
  def isNotNull(row: Any, rowOI: StructObjectInspector, idx: Seq[Int]): Boolean = {
    var isNotNull = true
    val fields = rowOI.getAllStructFieldRefs
    var i = 0
    while (i < idx.length && isNotNull) {
      isNotNull = rowOI.getStructFieldData(row, fields(idx(i))) != null
      i += 1
    }
    isNotNull
  }
}

/**
  * Wraps an RDD of rows together with the struct object inspector of its rows and the operator.
  */
class GraphRDD(@transient var rdd: RDD[_],
               @transient _oi: StructObjectInspector,
               val op: OperatorSerializationWrapper[UDTFOperator])
  extends Serializable {

  /**
   * Closures shipped to tasks read the inspector through this field, never through the transient
   * constructor argument.
   */
  val rowOI = OISerializableWrapper(_oi)

  /**
   * Disk-backed copy from the latest persist call; null until persist runs, and replaced on each
   * later call.
   */
  @transient var persistRdd: RDD[_] = null

  /**
   * Each row becomes a fresh Object array of standard writable copies, so it matches the standard
   * struct inspector that the new GraphRDD is given.
   */
  def normalizeGraphRDD(): GraphRDD = {
    rowOI.value match {
      case ni: StructObjectInspector =>
        val nRdd = rdd.mapPartitions[Any] {
          iter =>
            val fields = rowOI.getAllStructFieldRefs
            iter.map {
              o =>
                val row = new Array[Object](fields.size())
                for (i <- 0 until fields.size()) {
                  val ro = rowOI.getStructFieldData(o, fields.get(i))
                  row(i) = ObjectInspectorUtils.copyToStandardObject(ro, fields.get(i).getFieldObjectInspector, ObjectInspectorUtils.ObjectInspectorCopyOption.WRITABLE)
                }
                row
            }
        }
        new GraphRDD(nRdd, ObjectInspectorUtils.getStandardObjectInspector(rowOI).asInstanceOf[StandardStructObjectInspector], op)
    }
  }

  def partitions: Array[Partition] = rdd.partitions

  /**
   * A configured value below 1 means unset, so the caller's default is used; for example, 0 with
   * default 200 gives 200.
   */
  def getReducerSize(default: Int): Int = {
    val size = op.localHconf.getIntVar(ConfVars.GRAPH_NUM_REDUCERS)
    if (size < 1) default else size
  }

  def getUnbiasedThreshold: Int = {
    op.localHconf.getIntVar(ConfVars.GRAPH_UNBIASED_THREASHOLD)
  }

  def getCheckPointFrequency: Int = op.localHconf.getIntVar(HiveConf.ConfVars.GRAPH_CHECKPOINT_FREQUENCY)

  def persist(clearDependency: Boolean = false): Unit = {
    // The current rdd may read the earlier persisted copy, so that copy is released only after
    // the new one is written.
    val oldPersistRdd = persistRdd
    val rddId = rdd.id
    // Each partition is stored as exactly one wrapper element that holds the row iterator, tagged
    // with the source rdd id and the partition index.
    persistRdd = rdd.mapPartitionsWithIndex {
      (index, p) =>
        Seq(new GraphRDDPersistentWrapper(p, rddId, index, rowOI)).iterator
    }
    persistRdd.persist(StorageLevel.DISK_ONLY)
    // Forces computation so the disk blocks exist before the earlier copy is released and before
    // a BlockRDD, which has no parent lineage, reads them back.
    if (clearDependency || oldPersistRdd != null) persistRdd.foreach(_ => {})
    if (oldPersistRdd != null) oldPersistRdd.unpersist(true)
    // When clearing the dependency, read the blocks back through a BlockRDD
    val sourceRdd: RDD[_] = if (clearDependency) {
      // Block ids are built from persistRdd's own id and partition indexes, so they match the
      // blocks written by the foreach above.
      new PublicBlockRDD[GraphRDDPersistentWrapper](persistRdd, persistRdd.partitions.map(p => new RDDBlockId(persistRdd.id, p.index)))
    } else {
      persistRdd
    }
    // Since each partition holds a single wrapper, next() returns it, and its iter yields the
    // original rows again.
    rdd = sourceRdd.mapPartitions(p => p.next().asInstanceOf[GraphRDDPersistentWrapper].iter)
  }

  def unpersist(): Any = {
    // Returns Unit when nothing has been persisted yet.
    if (persistRdd == null) () else persistRdd.unpersist(true)
  }

  def filter(f: Any => Boolean): GraphRDD = new GraphRDD(rdd.filter(f), rowOI, op)

  /**
   * u must turn the current row inspector into one that describes the rows f produces; f and u are
   * applied independently.
   */
  def mapPartitionsWithContext[T: ClassTag](f: (TaskContext, Iterator[_]) => Iterator[T], u: (StructObjectInspector) =>
    StructObjectInspector): GraphRDD = new GraphRDD(rdd.mapPartitionsWithContext(f), u(rowOI), op)

  def mapPartitionsWithIndex[T: ClassTag](f: (Int, Iterator[_]) => Iterator[T], u: (StructObjectInspector) =>
    StructObjectInspector): GraphRDD = new GraphRDD(rdd.mapPartitionsWithIndex(f), u(rowOI), op)

  /**
    * Convert to specific K-V format {@link KVGraphRDD}, that used in shuffling.
    *
    * @param keyPos   column index that choose as the key
    * @param sortKey  when true, sort the key
    * @return K-V format GraphRDD used in shuffling
    */
  def makeKVGraphRdd(keyPos: Seq[Int], sortKey: Boolean = false): KVGraphRDD = {
    // The key inspector and serde are built once per partition, not once per row, and the key
    // buffer array is reused for every row.
    val kvRdd = rdd.mapPartitions[(GraphKey, Any)] {
      iter =>
        val keySchema = keyPos.map(rowOI.getAllStructFieldRefs.get(_)).map(x => (x.getFieldName, x.getFieldObjectInspector))
        val keyOI = ObjectInspectorFactory.getStandardStructObjectInspector(keySchema.map(_._1).toList, keySchema.map(_._2).toList)
        val keyLength = keyOI.getAllStructFieldRefs.size()
        val keyBuffer = new Array[AnyRef](keyLength)
        val ser = GraphOperatorUtilities.createSerde(op.localHconf, GraphRDD.getSerdePropertyFromOI(keyOI))
        iter.map { o =>
          val rowList = keyOI.getStructFieldsDataAsList(o)
          var i = 0
          while (i < keyLength) {
            keyBuffer(i) = rowList.get(keyPos(i))
            i += 1
          }
          // Sorting makes the key independent of column order, so values (3, 1) and (1, 3) give
          // the same GraphKey; every key value must be Comparable with the others.
          if (sortKey) {
            java.util.Arrays.sort(keyBuffer, new java.util.Comparator[Object] {
              override def compare(x: Object, y: Object): Int =
                x.asInstanceOf[java.lang.Comparable[Object]].compareTo(y)
            })
          }
          val keyWritable = ser.serialize(keyBuffer, keyOI).asInstanceOf[BytesWritable]
          // copyBytes copies only the valid bytes, so kLength matches the serialized key length
          // rather than the writable's backing capacity.
          val kBytes = keyWritable.copyBytes()
          val kLength = kBytes.length
          val graphKey = new GraphKey(kBytes, kLength)
          (graphKey, o)
        }
    }
    new KVGraphRDD(kvRdd, rowOI, op)
  }
}
