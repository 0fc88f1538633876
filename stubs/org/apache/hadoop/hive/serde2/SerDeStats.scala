// Stand-in for the vendor's Hive SerDeStats: sizes a serde gathered (none are gathered here).
package org.apache.hadoop.hive.serde2

class SerDeStats
