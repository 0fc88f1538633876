/*
 * Runs the library tool the way its users do, as a separate bin/run process. It gets a temporary
 * NGMR_SHELL_HOME holding a library/<name>/... script tree and a temporary conf directory. Results
 * are checked in the printed output, in tables an embedded Hive Driver sees in the test's
 * warehouse, and in INCEPTOR_LIBRARY rows of the metastore database named by the default HiveConf.
 * Each instance works on a library name made unique with nanoTime, and clean deletes that name's
 * version rows after every test. Tests that need other settings reassign conf before calling tool,
 * because tool reads it on each call.
 */
package io.zennenex.inceptor.library

import java.io.{BufferedReader, File, InputStreamReader}
import java.net.ServerSocket
import java.nio.file.Files
import java.sql.DriverManager

import scala.io.Source

import io.zennenex.inceptor.TestConf
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars._
import org.apache.hadoop.hive.ql.Driver
import org.junit.Assert._
import org.junit.{After, Test}

/**
 * Runs the library tool as its users do, through bin/run, with a script tree and an engine database of
 * its own, against the MariaDB of conf/hive-site.xml.
 */
class InceptorLibraryTest {
  /**
   * Script root, passed to the tool as NGMR_SHELL_HOME.
   */
  private val home = Files.createTempDirectory("ngmr-shell").toFile
  /**
   * Warehouse shared by the tool's conf and engineHas, so both see the same tables.
   */
  private val warehouse = Files.createTempDirectory("warehouse").toFile
  /**
   * Table names and version rows are prefixed with this, so separate runs don't collide.
   */
  private val lib = "t" + System.nanoTime
  /**
   * Loaded from the classpath hive-site.xml and used only to read the metastore connection
   * settings.
   */
  private val meta = new HiveConf()
  /**
   * Copies the metastore URL, driver, user and password from meta, points the warehouse at the
   * temp dir, then appends the extra settings. Those come later in hive-site.xml, so they override
   * a copied property of the same name.
   */
  private def confDir(settings: (String, String)*) = TestConf.dir(Seq(METASTOREWAREHOUSE, METASTORECONNECTURLKEY,
    METASTORE_CONNECTION_DRIVER, METASTORE_CONNECTION_USER_NAME, METASTOREPWD).map(v => v.varname -> (
    if (v == METASTOREWAREHOUSE) warehouse.getPath else meta.get(v.varname))) ++ settings: _*)
  private var conf = confDir()

  /**
   * Writes sql to home/library/<lib>/<path>, creating the parent directories; getName keeps only
   * the file's own name.
   */
  private def script(lib: String, path: String, sql: String): Unit =
    TestConf.write(new File(Files.createDirectories(new File(home, s"library/$lib/$path").toPath.getParent).toFile,
      new File(path).getName), sql)

  /** The demo tree: each script creates or drops tables <lib>_a, _b, _c. */
  private def demo(): Unit = {
    script(lib, "inceptor/install/install-1.1.sql", s"create table ${lib}_a (id int);")
    script(lib, "inceptor/install/install-1.2.sql", s"create table ${lib}_a (id int);\ncreate table ${lib}_b (id int);")
    script(lib, "inceptor/uninstall/uninstall-1.1.sql", s"drop table ${lib}_a;")
    script(lib, "inceptor/uninstall/uninstall-1.2.sql", s"drop table ${lib}_a;\ndrop table ${lib}_b;")
    // Upgrades chain 1.1 to 1.2 to 1.3, but there is no install-1.3, so a plain install stops at
    // 1.2 while an upgrade can reach 1.3.
    script(lib, "inceptor/upgrade/upgrade-1.1-1.2.sql", s"create table ${lib}_b (id int);")
    script(lib, "inceptor/upgrade/upgrade-1.2-1.3.sql", s"create table ${lib}_c (id int);")
  }

  private def tool(args: String*): (Int, String) = {
    val pb = new ProcessBuilder(("bin/run" +: "io.zennenex.inceptor.library.InceptorLibrary" +: args): _*)
    pb.environment.put("NGMR_SHELL_HOME", home.getPath)
    pb.environment.put("INCEPTOR_CONF_DIR", conf.getPath)
    val p = pb.redirectErrorStream(true).start()
    val out = Source.fromInputStream(p.getInputStream).mkString
    (p.waitFor(), out)
  }

  /**
   * Runs a select through a fresh Driver on the test warehouse. Response code 0 means the table
   * exists. Destroy runs even when run throws.
   */
  private def engineHas(table: String): Boolean = {
    val c = new HiveConf()
    c.set(METASTOREWAREHOUSE.varname, warehouse.getPath)
    val d = new Driver(c)
    try d.run(s"select * from $table").getResponseCode == 0 finally d.destroy()
  }

  /** The statement with the values bound to its ? in order. */
  private def mysql[T](sql: String, values: String*)(body: java.sql.PreparedStatement => T): T = {
    // Opens a new connection per call and closes it after body, so a result set must be read
    // inside body.
    val conn = DriverManager.getConnection(meta.get(METASTORECONNECTURLKEY.varname),
      meta.get(METASTORE_CONNECTION_USER_NAME.varname), meta.get(METASTOREPWD.varname))
    try {
      val ps = conn.prepareStatement(sql)
      for ((v, i) <- values.zipWithIndex) ps.setString(i + 1, v)
      body(ps)
    } finally conn.close()
  }

  /**
   * Returns the recorded version, or null when the library has no row.
   */
  private def versionOf(name: String): String =
    mysql("select library_version from INCEPTOR_LIBRARY where library_name = ?", name) { ps =>
      val rs = ps.executeQuery()
      if (rs.next()) rs.getString(1) else null
    }

  private def assertInOrder(out: String, parts: String*): Unit = {
    // Each part must occur, and the first occurrences must rise: positions (5, 40) pass, while
    // (40, 5) or any -1 fail.
    val at = parts.map(out.indexOf)
    assertTrue(out, !at.contains(-1) && at == at.sorted)
  }

  @After
  def clean(): Unit = if (mysql("show tables like ?", "INCEPTOR_LIBRARY")(_.executeQuery().next()))
    mysql("delete from INCEPTOR_LIBRARY where library_name like ?", lib + "%")(_.executeUpdate())

  @Test
  def installInfoListUninstall(): Unit = {
    demo()
    // A dry run prints the chosen script's full path but creates no table and records no version.
    val (dryStatus, dry) = tool("-install", lib, "-dryRun")
    assertEquals(0, dryStatus)
    assertTrue(dry, dry.contains(s"$home/library/$lib/inceptor/install/install-1.2.sql"))
    assertFalse(engineHas(s"${lib}_a"))
    assertEquals(null, versionOf(lib))

    // Without -version the highest install script, 1.2, is chosen.
    val (status, out) = tool("-install", lib)
    assertEquals(out, 0, status)
    assertTrue(out, out.contains("use the latest install script") && out.contains("install-1.2.sql"))
    assertTrue(engineHas(s"${lib}_a") && engineHas(s"${lib}_b"))
    assertTrue(tool("-info", lib)._2.contains(s"Library $lib version:\t 1.2"))
    // -list pads the name to 37 characters before the version.
    assertTrue(tool("-list")._2.contains(lib + " " * (37 - lib.length) + "1.2\n"))
    // Installing again reports the recorded version instead of rerunning a script.
    assertTrue(tool("-install", lib)._2.contains(s"Library $lib of version 1.2 has already been installed"))

    // Uninstall uses the script for the recorded 1.2 and removes the version row.
    val (_, un) = tool("-uninstall", lib)
    assertTrue(un, un.contains("uninstall-1.2.sql"))
    assertFalse(engineHas(s"${lib}_a") || engineHas(s"${lib}_b"))
    assertEquals(null, versionOf(lib))
  }

  @Test
  def pinnedInstallThenUpgradeCascade(): Unit = {
    demo()
    // Pinning 1.1 runs install-1.1, which creates only _a.
    tool("-install", lib, "-version", "1.1")
    assertEquals("1.1", versionOf(lib))
    assertFalse(engineHas(s"${lib}_b"))

    // Upgrading 1.1 to 1.3 runs both upgrade steps in version order; the dry run leaves the
    // recorded 1.1 alone.
    val (_, dry) = tool("-upgrade", lib, "-version", "1.3", "-dryRun")
    assertInOrder(dry, "upgrade-1.1-1.2.sql", "upgrade-1.2-1.3.sql")
    assertEquals("1.1", versionOf(lib))

    val (_, out) = tool("-upgrade", lib, "-version", "1.3")
    assertInOrder(out, "upgrade-1.1-1.2.sql", "upgrade-1.2-1.3.sql")
    assertTrue(engineHas(s"${lib}_b") && engineHas(s"${lib}_c"))
    assertEquals("1.3", versionOf(lib))
  }

  @Test
  def upgradeWithAGapFallsBackToUninstallAndInstall(): Unit = {
    demo()
    // With upgrade-1.2-1.3 gone, the chain from 1.1 breaks. The tool applies no step of it: _b is
    // never created. Instead it runs uninstall-1.1 (dropping _a) and then install-1.3 (creating
    // _c).
    new File(home, s"library/$lib/inceptor/upgrade/upgrade-1.2-1.3.sql").delete()
    script(lib, "inceptor/install/install-1.3.sql", s"create table ${lib}_c (id int);")
    tool("-install", lib, "-version", "1.1")
    val (_, out) = tool("-upgrade", lib, "-version", "1.3")
    assertInOrder(out, "Missing upgrade script from version 1.2", "using uninstall and install scripts instead",
      "uninstall-1.1.sql", "install-1.3.sql")
    assertFalse(engineHas(s"${lib}_a") || engineHas(s"${lib}_b"))
    assertTrue(engineHas(s"${lib}_c"))
    assertEquals("1.3", versionOf(lib))
  }

  @Test
  def twoDigitMinorVersionsAreNewer(): Unit = {
    // Version parts compare as numbers, so 1.10 is newer than 1.9 and the dry install picks
    // install-1.10.
    script(lib, "inceptor/install/install-1.9.sql", s"create table ${lib}_a (id int);")
    script(lib, "inceptor/install/install-1.10.sql", s"create table ${lib}_a (id int);\ncreate table ${lib}_b (id int);")
    script(lib, "inceptor/upgrade/upgrade-1.8-1.9.sql", s"create table ${lib}_a (id int);")
    script(lib, "inceptor/upgrade/upgrade-1.9-1.10.sql", s"create table ${lib}_b (id int);")
    script(lib, "inceptor/upgrade/upgrade-1.10-1.11.sql", s"create table ${lib}_c (id int);")
    val (_, dry) = tool("-install", lib, "-dryRun")
    assertTrue(dry, dry.contains("install-1.10.sql"))

    tool("-install", lib, "-version", "1.9")
    val (_, to110) = tool("-upgrade", lib, "-version", "1.10")
    assertTrue(to110, to110.contains("upgrade-1.9-1.10.sql"))
    assertEquals("1.10", versionOf(lib))

    // With no -version, the upgrade follows the chain past the highest install script to 1.11.
    val (_, latest) = tool("-upgrade", lib)
    assertTrue(latest, latest.contains("upgrade-1.10-1.11.sql"))
    assertTrue(engineHas(s"${lib}_c"))
    assertEquals("1.11", versionOf(lib))
  }

  @Test
  def dryUninstallWithoutTheLibraryTableUsesTheLatestScript(): Unit = {
    demo()
    // Points the tool at information_schema, where INCEPTOR_LIBRARY is absent, so no installed
    // version can be read. The dry uninstall then falls back to the newest uninstall script.
    conf = confDir(METASTORECONNECTURLKEY.varname ->
      meta.get(METASTORECONNECTURLKEY.varname).replace("/metastore", "/information_schema"))
    val (_, out) = tool("-uninstall", lib, "-dryRun")
    assertTrue(out, out.contains(s"$home/library/$lib/inceptor/uninstall/uninstall-1.2.sql"))
  }

  @Test
  def dataDictionaryRunsItsMysqlScriptFirst(): Unit = {
    val table = lib + "_dd"
    // data_dictionary has a mysql script tree besides the engine one. Its install runs the mysql
    // script first, so the table exists in both databases. The name is fixed rather than
    // lib-prefixed, so the finally does its own cleanup.
    script("data_dictionary", "mysql/install/install-1.0.sql", s"create table $table (id int);")
    script("data_dictionary", "inceptor/install/install-1.0.sql", s"create table $table (id int);")
    try {
      val (_, out) = tool("-install", "data_dictionary")
      assertInOrder(out, "Running Mysql script", "mysql/install/install-1.0.sql", "Running sql")
      assertTrue(mysql("show tables like ?", table)(_.executeQuery().next()))
      assertTrue(engineHas(table))
      assertEquals("1.0", versionOf("data_dictionary"))
    } finally {
      mysql(s"drop table if exists $table")(_.executeUpdate())
      mysql("delete from INCEPTOR_LIBRARY where library_name like 'data_dictionary%'")(_.executeUpdate())
    }
  }

  @Test
  def mysqlRunnerRunsEachScriptAndCommandOnce(): Unit = {
    val table = lib + "_runner"
    val sql = new File(home, "create.sql")
    TestConf.write(sql, s"create table $table (id int);")
    // Connects with the metastore URL, driver class, user and password. One script plus two
    // inserts giving a count of 2 shows each ran exactly once.
    val runner = new RDBMSRunner(meta.get(METASTORECONNECTURLKEY.varname), meta.get(METASTORE_CONNECTION_DRIVER.varname),
      meta.get(METASTORE_CONNECTION_USER_NAME.varname), meta.get(METASTOREPWD.varname))
    try {
      runner.runScript(sql.getPath)
      runner.runCommand(s"insert into $table values (1)")
      runner.runCommand(s"insert into $table values (2)")
      assertEquals(2, mysql(s"select count(*) from $table") { ps => val rs = ps.executeQuery(); rs.next(); rs.getInt(1) })
    } finally {
      mysql(s"drop table if exists $table")(_.executeUpdate())
    }
  }

  @Test
  def lockRowNoActionAndMissingMysqlEndWithStatus1(): Unit = {
    demo()
    // Creates the version table if it is missing and adds a row named <lib>_lock, so install fails
    // to get its lock, exits with 1 and creates no table.
    mysql("create table if not exists INCEPTOR_LIBRARY(library_name varchar(200) PRIMARY KEY, " +
      "library_version varchar(100))")(_.executeUpdate())
    mysql("insert into INCEPTOR_LIBRARY values(?, 'now')", lib + "_lock")(_.executeUpdate())
    val (status, out) = tool("-install", lib)
    assertEquals(1, status)
    assertTrue(out, out.contains("Fail to get library lock"))
    assertFalse(engineHas(s"${lib}_a"))

    // No arguments: usage text and status 1.
    val (none, usage) = tool()
    assertEquals(1, none)
    assertTrue(usage.contains("usage: InceptorLibrary"))

    // A URL pointing at port 1 on the local host: the tool reports the database error and exits
    // with 1.
    conf = confDir(METASTORECONNECTURLKEY.varname -> "jdbc:mariadb://127.0.0.1:1/metastore")
    val (down, err) = tool("-install", lib)
    assertEquals(1, down)
    assertTrue(err, err.contains("Error! Please check the status of your mysql"))
  }

  @Test
  def installThroughBeeLineReachesTheServer(): Unit = {
    demo()
    val s = new ServerSocket(0)
    // The socket is closed before the server starts, so the server can bind the port.
    val port = try s.getLocalPort finally s.close()
    conf = confDir(HIVE_SERVER2_THRIFT_PORT.varname -> port.toString,
      SCRATCHDIR.varname -> Files.createTempDirectory("scratch").toFile.getPath)
    // The server process reads this conf directory in place of the default one, so it also gets a
    // copy of the log4j settings.
    Files.copy(new File("conf/log4j.properties").toPath, new File(conf, "log4j.properties").toPath)
    val pb = new ProcessBuilder("bin/run", "io.zennenex.inceptor.InceptorServer2")
    pb.environment.put("INCEPTOR_CONF_DIR", conf.getPath)
    val server = pb.redirectErrorStream(true).start()
    try {
      val in = new BufferedReader(new InputStreamReader(server.getInputStream))
      var line = in.readLine()
      // Reads the server's merged output until its started line. A server that exits ends the
      // stream, readLine returns null and the loop stops.
      while (line != null && !line.contains("InceptorServer2 started")) line = in.readLine()
      // -jdbc sends the install statements to the started server through the second driver, with
      // the given user and password.
      val (_, out) = tool("-install", lib, "-jdbc", s"jdbc:zennenex2://127.0.0.1:$port/default",
        "-username", "u", "-password", "p")
      assertTrue(out, out.contains("Finishing sql: " + new File(home, s"library/$lib/inceptor/install/install-1.2.sql")))
      assertEquals("1.2", versionOf(lib))
      assertTrue(engineHas(s"${lib}_b"))
    } finally {
      // The server process is destroyed even when an assertion fails.
      server.destroy()
    }
  }
}
