/*
 * Starts the server: initializes the shared engine state, loads the optional query rewriter named
 * in the conf, then serves the CLI service on the configured port.
 */
package io.zennenex.inceptor

import io.zennenex.inceptor.server.InceptorCLIService
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars
import org.apache.hadoop.hive.service.HiveServer
import org.apache.spark.SparkEnv

/** The HiveServer1-style server: serves sessions on hive.server.port. */
object InceptorServer extends LogHelper {
  var sparkEnv: SparkEnv = _
  // The optional rewriter applied to every command a handler executes.
  var sqlReWriterForPOC: SQLRewriter = _

  def main(args: Array[String]): Unit = {
    val conf = new HiveConf
    InceptorConfVars.initializeWithDefaults(conf)
    InceptorEnv.init
    val rewriterClass = InceptorConfVars.getVar(conf, InceptorConfVars.NGMR_SQL_REWRITER_IMPL)
    // An empty setting means no rewriter. Otherwise the class needs a public no-arg constructor
    // and must implement SQLRewriter, or startup fails.
    if (!rewriterClass.isEmpty) {
      sqlReWriterForPOC = Class.forName(rewriterClass).newInstance().asInstanceOf[SQLRewriter]
      logInfo("Load query rewriter : " + rewriterClass + " successful.")
    }
    HiveServer.serve(HiveConf.getIntVar(conf, ConfVars.HIVE_SERVER_PORT), new InceptorCLIService)
  }
}
