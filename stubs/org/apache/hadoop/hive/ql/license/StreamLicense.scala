// Stand-in for the vendor's Hive streaming licence holder; see InceptorLicense.
package org.apache.hadoop.hive.ql.license

import dnw.srvlic.info.v2.CompLicInfoV2

object StreamLicense {
  @volatile var instance: CompLicInfoV2 = _

  def createInstance(info: CompLicInfoV2): Unit = instance = info
}
