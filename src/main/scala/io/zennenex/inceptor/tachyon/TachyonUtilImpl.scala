package io.zennenex.inceptor.tachyon

/**
 * Where the Tachyon store of an executor is: its master address and warehouse path (null when unset).
 */
class TachyonUtilImpl(val master: String, val warehousePath: String)
