// Stand-in for the vendor's Hive service framework: a service with the init/start/stop life cycle, and
// a composite that drives the services added to it.
package org.apache.hive.service

import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.hive.conf.HiveConf

trait Service {
  def init(hiveConf: HiveConf): Unit

  def start(): Unit

  def stop(): Unit

  def getName: String
}

class AbstractService(name: String) extends Service {
  protected var hiveConf: HiveConf = _

  def init(hiveConf: HiveConf): Unit = this.hiveConf = hiveConf

  def start(): Unit = {}

  def stop(): Unit = {}

  def getName: String = name

  def getHiveConf: HiveConf = hiveConf
}

class CompositeService(name: String) extends AbstractService(name) {
  private val services = new ArrayBuffer[Service]

  protected def addService(service: Service): Unit = services += service

  override def init(hiveConf: HiveConf): Unit = {
    services.foreach(_.init(hiveConf))
    super.init(hiveConf)
  }

  override def start(): Unit = services.foreach(_.start())

  override def stop(): Unit = services.reverse.foreach(_.stop())
}
