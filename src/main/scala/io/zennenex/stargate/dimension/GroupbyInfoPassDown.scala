package io.zennenex.stargate.dimension

import io.zennenex.stargate.schema.SGColumnType
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc

/**
 * Bundles group-by key names and their column types with aggregate evaluator names and the Hive
 * expression descriptors for each aggregate.
 */
case class GroupbyInfoPassDown(keys: Array[String],
                               keyTypes: Array[SGColumnType[_]],
                               aggrEvalNames: Array[String],
                               aggrDescs: Array[Array[ExprNodeDesc]])
