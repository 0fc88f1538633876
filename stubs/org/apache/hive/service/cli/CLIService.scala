// Stand-in for the vendor's HiveServer2 CLIService: the session and operation service that the thrift
// services hand their clients' calls to.
package org.apache.hive.service.cli

import org.apache.hive.service.CompositeService

class CLIService extends CompositeService("CLIService")
