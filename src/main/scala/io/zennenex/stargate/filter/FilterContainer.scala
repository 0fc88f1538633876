package io.zennenex.stargate.filter

/**
 * The filters of one scan that its store applies: the pushed predicate (null when none), whether
 * every predicate of the scan filter was pushed, and whether the pushed ones contradict each other.
 */
class FilterContainer extends Serializable {
  var filter: StargateFilter = null
  var allFilterPushdown = true
  var filterConflictTotally = false

  def getAllFilterPushdown: Boolean = allFilterPushdown

  def getFilterConflictTotally: Boolean = filterConflictTotally

  def accept(get: String => Any): Boolean = filter == null || filter.eval(get) == java.lang.Boolean.TRUE

  override def toString: String = "FilterContainer(filter=%s, allPushdown=%s, conflict=%s)".format(
    filter, allFilterPushdown, filterConflictTotally)
}
