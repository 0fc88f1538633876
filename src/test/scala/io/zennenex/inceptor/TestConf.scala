package io.zennenex.inceptor

import java.io.{File, PrintWriter}
import java.net.{URL, URLClassLoader}
import java.nio.file.Files

/** A conf directory of its own for a test: a hive-site.xml with the given settings. */
object TestConf {
  def dir(settings: (String, String)*): File = {
    val dir = Files.createTempDirectory("conf").toFile
    val out = new PrintWriter(new File(dir, "hive-site.xml"))
    out.println("<configuration>")
    settings.foreach { case (k, v) => out.println(s"<property><name>$k</name><value>$v</value></property>") }
    out.println("</configuration>")
    out.close()
    dir
  }

  /** Runs body with the conf directory as the only place the thread finds settings files in. */
  def withConf[T](dir: File)(body: => T): T = {
    val thread = Thread.currentThread
    val old = thread.getContextClassLoader
    thread.setContextClassLoader(new URLClassLoader(Array[URL](dir.toURI.toURL), null))
    try body finally thread.setContextClassLoader(old)
  }

  def write(file: File, text: String): File = {
    val out = new PrintWriter(file)
    out.print(text)
    out.close()
    file
  }
}
