package io.zennenex.stargate

import org.apache.hadoop.fs.Path
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.metadata.Table
import org.junit.Assert._
import org.junit.Test

class StargateFSProxyTest {
  private val path = new Path("star://hyperdrive/fs_test_t1")
  private val fs = path.getFileSystem(new HiveConf())

  @Test def createStatusAndDeleteGoToTheRoutersHandler(): Unit = {
    val sgPath = new StargatePath(path.toString, new Table("default", "fs_test_t1"))
    // Deletes first so a table left by an earlier run doesn't change the outcome.
    fs.delete(sgPath, true)
    assertFalse(fs.getFileStatus(path).isDirectory)
    assertTrue(fs.mkdirs(sgPath))
    assertTrue(fs.getFileStatus(path).isDirectory)
    assertTrue(DSDispatcher.sgHandlersMap("hyperdrive").isTableExists("fs_test_t1"))
    assertTrue(fs.delete(sgPath, true))
    assertFalse(fs.getFileStatus(path).isDirectory)
    // A host with no registered handler reports a directory.
    assertTrue(fs.getFileStatus(new Path("star://nowhere/t1")).isDirectory)
  }

  /**
   * mkdirs on a plain Path, not a StargatePath, throws StargateException.
   */
  @Test(expected = classOf[StargateException]) def mkdirsRefusesAPlainPath(): Unit = fs.mkdirs(path)
}
