package io.zennenex.stargate

import io.zennenex.inceptor.execution.TableScanOperator
import org.apache.spark.rdd.RDD

/**
 * A reader of tables kept in an outside store, found through ServiceLoader. For an unpartitioned
 * table the first reader (by priority) that fits serves the scan; a partition is served by the
 * reader whose router is named in its star://router/tableId location.
 */
trait StargateReader {
  def fit(tsOp: TableScanOperator, sgc: StargateContext): Boolean

  def router(): String

  def getRdd(tsOp: TableScanOperator, stargateURI: StargateURI): RDD[Any]

  def readerPriority(): StargateReader.Priority

  def isDimensionsEnabled(tsOp: TableScanOperator): Boolean = false

  /** Whether the store computes the scan's dimensions (the group-by the analyzer gave it). */
  def setDimensions(tsOp: TableScanOperator): Boolean =
    tsOp.stargateContext().dimensions != null && isDimensionsEnabled(tsOp)
}

object StargateReader {

  final class Priority private[StargateReader] (n: String, o: Int) {
    def name(): String = n

    def ordinal(): Int = o
  }

  val High = new Priority("High", 0)
}
