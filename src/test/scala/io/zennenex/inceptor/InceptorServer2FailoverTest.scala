/*
 * Starts an in-process ZooKeeper on a free loopback port for each test and checks lock-based
 * failover between InceptorServer2 instances: a standby waits while another session owns the
 * ephemeral lock node and takes it once that session ends. owns compares the node's ephemeral
 * owner with a client's session id, and await polls a condition for up to ten seconds. The last
 * test launches a real server process whose thrift port is already taken and expects it to exit
 * with status 255.
 */
package io.zennenex.inceptor

import java.io.File
import java.net.{InetAddress, InetSocketAddress, ServerSocket}
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import org.apache.commons.io.FileUtils
import org.apache.curator.framework.CuratorFramework
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.spark.SparkConf
import org.apache.zookeeper.KeeperException
import org.apache.zookeeper.server.{NIOServerCnxnFactory, ZooKeeperServer}
import org.junit.Assert._
import org.junit.{After, Before, Test}

class InceptorServer2FailoverTest {
  val lockNode = "/inceptor2_lock"
  var factory: NIOServerCnxnFactory = _
  val dir: File = Files.createTempDirectory("zk").toFile
  val hiveConf = new HiveConf

  @Before def startZooKeeper(): Unit = {
    factory = new NIOServerCnxnFactory
    factory.configure(new InetSocketAddress("127.0.0.1", 0), 10)
    // Tick time is 500 ms; one temp directory holds both snapshots and logs and is deleted after
    // each test.
    factory.startup(new ZooKeeperServer(dir, dir, 500))
    hiveConf.set("hive.zookeeper.quorum", "127.0.0.1:" + factory.getLocalPort)
  }

  @After def stopZooKeeper(): Unit = {
    factory.shutdown()
    FileUtils.deleteDirectory(dir)
  }

  def client(): CuratorFramework = InceptorCuratorUtil.newClient(hiveConf, new SparkConf)

  def owns(zk: CuratorFramework): Boolean =
    zk.checkExists.forPath(lockNode).getEphemeralOwner == zk.getZookeeperClient.getZooKeeper.getSessionId

  /**
   * First confirms the lock is already held, because creating it fails with NODEEXISTS, and only
   * then registers the server as a standby.
   */
  def standby(zk: CuratorFramework): InceptorServer2 = {
    val server = new InceptorServer2
    try {
      server.createLockNode(zk, lockNode)
      fail()
    } catch {
      case e: KeeperException => assertEquals(KeeperException.Code.NODEEXISTS, e.code)
    }
    server.becomeStandby(zk, hiveConf, lockNode)
    server
  }

  def await(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + 10000
    while (!cond && System.currentTimeMillis < end) Thread.sleep(50)
    // Asserted once more at the end, so a timeout fails the test instead of passing silently.
    assertTrue(cond)
  }

  @Test def standbyTakesOverWhenTheActiveSessionEnds(): Unit = {
    val (zkA, zkB) = (client(), client())
    new InceptorServer2().createLockNode(zkA, lockNode)
    val b = standby(zkB)
    // Gives the standby time to act; it must still not be active while the first session is alive.
    Thread.sleep(500)
    assertFalse(b.canBeActive)
    zkA.close()
    await(b.canBeActive)
    assertTrue(owns(zkB))
    zkB.close()
  }

  @Test def standbyWhoseTakeoverFailsKeepsWaiting(): Unit = {
    val zkA = client()
    new InceptorServer2().createLockNode(zkA, lockNode)
    val standbys = Seq(client(), client()).map(zk => (standby(zk), zk))
    zkA.close()
    // Both standbys race for the lock and exactly one wins; closing the winner's session must then
    // hand the lock to the other.
    await(standbys.exists(_._1.canBeActive))
    val (winner, loser) = standbys.partition(_._1.canBeActive)
    assertEquals(1, winner.size)
    assertTrue(owns(winner.head._2))
    winner.head._2.close()
    await(loser.head._1.canBeActive)
    assertTrue(owns(loser.head._2))
    loser.head._2.close()
  }

  @Test def standbyWhoseActiveServerEndedBeforeTheWatchTakesOver(): Unit = {
    val zk = client()
    val server = new InceptorServer2
    // No lock node exists yet, so becoming a standby takes the lock at once.
    server.becomeStandby(zk, hiveConf, lockNode)
    assertTrue(server.canBeActive)
    assertTrue(owns(zk))
    zk.close()
  }

  @Test def serverThatTakesTheLockButFailsToStartEnds(): Unit = {
    // Holds the thrift port so the server process cannot bind it after it takes the lock.
    val busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    val conf = TestConf.dir("stream.driver.enable.autofailover" -> "true",
      "hive.zookeeper.quorum" -> hiveConf.get("hive.zookeeper.quorum"),
      "hive.server2.thrift.port" -> busy.getLocalPort.toString,
      "hive.exec.scratchdir" -> Files.createTempDirectory("is2").toFile.getPath)
    val pb = new ProcessBuilder("bin/run", "io.zennenex.inceptor.InceptorServer2")
    pb.environment.put("INCEPTOR_CONF_DIR", conf.getPath)
    val p = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    try {
      assertTrue(p.waitFor(90, TimeUnit.SECONDS))
      assertEquals(255, p.exitValue)
    } finally {
      p.destroy()
      busy.close()
    }
  }
}
