/*
 * Starts a HiveServer2-based SQL server, optionally as one of an active/standby pair that competes
 * for an ephemeral ZooKeeper node. main sets up logging, loads an optional query rewriter by class
 * name, parses the command line and calls startServer. startServer checks the scratch directory
 * and tries up to three times to take the lock node and become active. A server that cannot take
 * the lock sets a watch in becomeStandby; the watcher sets the shared volatile canBeActive flag
 * once it creates the node, and startServer polls that flag every ten seconds before calling
 * becomeActive.
 */
package io.zennenex.inceptor

import java.security.PrivilegedExceptionAction
import org.apache.commons.logging.LogFactory
import org.apache.curator.framework.CuratorFramework
import org.apache.hadoop.fs.Path
import org.apache.hadoop.fs.permission.{FsAction, FsPermission}
import org.apache.hadoop.hive.common.LogUtils
import org.apache.hadoop.hive.common.LogUtils.LogInitializationException
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hive.service.{OrcCompactService, Service}
import org.apache.hive.service.cli.thrift.{ThriftBinaryCLIService, ThriftHttpCLIService}
import org.apache.hive.service.server.{HiveServer2, ServerOptionsProcessor}
import org.apache.spark.{Logging, SparkConf}
import org.apache.zookeeper.Watcher.Event.{EventType, KeeperState}
import org.apache.zookeeper.{CreateMode, KeeperException, WatchedEvent, Watcher}

import io.zennenex.inceptor.server.InceptorCLIService

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars
import InceptorConfVars._

class InceptorServer2 extends HiveServer2 with Logging {
  /**
   * Written on the ZooKeeper event thread and read by the polling loop in startServer, hence
   * volatile; this code only ever sets it from false to true.
   */
  @volatile var canBeActive = false

  override def init(hiveConf: HiveConf): Unit = synchronized {
    if (UserGroupInformation.isSecurityEnabled) {
      InceptorEnv.login
    }
    val inceptorCLIService: InceptorCLIService = new InceptorCLIService
    // The parent's field is set by reflection to the same object passed to addService, so the
    // parent and the registered service list share one CLI service instance.
    Utils.setSuperField("cliService", inceptorCLIService, this)
    addService(inceptorCLIService)

    // The environment variable wins over the configuration. Any value other than "http" (case
    // ignored), including an unset one, selects the binary Thrift transport.
    var transportMode: String = System.getenv("HIVE_SERVER2_TRANSPORT_MODE")
    if (transportMode == null) {
      transportMode = hiveConf.getVar(ConfVars.HIVE_SERVER2_TRANSPORT_MODE)
    }
    val thriftService: Service =
      if (transportMode != null && (transportMode.equalsIgnoreCase("http"))) {
        new ThriftHttpCLIService(inceptorCLIService)
      }
      else {
        new ThriftBinaryCLIService(inceptorCLIService)
      }
    Utils.setSuperField("thriftCLIService", thriftService, this)
    addService(thriftService)

    // The compaction service is added only when its provider setting equals "server", case
    // ignored.
    if (HiveConf.getVar(hiveConf, ConfVars.ORC_COMPACT_SERVICE_PROVIDER)
      .equalsIgnoreCase("server")) {
      val orcCompactService: OrcCompactService = new OrcCompactService(
        Utils.createDriver(hiveConf), "orc_compact_service")
      addService(orcCompactService)
    }
    inceptorInit(hiveConf)

    val server = this
    // One hook is registered per init call, so each server object that reaches init adds its own
    // hook to stop it on JVM exit.
    Runtime.getRuntime.addShutdownHook(new Thread {
      override def run() {
        server.stop()
      }
    })
  }

  /**
   * The node is ephemeral, so it goes away with the Curator session, and that deletion is what a
   * standby's watch reacts to. Every failure, not only an existing node, is logged and rethrown as
   * a NODEEXISTS KeeperException, so callers treat any failure as "lock held elsewhere".
   */
  def createLockNode(zk: CuratorFramework,
                     lockNode: String): Unit = {
    try {
      zk.create.withMode(CreateMode.EPHEMERAL)
        .forPath(lockNode)
      logInfo(s"Create lock node $lockNode successfully and ready to be active.")
    } catch {
      case e: Exception =>
        logWarning(s"Failed to create lock node $lockNode and wait to be active.")
        throw new KeeperException(KeeperException.Code.NODEEXISTS) {}
    }
  }

  def becomeStandby(zk: CuratorFramework,
                    hiveConf: HiveConf,
                    lockNode: String): Unit = {
    logInfo("Enter standby mode and wait to be active mode")
    // A ZooKeeper watch fires once, so after a failed takeover, or a change of the node's data, the
    // watch is set again by calling becomeStandby.
    val watcher = new Watcher {
      // Event types other than deletion and data change fall through to the empty case, and no new
      // watch is set for them.
      override def process(event: WatchedEvent): Unit = event.getType match {
        case EventType.NodeDeleted =>
          logInfo("Active server has lost, try to become active.")
          try {
            createLockNode(zk, lockNode)
            // Setting the flag is all that happens here; the server is actually started by the
            // polling loop in startServer.
            canBeActive = true
          } catch {
            case e: KeeperException =>
              logWarning(s"Failed to add server instance to zookeeper and wait to be active one.")
              becomeStandby(zk, hiveConf, lockNode)
          }
        case EventType.NodeDataChanged => becomeStandby(zk, hiveConf, lockNode)
        case _ =>
      }
    }
    try {
      // getData both checks that the node exists and leaves a one-shot watch on it.
      zk.getData.usingWatcher(watcher).forPath(lockNode)
    } catch {
      // The active server ended before the watch was set: take over as its deletion would.
      case e: KeeperException.NoNodeException =>
        watcher.process(new WatchedEvent(EventType.NodeDeleted, KeeperState.SyncConnected, lockNode))
    }
  }

  /**
   * init must run before start. This is reached either directly after taking the lock or once
   * canBeActive has become true.
   */
  def becomeActive(hiveConf: HiveConf): Unit = {
    logInfo("Current server will become active.")
    init(hiveConf)
    start()
    InceptorEnv.init
    logInfo("InceptorServer2 started")
  }
}

object InceptorServer2 extends LogHelper {
  var LOG = LogFactory.getLog(classOf[InceptorServer2])
  // Add a sql rewriter for poc
  var sqlRewriteForPoc: SQLRewriter = _

  // Called at the end of main, after the log set-up, the rewriter and the command line's settings.
  def startServer(): Unit = try {
    val hiveConf: HiveConf = new HiveConf
    initializeWithDefaults(hiveConf)
    // Example with failover on: attempts 1 and 2 fail, each followed by a 10 s sleep. If attempt 3
    // fails after the node was created, e is rethrown and the process exits with status -1. If the
    // node was never created, the loop ends with started still false.
    val maxAttempts = 3
    var numAttempts = 0
    var started = false
    var zk: CuratorFramework = null
    var locked = false
    val lockNode = hiveConf.getVar(ConfVars.STREAM_DRIVER_HA_ZNODE)
    val localMode: String = hiveConf.getVar(ConfVars.HIVEEXECMODE)

    System.setProperty(ConfVars.HIVEEXECMODE.varname, localMode)
    var server: InceptorServer2 = null
    // At most three attempts with a 10 second pause between them; the third failure is rethrown
    // and ends the process through the outer catch, unless with failover the lock was never taken
    // (another server holds it): then the server goes on as standby.
    while (!started && numAttempts < maxAttempts) {
      // A fresh server object is made on each attempt, and the last one is the one kept for
      // standby.
      server = new InceptorServer2
      logInfo("Start to check the scratch directory")
      checkScratchDir(hiveConf)
      try {
        if (hiveConf.getBoolVar(ConfVars.STREAM_DRIVER_ENABLE_AUTOFAILOVER)) {
          // The Curator client is created once and then reused by later attempts and by the
          // standby watch.
          if (zk == null) {
            zk = InceptorCuratorUtil.newClient(hiveConf, new SparkConf)
          }
          server.createLockNode(zk, lockNode)
          locked = true
        }
        server.becomeActive(hiveConf)
        started = true
      } catch {
        case e: Exception =>
          numAttempts += 1
          logWarning(
            s"Failed to add server instance to zookeeper with $numAttempts attempts.")
          if (numAttempts >= maxAttempts) {
            if (locked || !hiveConf.getBoolVar(ConfVars.STREAM_DRIVER_ENABLE_AUTOFAILOVER)) throw e
          }
          Thread.sleep(10 * 1000L)
      }
    }

    // Standby is entered only with failover on and after every attempt has failed without the
    // rethrow.
    if (hiveConf.getBoolVar(ConfVars.STREAM_DRIVER_ENABLE_AUTOFAILOVER)
      && !started && server != null) {
      server.becomeStandby(zk, hiveConf, lockNode)
      // become active
      var done = false
      // Polls every 10 s with no time limit. If becomeActive throws here, the outer catch ends the
      // process.
      while (!done) {
        if (server.canBeActive) {
          server.becomeActive(hiveConf)
          done = true
        } else {
          Thread.sleep(10 * 1000L)
        }
      }
    }
  } catch {
    // Catches any Throwable, including errors, from the active or standby path, logs it as fatal
    // and exits with status -1.
    case e: Throwable =>
      LOG.fatal("Error starting InceptorServer2", e)
      System.exit(-1)
  }

  def main(args: Array[String]) {
    try {
      LogUtils.initHiveLog4j
    } catch {
      case l4j: LogInitializationException =>
        LOG.warn(l4j.getMessage)
    }

    // The class name is read from a fresh HiveConf before the command-line options are processed.
    val rewriterClass = getVar(new HiveConf(),
      InceptorConfVars.NGMR_SQL_REWRITER_IMPL)

    if (rewriterClass != null && !rewriterClass.isEmpty) {
      try {
        // The class needs a public no-argument constructor and must be a SQLRewriter. Any failure,
        // including a failed cast, is only logged at info level, and startup goes on without a
        // rewriter.
        sqlRewriteForPoc = Class.forName(rewriterClass).newInstance()
          .asInstanceOf[SQLRewriter]
        InceptorServer.sqlReWriterForPOC = sqlRewriteForPoc
        logInfo("Load query rewriter : " + rewriterClass + " successful.")
      } catch {
        case e: Throwable =>
          logInfo(
            "No query rewriter loaded, because %s:%s."
              .format(e.getMessage, e.getStackTraceString))
      }
    } else {
      logInfo("No query rewriter founded.")
    }

    val optproc: ServerOptionsProcessor = new ServerOptionsProcessor("InceptorServer2")

    // A false result means the arguments were rejected, and the process exits before any server is
    // built.
    if (!optproc.process(args)) {
      LOG.fatal("Error starting InceptorServer2 with given arguments")
      System.exit(-1)
    }

    // Registered before startServer, so the environment is stopped on JVM shutdown, including the
    // System.exit calls in startServer.
    Runtime.getRuntime.addShutdownHook(new Thread {
      override def run() {
        InceptorEnv.stop()
      }
    })
    startServer()
  }

  def checkScratchDir(conf: HiveConf): Unit = {
    val scratchDir: Path = new Path(HiveConf.getVar(conf, ConfVars.SCRATCHDIR))
    val fsPermission: FsPermission = new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL)
    try {
      // The check runs as the user returned by loginAndReturnUGI. A missing directory is created
      // and then given mode 777 explicitly, so the final mode does not depend on what mkdirs
      // applied.
      val ugi: UserGroupInformation = InceptorEnv.loginAndReturnUGI()
      ugi.doAs(new PrivilegedExceptionAction[Unit]() {
        def run() {
          val fs = scratchDir.getFileSystem(conf)
          if (!fs.exists(scratchDir)) {
            InceptorServer2.logInfo("scratch dir need to be created: " +
              scratchDir.toString + ", permission " +
              fsPermission.toString)
            fs.mkdirs(scratchDir)
            fs.setPermission(scratchDir, fsPermission)
          } else {
            val perm: FsPermission = fs.getFileStatus(scratchDir).getPermission
            // Only the user, group and other actions are compared; other permission bits are not
            // looked at.
            if (perm.getUserAction != FsAction.ALL ||
              perm.getGroupAction != FsAction.ALL ||
              perm.getOtherAction != FsAction.ALL) {
              InceptorServer2.logError("Scratch folder already exists but its permission is not 777!")
              throw new RuntimeException("Scratch folder already exists but its permission is not 777")
            }
          }
        }
      })
    } catch {
      // Any failure, including the wrong-mode exception above, is logged and not rethrown, so
      // startServer goes on to the lock and start-up steps.
      case e: Exception =>
        logError("Failed to create scratch, " + e.toString)
    }
  }
}
