/*
 * Picks, for one table scan, the pluggable Stargate readers that produce its data and builds the
 * resulting RDD. The companion finds readers and handlers through ServiceLoader once, sorts them
 * by priority ordinal and indexes them by router. Each dispatcher resolves its readers in the
 * constructor. An unpartitioned table gets the first reader whose fit accepts the scan, and a
 * partitioned table gets the reader named by each partition location's router. Callers check fit()
 * before read(), since read dereferences that resolved array, builds one RDD per reader, attaches
 * partition values to rows and unions the results.
 */
package io.zennenex.stargate

import java.util.{LinkedHashMap, ServiceLoader}
import io.zennenex.idbc.StargateHandler
import org.apache.hadoop.hive.ql.metadata.Table

import scala.collection.mutable
import io.zennenex.inceptor.{InceptorConfVars, InceptorEnv}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.spark.Logging
import org.apache.spark.rdd.{LocalUnionRDD, RDD, UnionRDD}
import io.zennenex.inceptor.execution.TableScanOperator
import io.zennenex.inceptor.optimization.RuntimeOptimizationUtilities
import io.zennenex.stargate.dimension.StargateDimensionAnalyzer
import org.apache.hadoop.hive.ql.exec.Utilities

object DSDispatcher extends Logging {

  import scala.collection.JavaConverters._

  /**
   * Filled while sgServices initializes; when two readers share a router, the one later in
   * priority order overwrites the earlier entry.
   */
  val sgServicesMap = new mutable.HashMap[String, StargateReader]()
  val sgHandlersMap = new mutable.HashMap[String, StargateHandler]()

  /**
   * Ascending ordinal order matters because sgReaders uses find, so the lowest-ordinal reader that
   * fits wins for unpartitioned tables.
   */
  val sgServices: Array[StargateReader] = this.getClass.synchronized {
    val sl = ServiceLoader.load(classOf[StargateReader])
    val array = sl.asScala.toArray.sortBy(_.readerPriority().ordinal())
    array.foreach{sr =>
      sgServicesMap += Tuple2(sr.router(), sr)
      log.info("Load stargate reader : %s".format(sr.router()))
    }
    array
  }

  val sgHandlers: Array[StargateHandler] = this.getClass.synchronized {
    val sl = ServiceLoader.load(classOf[StargateHandler])
    val array = sl.asScala.toArray.sortBy(_.handlerPriority().ordinal())
    array.foreach{sh =>
      sgHandlersMap += Tuple2(sh.router(), sh)
      log.info("Load stargate handler : %s".format(sh.router()))
    }
    array
  }

  /**
   * Has an empty body; calling it forces the companion to initialize, which runs both
   * ServiceLoader scans.
   */
  def init() = ()

  def apply(tsOp: TableScanOperator, sgc: StargateContext): DSDispatcher = {
    new DSDispatcher(tsOp, sgc)
  }

}

class DSDispatcher(tsOp: TableScanOperator, sgc: StargateContext) extends Logging {
  import DSDispatcher._

  val isLocal: Boolean = RuntimeOptimizationUtilities.isLocalMode(sgc.conf)

  val stargateDispatcherEnabled: Boolean = InceptorConfVars.getBoolVar(tsOp.localHConf, InceptorConfVars.STARGATE_DISPATCHER)

  val table: Table = tsOp.table

  def isValidStargateTable: Boolean = tsOp.table != null && tsOp.table.getStorageHandler != null

  /**
    * 用来读取数据的stargate reader
    * 以及stargate uri信息
    */
  val sgReaders = {
    // Null means no reader applies. Otherwise there is one (reader, URI) pair per partition in
    // tsOp.parts order, or a single pair with NonStargateURI. Because this runs in the
    // constructor, an unknown router throws StargateException while the dispatcher is being built.
    if (stargateDispatcherEnabled) {
      if (!table.isPartitioned && !table.isRangePartitioned) {
        //不分区的表也就是单表
        sgServices.find(reader => reader.fit(tsOp, sgc)) match {
          case Some(reader) => Array((reader, StargateURI.NonStargateURI))
          case None => null
        }
      } else {
        val parts = tsOp.parts
        // One partition whose location is not a valid Stargate URI turns the dispatcher off for
        // the whole table.
        if (parts.exists(p => !StargateURI.isValidStargateURI(p.getLocation))) {
          //分区表并且不是有效的stargate URI
          null
        } else {
          parts.map { partition =>
            val uri = partition.getLocation
            val stargateURI = new StargateURI(uri)
            sgServicesMap.get(stargateURI.router) match {
              case Some(reader) => (reader, stargateURI)
              case None => throw new StargateException("Unknown stargate router %s.".format(stargateURI.router))
            }
          }
        }
      }
    } else {
      null
    }
  }

  def fit(): Boolean = sgReaders != null

  private def setDimensionsAndVirtualCols(tsOp: TableScanOperator, sgReader: StargateReader): Unit = {
      // Because && short-circuits, setDimensions is only called when every filter was pushed down;
      // if either check fails, both dimensions and aggregate virtual columns are cleared.
      if (tsOp.stargateContext.filterContainer.getAllFilterPushdown && sgReader.setDimensions(tsOp)) {
        if (tsOp.aggrVirtualCols != null) {
          // add the virtual columns to the child operators
          tsOp.childOperators.foreach{op =>
            StargateDimensionAnalyzer.setVirtualColsIntoOperator(op, tsOp.aggrVirtualCols)
          }
          // If reinitialization fails, only the dimensions are cleared, and the virtual columns
          // already pushed into the child operators stay.
          if(!StargateDimensionAnalyzer.reintializeOperator(tsOp)){
            logWarning("Reinitialzie the operator failed, disable the dimensions for the table " +
              tsOp.tableDesc.getTableName)
            tsOp.stargateContext.dimensions = null
          }
        } else {
          logWarning("The dimensions virtual cols for the table " + tsOp.tableDesc.getTableName
            + " is empty. Disable the dimensions.")
          tsOp.stargateContext.dimensions = null
        }
      } else {
        logWarning("This table "+ tsOp.tableDesc.getTableName +
          " can not enable dimension. Disable the dimensions.")
        tsOp.stargateContext.dimensions = null
        tsOp.setAggrVirtualCols(null)
      }
  }

  def read(): RDD[Any] = {
    if (!table.isPartitioned && !table.isRangePartitioned) {
      // With totally conflicting filters no row can match, so both the reader and the dimension
      // setup are skipped.
      if(tsOp.stargateContext.filterContainer.getFilterConflictTotally){
        logInfo(s"Table ${tsOp.tableDesc.getTableName} has conflict filters" +
          s", just return an empty RDD. Stargate FilterContainer: ${tsOp.stargateContext.filterContainer}")
        InceptorEnv.sc.emptyRDD[Any]
      }else {
        setDimensionsAndVirtualCols(tsOp, sgReaders(0)._1)
        sgReaders(0)._1.getRdd(tsOp, sgReaders(0)._2)
      }
    } else {
      //处理分区表(hash or range)情况
      var rdds = sgReaders.map{reader =>
        // This condition does not depend on the reader, so either every partition yields an empty
        // RDD or none does.
        if(tsOp.stargateContext.filterContainer.getFilterConflictTotally){
          logInfo(s"Table ${tsOp.tableDesc.getTableName} has conflict filters" +
            s", just return an empty RDD. Stargate FilterContainer: ${tsOp.stargateContext.filterContainer}")
          InceptorEnv.sc.emptyRDD[Any]
        }else{
          // Runs once per partition, and each call rewrites the same tsOp dimension state.
          setDimensionsAndVirtualCols(tsOp, reader._1)
          reader._1.getRdd(tsOp, reader._2)
        }
      }

      //hash分区表手动加上分区列，range分区表已经自带了
      if (table.isPartitioned && !table.isRangePartitioned) {
        val parts = tsOp.parts
        // Index idx lines up with parts because sgReaders was mapped over tsOp.parts in order. For
        // example, partition_columns "a/b" with spec {a: "1", b: the default partition name} makes
        // every row Array(row, ["1", null]).
        rdds = rdds.zipWithIndex.map{case(rdd: RDD[Any], idx) =>
          val p = parts(idx)
          val partDesc = Utilities.getPartitionDesc(p)
          val partSpec: LinkedHashMap[String, String] = partDesc.getPartSpec
          val partProps = partDesc.getProperties
          val partColsDelimited = partProps.getProperty("partition_columns")

          val partCols = partColsDelimited.trim().split("/").toSeq
          val partValues: Array[String] = {
            if(partSpec == null) {
              // A null spec gives one empty string per partition column.
              Array.fill(partCols.size)("")
            }else {
              partCols.map{col =>
                val colValue = new String(partSpec.get(col))
                if (colValue.equals(HiveConf.getVar(tsOp.localHConf, HiveConf.ConfVars.DEFAULTPARTITIONNAME))) null
                else colValue
              }.toArray
            }
          }
          rdd.mapPartitions(iter => iter.map[Any](e => Array[Any](e, partValues)))
        }
      } else if(table.isRangePartitioned) {
        // Wraps each row in a one-element array, so element 0 is the row in both partitioned
        // branches.
        rdds = rdds.map{rdd => rdd.mapPartitions(iter => iter.map[Any](x => Array[Any](x)))}
      }

      // The union keeps the rdds order, so partitions come out in tsOp.parts order.
      if (isLocal) new LocalUnionRDD[Any](InceptorEnv.sc(), rdds)
      else new UnionRDD(InceptorEnv.sc(), rdds)
    }
  }

}
