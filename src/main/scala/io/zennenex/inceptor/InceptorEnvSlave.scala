/*
 * Executor-side helpers: a numeric executor ID, a Tachyon utility and the Kryo serde switch.
 */
package io.zennenex.inceptor

import io.zennenex.inceptor.tachyon.TachyonUtilImpl
import org.apache.spark.SparkEnv

object InceptorEnvSlave {
  def getExecutorId(): Int = {
    try {
      SparkEnv.get.executorId.toInt
    }
    catch {
      // A non-numeric ID or a missing SparkEnv yields Integer.MAX_VALUE instead of failing.
      case e: Throwable => Integer.MAX_VALUE
    }
  }

  /**
   * Built once when the object is first used, from the TACHYON_MASTER and TACHYON_WAREHOUSE_PATH
   * environment variables.
   */
  val tachyonUtil: TachyonUtilImpl = new TachyonUtilImpl(System.getenv("TACHYON_MASTER"), System.getenv("TACHYON_WAREHOUSE_PATH"))

  def isKryoSerde(): scala.Boolean = {
    SparkEnv.get.conf.getBoolean("inceptor.kryo.serde", defaultValue = true)
  }
}
