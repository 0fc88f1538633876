package io.zennenex.inceptor.server

import org.apache.hive.service.cli.CLIService

class InceptorCLIService extends CLIService
