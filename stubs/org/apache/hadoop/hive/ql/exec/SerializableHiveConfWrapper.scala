// Stand-in for the vendor's Hive wrapper that carries a HiveConf into serialized plans.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.conf.HiveConf

class SerializableHiveConfWrapper(val value: HiveConf)
