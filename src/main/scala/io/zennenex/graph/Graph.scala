/*
 * Checks the graph SQL flag in the given HiveConf, logging the outcome and registering the graph
 * operators only when the flag is true.
 */
package io.zennenex.graph

import io.zennenex.inceptor.InceptorConfVars
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.spark.Logging

object Graph extends Logging {

    def init(conf: HiveConf): Unit = {
        if (InceptorConfVars.getBoolVar(conf, InceptorConfVars.GRAPH_SQL_ENABLED)) {
            log.info("Inceptor graph sql enabled.")
            GraphOperator.registGraphOperator()
        } else {
            log.info("Inceptor graph sql disabled")
        }
    }
}
