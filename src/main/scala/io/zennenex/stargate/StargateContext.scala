package io.zennenex.stargate

import java.util

import io.zennenex.stargate.expression.Dimensions
import io.zennenex.stargate.filter.FilterContainer
import io.zennenex.stargate.index.IndexList
import io.zennenex.stargate.schema.SGTable
import org.apache.hadoop.conf.Configuration

/**
 * What one scan hands to its store: the schema, the needed columns, the pushed filters, the
 * dimensions, the indexes and free-form arguments.
 */
class StargateContext(@transient val conf: Configuration, val table: SGTable) extends Serializable {
  val filterContainer = new FilterContainer
  var dimensions: Dimensions = null
  var neededColumnIDs: Array[Int] = null
  var neededColumns: Array[String] = null
  var indexList: IndexList = null
  val arguments = new util.HashMap[String, String]()

  /** The first value put under a key stays. */
  def putArgumentsOnce(key: String, value: String): Unit = {
    if (!arguments.containsKey(key)) arguments.put(key, value)
  }
}
