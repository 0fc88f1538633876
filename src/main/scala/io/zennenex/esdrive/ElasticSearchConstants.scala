package io.zennenex.esdrive

import io.zennenex.stargate.StargateContext

object ElasticSearchConstants {
  /** Whether the search store can compute this scan's dimensions. */
  def shouldAggPushDown(sgc: StargateContext): Boolean = sgc.dimensions != null && sgc.dimensions.isDimensionsValid
}
