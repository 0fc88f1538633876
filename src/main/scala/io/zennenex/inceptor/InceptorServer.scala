package io.zennenex.inceptor

import org.apache.spark.SparkEnv

object InceptorServer {
  var sparkEnv: SparkEnv = _
  // The optional rewriter applied to every command a handler executes.
  var sqlReWriterForPOC: SQLRewriter = _
}
