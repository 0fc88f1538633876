// Stand-in for the vendor's ORC compaction service: the ORC store is not here, so it only holds the
// driver it is given and takes part in the server's life cycle.
package org.apache.hive.service

import org.apache.hadoop.hive.ql.Driver

class OrcCompactService(val driver: Driver, name: String) extends AbstractService(name)
