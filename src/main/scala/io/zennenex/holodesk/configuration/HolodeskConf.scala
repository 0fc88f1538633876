package io.zennenex.holodesk.configuration

import org.apache.hadoop.conf.Configuration

/**
 * Holodesk settings live in holodesk-site.xml on the classpath; their values are merged into the
 * given conf and win over what it already holds.
 */
object HolodeskConf {
  def loadHoloDeskConfIntoConf(conf: Configuration): Unit = {
    conf.addResource("holodesk-site.xml")
  }
}
