// Stand-in for the licence client's component licence record; no licence exists here, so none is ever made.
package dnw.srvlic.info.v2

class CompLicInfoV2 private ()

object CompLicInfoV2 {

  class CompTypeV2 private[CompLicInfoV2] (val name: String) {
    override def toString: String = name
  }

  object CompTypeV2 {
    val INCEPTOR = new CompTypeV2("INCEPTOR")
    val STREAMING = new CompTypeV2("STREAMING")
  }
}

/** The licence of every component, as the licence server would hand it out. */
class LicenseInfoV2 private () {
  def getCompMap(): java.util.Map[CompLicInfoV2.CompTypeV2, CompLicInfoV2] = java.util.Collections.emptyMap()
}
