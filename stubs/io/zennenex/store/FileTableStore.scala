// Stand-in for the two outside table stores (the search store behind esdrive and the hyperdrive
// table store): each table is a file of tab-separated lines (\N for null) under the directory the
// setting "<router>.store.dir" names.
package io.zennenex.store

import java.io.{File, FileOutputStream, OutputStreamWriter}
import java.nio.charset.StandardCharsets

import org.apache.hadoop.conf.Configuration

import scala.io.Source

class FileTableStore(dir: String) extends Serializable {
  private def file(tableId: String) = new File(dir, tableId)

  def createTable(tableId: String): Boolean = {
    new File(dir).mkdirs()
    file(tableId).createNewFile()
  }

  def deleteTable(tableId: String): Boolean = file(tableId).delete()

  def isTableExists(tableId: String): Boolean = file(tableId).isFile

  def insert(tableId: String, rows: Seq[Seq[Any]]): Unit = {
    createTable(tableId)
    val out = new OutputStreamWriter(new FileOutputStream(file(tableId), true), StandardCharsets.UTF_8)
    try rows.foreach(r => out.write(r.map(v => if (v == null) "\\N" else v.toString).mkString("\t") + "\n"))
    finally out.close()
  }

  def scan(tableId: String): Iterator[String] = {
    if (!isTableExists(tableId)) throw new java.io.FileNotFoundException("No table " + tableId + " in " + dir)
    val source = Source.fromFile(file(tableId), "UTF-8")
    try source.getLines().toArray.iterator finally source.close()
  }
}

object FileTableStore {
  def apply(conf: Configuration, router: String): FileTableStore = new FileTableStore(conf.get(router + ".store.dir"))
}
