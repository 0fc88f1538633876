/*
 * Creates the engine's shared state once: init fills a HiveConf with defaults, sets up licenses,
 * starts the SparkContext and then Graph and DSDispatcher. stop discards the context, so a later
 * init rebuilds everything. When Hadoop security is on, login reads the server's Kerberos
 * principal and keytab.
 */
package io.zennenex.inceptor

import scala.collection.mutable

import io.zennenex.graph.Graph
import io.zennenex.inceptor.execution.serialization.InceptorShuffleSerializer
import io.zennenex.stargate.DSDispatcher
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.security.UserGroupInformation
import org.apache.spark.{Logging, SparkConf, SparkContext, SparkEnv}
import org.apache.spark.serializer.Serializer

/**
 * The engine's process-wide state: the server conf, the SparkContext (local unless spark.master
 * says otherwise) and the sessions the servers have open.
 */
object InceptorEnv extends Logging {
  var hiveconf: HiveConf = _
  var sparkContext: SparkContext = _
  val activeSessions = new mutable.HashMap[String, InceptorCliSessionStatus]
  val shuffleSerializerClass: Class[_ <: Serializer] = classOf[InceptorShuffleSerializer]

  def sc(): SparkContext = sparkContext

  /**
   * Because the null check runs under the object's lock, repeated or concurrent calls build the
   * state only once.
   */
  def init: Unit = synchronized {
    if (sparkContext == null) {
      hiveconf = new HiveConf
      InceptorConfVars.initializeWithDefaults(hiveconf)
      InceptorLicensor.setupLicenses()
      val sparkConf = new SparkConf().setAppName("Inceptor")
        .set("spark.kryo.registrator", classOf[KryoRegistrator].getName)
      // A master already given in spark.* system properties is kept; otherwise the engine runs
      // locally with one worker thread per core.
      if (!sparkConf.contains("spark.master")) {
        sparkConf.setMaster("local[*]")
      }
      sparkContext = new SparkContext(sparkConf)
      InceptorServer.sparkEnv = SparkEnv.get
      Graph.init(hiveconf)
      DSDispatcher.init()
    }
  }

  def stop(): Unit = synchronized {
    if (sparkContext != null) {
      sparkContext.stop()
      sparkContext = null
    }
  }

  /** Kerberos login from the keytab of the server principal, as HiveServer2 names them. */
  def login: Unit = {
    // A new HiveConf is read here, so login does not depend on init having run.
    val conf = new HiveConf
    UserGroupInformation.setConfiguration(conf)
    UserGroupInformation.loginUserFromKeytab(
      conf.get("hive.server2.authentication.kerberos.principal"),
      conf.get("hive.server2.authentication.kerberos.keytab"))
  }

  def loginAndReturnUGI(): UserGroupInformation = {
    if (UserGroupInformation.isSecurityEnabled) {
      login
    }
    UserGroupInformation.getLoginUser
  }
}
