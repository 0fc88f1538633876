// Stand-in for the vendor's Hive HiveConf: a Hadoop Configuration that loads hive-site.xml from the
// classpath, with the ConfVars this project reads (Hive's key names and defaults where Hive has them).
package org.apache.hadoop.hive.conf

import org.apache.hadoop.conf.Configuration

class HiveConf(other: Configuration) extends Configuration(other) {
  import HiveConf.ConfVars

  addResource("hive-site.xml")
  // As in Hive, a system property named as a ConfVars entry (a server's --hiveconf) overrides the files.
  for (name <- ConfVars.varnames; value <- Option(System.getProperty(name))) set(name, value)

  def this() = this(new Configuration())

  /**
   * The class argument is ignored in this stub, whereas Hive's HiveConf(Class) uses it to find the
   * job jar.
   */
  def this(cls: Class[_]) = this()

  def getVar(v: ConfVars): String = HiveConf.getVar(this, v)

  def getIntVar(v: ConfVars): Int = HiveConf.getIntVar(this, v)

  def getBoolVar(v: ConfVars): Boolean = HiveConf.getBoolVar(this, v)
}

object HiveConf {

  class ConfVars private[HiveConf] (val name: String, val varname: String, val defaultVal: String) {
    override def toString: String = varname
  }

  object ConfVars {
    private[HiveConf] val varnames = new scala.collection.mutable.ArrayBuffer[String]

    private def v(name: String, varname: String, default: String) = {
      varnames += varname
      new ConfVars(name, varname, default)
    }

    val HIVE_SERVER2_TRANSPORT_MODE = v("HIVE_SERVER2_TRANSPORT_MODE", "hive.server2.transport.mode", "binary")
    val HIVE_SERVER2_THRIFT_PORT = v("HIVE_SERVER2_THRIFT_PORT", "hive.server2.thrift.port", "10001")
    val HIVE_SERVER2_THRIFT_HTTP_PORT =
      v("HIVE_SERVER2_THRIFT_HTTP_PORT", "hive.server2.thrift.http.port", "10002")
    val HIVE_SERVER_PORT = v("HIVE_SERVER_PORT", "hive.server.port", "10000")
    val ORC_COMPACT_SERVICE_PROVIDER = v("ORC_COMPACT_SERVICE_PROVIDER", "orc.compact.service.provider", "none")
    val STREAM_DRIVER_HA_ZNODE = v("STREAM_DRIVER_HA_ZNODE", "stream.driver.ha.znode", "/inceptor2_lock")
    val STREAM_DRIVER_ENABLE_AUTOFAILOVER =
      v("STREAM_DRIVER_ENABLE_AUTOFAILOVER", "stream.driver.enable.autofailover", "false")
    val HIVEEXECMODE = v("HIVEEXECMODE", "hive.exec.mode", "cluster")
    val SCRATCHDIR = v("SCRATCHDIR", "hive.exec.scratchdir", "/tmp/hive")
    val LOCALSCRATCHDIR = v("LOCALSCRATCHDIR", "hive.exec.local.scratchdir", "/tmp/hive-local")
    val HYPERBASE_TRANSACTION_SESSIONID =
      v("HYPERBASE_TRANSACTION_SESSIONID", "hyperbase.transaction.sessionid", "")
    val HIVESESSIONID = v("HIVESESSIONID", "hive.session.id", "")
    val HIVE_LOG_SQL_TRUNCATE = v("HIVE_LOG_SQL_TRUNCATE", "hive.log.sql.truncate", "1000")
    val INCEPTOR_MAX_SQL_SHOW_LENGTH = v("INCEPTOR_MAX_SQL_SHOW_LENGTH", "inceptor.max.sql.show.length", "1000")
    val LICENSE_ZK_QUORUM = v("LICENSE_ZK_QUORUM", "license.zookeeper.quorum", "127.0.0.1:2181")
    val HIVE_AUTHORIZATION_ENABLED =
      v("HIVE_AUTHORIZATION_ENABLED", "hive.security.authorization.enabled", "false")
    val METASTORE_AUTHORIZATION_STORAGE_AUTH_CHECKS = v("METASTORE_AUTHORIZATION_STORAGE_AUTH_CHECKS",
      "hive.metastore.authorization.storage.checks", "false")
    val HIVE_AUTHENTICATOR_MANAGER = v("HIVE_AUTHENTICATOR_MANAGER", "hive.security.authenticator.manager",
      "org.apache.hadoop.hive.ql.security.HadoopDefaultAuthenticator")
    val METASTOREURIS = v("METASTOREURIS", "hive.metastore.uris", "")
    val METASTOREWAREHOUSE = v("METASTOREWAREHOUSE", "hive.metastore.warehouse.dir", "/user/hive/warehouse")
    val METASTORE_USE_THRIFT_SASL = v("METASTORE_USE_THRIFT_SASL", "hive.metastore.sasl.enabled", "false")
    val METASTORECONNECTURLKEY = v("METASTORECONNECTURLKEY", "javax.jdo.option.ConnectionURL",
      "jdbc:derby:;databaseName=metastore_db;create=true")
    val METASTORE_CONNECTION_DRIVER = v("METASTORE_CONNECTION_DRIVER", "javax.jdo.option.ConnectionDriverName",
      "org.apache.derby.jdbc.EmbeddedDriver")
    val METASTORE_CONNECTION_USER_NAME =
      v("METASTORE_CONNECTION_USER_NAME", "javax.jdo.option.ConnectionUserName", "APP")
    val METASTOREPWD = v("METASTOREPWD", "javax.jdo.option.ConnectionPassword", "mine")
    val METASTORE_SCHEMA_VERIFICATION =
      v("METASTORE_SCHEMA_VERIFICATION", "hive.metastore.schema.verification", "false")
    val GRAPH_NUM_REDUCERS = v("GRAPH_NUM_REDUCERS", "graph.num.reducers", "-1")
    val GRAPH_UNBIASED_THREASHOLD = v("GRAPH_UNBIASED_THREASHOLD", "graph.unbiased.threshold", "1000")
    val GRAPH_CHECKPOINT_FREQUENCY = v("GRAPH_CHECKPOINT_FREQUENCY", "graph.checkpoint.frequency", "10")
    val DEFAULTPARTITIONNAME =
      v("DEFAULTPARTITIONNAME", "hive.exec.default.partition.name", "__HIVE_DEFAULT_PARTITION__")
  }

  def getVar(conf: Configuration, v: ConfVars): String = conf.get(v.varname, v.defaultVal)

  def getVar(conf: Configuration, v: ConfVars, defaultVal: String): String = conf.get(v.varname, defaultVal)

  /**
   * Hive asserts, with assertions on, that the entry holds an int; this stub reads any entry as an
   * int, and a non-numeric default throws NumberFormatException.
   */
  def getIntVar(conf: Configuration, v: ConfVars): Int = conf.getInt(v.varname, v.defaultVal.toInt)

  def getLongVar(conf: Configuration, v: ConfVars): Long = conf.getLong(v.varname, v.defaultVal.toLong)

  def getLongVar(conf: Configuration, v: ConfVars, defaultVal: Long): Long = conf.getLong(v.varname, defaultVal)

  def getFloatVar(conf: Configuration, v: ConfVars): Float = conf.getFloat(v.varname, v.defaultVal.toFloat)

  def getFloatVar(conf: Configuration, v: ConfVars, defaultVal: Float): Float = conf.getFloat(v.varname, defaultVal)

  def getBoolVar(conf: Configuration, v: ConfVars): Boolean = conf.getBoolean(v.varname, v.defaultVal.toBoolean)

  def getBoolVar(conf: Configuration, v: ConfVars, defaultVal: Boolean): Boolean =
    conf.getBoolean(v.varname, defaultVal)
}
