// Stand-in for the licence client that reads licences from the licence ZooKeeper: it contacts nothing and
// always refuses, so getLicense never returns a licence.
package dnw.srvlic.zookeeper

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2
import dnw.srvlic.info.v2.LicenseInfoV2
import org.apache.zookeeper.Watcher

class LicenseWithErrorCode private () {
  def getLicenseInfo: LicenseInfoV2 = null
}

class LicZooKeeper(quorum: String, watcher: Watcher, comp: CompTypeV2) {
  def getLicense: LicenseWithErrorCode = null

  def close(): Unit = {}
}
