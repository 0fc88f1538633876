/*
 * Maps Hadoop directory operations for the "star" scheme onto table operations of router-specific
 * handlers looked up in DSDispatcher.sgHandlersMap. A StargatePath's original path is parsed into
 * a StargateURI, whose router selects the handler and whose tableId names the table. mkdirs
 * creates that table, delete drops it, and getFileStatus reports its existence through the
 * directory flag. Byte-level reads, writes, appends and renames are refused, and listings are
 * always empty.
 */
package org.apache.hadoop.fs

import java.net.URI

import io.zennenex.stargate.{DSDispatcher, StargatePath, StargateURI}
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.util.Progressable

class StargateFSProxy extends FileSystem with org.apache.spark.Logging {

  override def getUri(): URI = StargateFSProxy.Name

  override def getScheme(): String = StargateFSProxy.StargateSchema

  override def rename(src: Path, dst: Path): Boolean = throw new UnsupportedOperationException()

  override def listStatus(path: Path): Array[FileStatus] = Array.empty

  override def append(path: Path, bufferSize: Int, progressable: Progressable): FSDataOutputStream = throw new UnsupportedOperationException()

  /**
   * Only StargatePath inputs reach a handler; any other Path is reported as deleted without doing
   * anything. The handler's boolean result is logged and returned unchanged.
   */
  override def delete(path: Path, recursive: Boolean): Boolean = {
    path match {
      case sg: StargatePath =>
        val stargateURI = new StargateURI(sg.getOrgPath.toString)
        val stargateHandler = DSDispatcher.sgHandlersMap.get(stargateURI.router)
        logInfo("Ready to delete the stargate table " + stargateURI.tableId + " for " + stargateURI.router)
        val result = stargateHandler.get.deleteTable(stargateURI.tableId, sg.getTable)
        if (result)
          logInfo("Stargate delete table " + stargateURI.tableId + " for " + stargateURI.router + " successfully.")
        else
          logWarning("Stargate failed to delete table " + stargateURI.tableId + " for " + stargateURI.router)
        result
      case _ => true
    }

  }

  override def setWorkingDirectory(path: Path): Unit = throw new UnsupportedOperationException()

  /**
   * Unlike delete, a non-StargatePath here is rejected with a StargateException rather than
   * ignored.
   */
  override def mkdirs(path: Path, fsPermission: FsPermission): Boolean = {
    path match {
      case sg: StargatePath =>
        val stargateURI = new StargateURI(sg.getOrgPath.toString)
        val stargateHandler = DSDispatcher.sgHandlersMap.get(stargateURI.router)
        logInfo("Ready to create the stargate table " + stargateURI.tableId + " for " + stargateURI.router)
        val result = stargateHandler.get.createTable(stargateURI.tableId, sg.getTable)
        if (result)
          logInfo("Stargate create table " + stargateURI.tableId + " for " + stargateURI.router + " successfully.")
        else
          logWarning("Stargate failed to create table " + stargateURI.tableId + " for " + stargateURI.router)
        result
      case _ => throw new io.zennenex.stargate.StargateException("Internal error. Here expect the stargate path for the stargate partition table when add partition.")
    }
  }

  override def getWorkingDirectory(): Path = getHomeDirectory

  override def getHomeDirectory(): Path = {
    val user = System.getProperty("user.name")
    new Path(StargateFSProxy.StargateSchema + ":///user/" + user)
  }

  override def open(path: Path, bufferSize: Int): FSDataInputStream = throw new UnsupportedOperationException

  override def create(path: Path, fsPermission: FsPermission, overwrite: Boolean, bufferSize: Int, replication: Short, blockSize: Long, progressable: Progressable): FSDataOutputStream = {
    throw new UnsupportedOperationException
  }

  /**
   * Every status has zero length and times and null owner, group and permission. Only the
   * directory flag carries information: true when no handler exists for the router, otherwise
   * whether the table exists.
   */
  override def getFileStatus(path: Path): FileStatus = {
    val stargateURI = new StargateURI(path.toString)
    val stargateHandler = DSDispatcher.sgHandlersMap.get(stargateURI.router)
    val isDir = stargateHandler match {
      case Some(v) => v.isTableExists(stargateURI.tableId)
      case None => true
    }
    new FileStatus(0, isDir, 0, 0, 0, 0, null, null, null, path)
  }

}

object StargateFSProxy {
  val StargateSchema =  "star"
  val Name: URI = URI.create("%s:///".format(StargateFSProxy.StargateSchema))
}
