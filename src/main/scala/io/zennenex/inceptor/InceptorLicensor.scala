/*
 * Fetches license data from ZooKeeper and installs the Inceptor and streaming component licenses.
 * setupLicenses opens a connection, loads and then closes it.
 */
package io.zennenex.inceptor

import dnw.srvlic.info.v2.CompLicInfoV2
import dnw.srvlic.zookeeper.LicZooKeeper
import org.apache.hadoop.hive.ql.license.{InceptorLicense, StreamLicense}
import org.apache.zookeeper.{Watcher, WatchedEvent}
import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2
import org.apache.hadoop.hive.conf.HiveConf.ConfVars

object InceptorLicensor {
  class InceptorZnodeWatcher extends Watcher {
    /**
     * Events are ignored because the license is read only once per setupLicenses.
     */
    override def process(event: WatchedEvent): Unit = {}
  }

  var licenseZKQuorum = InceptorEnv.hiveconf.getVar(ConfVars.LICENSE_ZK_QUORUM)
  var licenseZK: LicZooKeeper = _

  def setupLicenses() {
    createZKConnection()
    loadLicenses()
    closeZKConnection()
  }

  def createZKConnection() {
    // Any earlier connection is closed before it is replaced.
    if (licenseZK != null) licenseZK.close()

    val watcher = new InceptorZnodeWatcher
    licenseZK = new LicZooKeeper(licenseZKQuorum, watcher, CompTypeV2.INCEPTOR)
  }

  def closeZKConnection() {
    if (licenseZK != null) licenseZK.close()
  }

  def loadLicenses() {

    if (licenseZK != null) {

      // If the connection, its result or the license info is null, the existing InceptorLicense
      // and StreamLicense instances are left unchanged.
      val newlicenseWithErrorCode = licenseZK.getLicense

      if (newlicenseWithErrorCode != null) {

        val newlicense = newlicenseWithErrorCode.getLicenseInfo

        if (newlicense != null) {

          val inceptorLicense = newlicense.getCompMap().get(CompTypeV2.INCEPTOR).asInstanceOf[CompLicInfoV2]
          val streamLicense = newlicense.getCompMap().get(CompTypeV2.STREAMING).asInstanceOf[CompLicInfoV2]

          InceptorLicense.createInstance(inceptorLicense)
          StreamLicense.createInstance(streamLicense)
        }
      }
    }
  }
}
