/*
 * Launches the server as an external process through bin/run with a private conf directory and
 * reads its merged stdout and stderr. One test checks that the started server has loaded the
 * rule-based rewriter named in its conf, created its scratch directory with mode rwxrwxrwx and
 * listens on the port given by --hiveconf. The other checks that an unknown argument logs an error
 * and ends the process with status 255.
 */
package io.zennenex.inceptor

import java.io.{BufferedReader, File, InputStreamReader}
import java.net.{ServerSocket, Socket}
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

import org.junit.Assert._
import org.junit.Test

/** Starts InceptorServer2 as its users do, through bin/run with a conf directory of its own. */
class InceptorServer2Test {

  private def start(conf: File, args: String*): Process = {
    val pb = new ProcessBuilder(("bin/run" +: "io.zennenex.inceptor.InceptorServer2" +: args): _*)
    pb.environment.put("INCEPTOR_CONF_DIR", conf.getPath)
    pb.environment.put("JAVA_OPTS", "-Dspark.ui.enabled=false")
    // Files.copy without a replace option throws if the file already exists, so each start needs a
    // fresh conf directory.
    Files.copy(new File("conf/log4j.properties").toPath, new File(conf, "log4j.properties").toPath)
    pb.redirectErrorStream(true).start()
  }

  /** Reads the process output until a line contains the text; returns all lines read. */
  private def readUntil(p: Process, text: String): String = {
    val in = new BufferedReader(new InputStreamReader(p.getInputStream))
    val out = new StringBuilder
    var line = in.readLine()
    while (line != null && !line.contains(text)) {
      out.append(line).append('\n')
      line = in.readLine()
    }
    // If the stream ends before a match, line is null and the returned text ends with "null".
    out.append(line).toString
  }

  private def freePort(): Int = {
    val s = new ServerSocket(0)
    // The port is free only at this moment; the socket is closed before the server binds it.
    try s.getLocalPort finally s.close()
  }

  @Test
  def startsWithScratchDirRewriterAndThePortOfItsCommandLine(): Unit = {
    val port = freePort()
    val scratch = new File(Files.createTempDirectory("is2").toFile, "scratch")
    val rules = TestConf.write(File.createTempFile("rule", ".conf"), "SRC_q1=select 1\nDST_q1=select 2\n")
    val conf = TestConf.dir("hive.exec.scratchdir" -> scratch.getPath,
      "ngmr.sql.rewriter.impl" -> "io.zennenex.inceptor.RuleBasedSQLRewriter",
      "ngmr.sql.rewriter.rule.path" -> rules.getPath)
    val p = start(conf, "--hiveconf", "hive.server2.thrift.port=" + port)
    try {
      val log = readUntil(p, "InceptorServer2 started")
      assertTrue(log, log.contains("Load query rewriter : io.zennenex.inceptor.RuleBasedSQLRewriter successful."))
      assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(scratch.toPath)))
      // Connecting shows the server is listening on the port from its command line.
      new Socket("127.0.0.1", port).close()
    } finally {
      p.destroy()
    }
  }

  @Test
  def badArgumentsEndWithStatus255(): Unit = {
    val conf = TestConf.dir("hive.server2.thrift.port" -> freePort().toString,
      "hive.exec.scratchdir" -> Files.createTempDirectory("is2").toFile.getPath)
    val p = start(conf, "--bogus")
    assertTrue(readUntil(p, "Error starting InceptorServer2 with given arguments").contains("given arguments"))
    assertTrue(p.waitFor(60, TimeUnit.SECONDS))
    assertEquals(255, p.exitValue)
  }
}
