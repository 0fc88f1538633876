/*
 * Creates and starts a Curator ZooKeeper client whose settings come from the Hive conf, with
 * fallbacks.
 */
package io.zennenex.inceptor

import org.apache.curator.framework.{CuratorFramework, CuratorFrameworkFactory}
import org.apache.curator.retry.ExponentialBackoffRetry
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.spark.SparkConf

object InceptorCuratorUtil {

  /** A started client for the ZooKeeper quorum of hive.zookeeper.quorum (else Spark's recovery url). */
  def newClient(hiveConf: HiveConf, sparkConf: SparkConf): CuratorFramework = {
    val quorum = hiveConf.get("hive.zookeeper.quorum",
      sparkConf.get("spark.deploy.zookeeper.url", "127.0.0.1:2181"))
    val client = CuratorFrameworkFactory.newClient(quorum,
      hiveConf.getInt("hive.zookeeper.session.timeout", 60000),
      hiveConf.getInt("hive.zookeeper.connection.timeout", 15000),
      new ExponentialBackoffRetry(1000, 3))
    // Returned already started, so callers can use it directly.
    client.start()
    client
  }
}
