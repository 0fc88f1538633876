package io.zennenex.examples

import io.zennenex.stargate.StargatePath
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.metadata.Table

/**
 * The DDL host's part of adding and dropping a partition located at star://<router>/<tableId>:
 *   StargateFSExample <router> <tableId> (status|create|drop|plain)...
 * status prints whether the location is a directory (the table exists), create and drop make and
 * drop the table through the filesystem, plain calls mkdirs with a plain Path.
 */
object StargateFSExample {
  def main(args: Array[String]): Unit = {
    val conf = new HiveConf()
    val path = new Path("star://%s/%s".format(args(0), args(1)))
    val fs = path.getFileSystem(conf)
    val table = new Table("default", args(1))
    args.drop(2).foreach {
      case "status" => println("%s is a directory: %s".format(path, fs.getFileStatus(path).isDirectory))
      case "create" => println("mkdirs: " + fs.mkdirs(new StargatePath(path.toString, table)))
      case "drop" => println("delete: " + fs.delete(new StargatePath(path.toString, table), true))
      case "plain" => println("mkdirs: " + fs.mkdirs(path))
    }
  }
}
