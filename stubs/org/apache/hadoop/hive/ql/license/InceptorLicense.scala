// Stand-in for the vendor's Hive licence holders: the process-wide licence of each component, installed
// from what the licence client returns (which, here, is never a licence).
package org.apache.hadoop.hive.ql.license

import dnw.srvlic.info.v2.CompLicInfoV2

object InceptorLicense {
  @volatile var instance: CompLicInfoV2 = _

  def createInstance(info: CompLicInfoV2): Unit = instance = info
}
