package io.zennenex.examples

import java.io.{DataInput, DataOutput}
import java.util.Properties

import scala.io.Source

import io.zennenex.alert4j.{AlertForStreamSQL, AlertUtil, SeverityLevel}
import io.zennenex.streaming.sql.{StreamingDataType, StreamingSQLSerde}
import io.zennenex.streaming.sql.api.decoder.MultiStringDecoder
import io.zennenex.streaming.sql.api.sink.TextSinkFunction
import org.apache.hadoop.conf.Configuration
import org.apache.spark.{SparkConf, SparkContext}

/** A message of the example stream: id;count;price;active;name. */
class OrderRow extends StreamingDataType {
  var id = 0
  var count = 0L
  var price = 0.0
  var active = false
  var name = ""

  def getID: Int = id

  def getCOUNT: Long = count

  def getPRICE: Double = price

  def getACTIVE: Boolean = active

  def getNAME: String = name

  override def write(out: DataOutput): Unit = {
    out.writeInt(id); out.writeLong(count); out.writeDouble(price); out.writeBoolean(active); out.writeUTF(name)
  }

  override def readFields(in: DataInput): Unit = {
    id = in.readInt(); count = in.readLong(); price = in.readDouble(); active = in.readBoolean(); name = in.readUTF()
  }
}

/**
 * Does the streaming engine's part for a stream of `;`-separated messages read from a file: in a Spark task
 * each message goes through the Kafka decoder, fills an OrderRow, and the serde turns it into a row of
 * writables, which the text sink appends as one line. A message that fails raises an alert and is skipped.
 * Usage: StreamingSQLExample <messages file> <sink file>
 */
object StreamingSQLExample extends AlertUtil {
  val streamId = "orders"
  val appName = "StreamingSQLExample"
  val sql = "select id, count, price, active, name from orders"

  def tableProperties(): Properties = {
    val tbl = new Properties
    tbl.setProperty("columns", "id,count,price,active,name")
    tbl.setProperty("columns.types", "int:bigint:double:boolean:string")
    tbl.setProperty("DataTypeClass", classOf[OrderRow].getName)
    tbl
  }

  def toRow(serde: StreamingSQLSerde, message: Array[Byte]): Option[String] = {
    try {
      val fields = new MultiStringDecoder().fromBytes(message).map(new String(_, "UTF-8"))
      require(fields.length == 5, s"expected 5 fields, got ${fields.length}")
      val row = new OrderRow
      row.id = fields(0).toInt
      row.count = fields(1).toLong
      row.price = fields(2).toDouble
      row.active = fields(3).toBoolean
      row.name = fields(4)
      val values = serde.deserialize(row)
      println("  row " + values.map(v => s"${v.getClass.getSimpleName}($v)").mkString(" "))
      Some(values.mkString(",") + "\n")
    } catch {
      case e: Exception =>
        println(s"  message '${new String(message, "UTF-8")}' failed: $e")
        alert(SeverityLevel.ERROR, AlertForStreamSQL.STREAMSQL, e, "Cannot read message of stream " + streamId,
          appName, streamId, sql)
        None
    }
  }

  def main(args: Array[String]): Unit = {
    val messages = Source.fromFile(args(0)).getLines().map(_.getBytes("UTF-8")).toList
    val sc = new SparkContext(new SparkConf().setAppName(appName).setIfMissing("spark.master", "local[2]"))
    try {
      val sink = new TextSinkFunction(args(1))
      sc.parallelize(messages, 1).mapPartitions { it =>
        val serde = new StreamingSQLSerde
        serde.initialize(new Configuration, tableProperties())
        it.flatMap(toRow(serde, _))
      }.foreach(sink.invoke)
    } finally {
      sc.stop()
    }
  }
}
