package io.zennenex.idbc

/** Creates and drops the tables of the hyperdrive store. */
class HyperdriveStargateHandler extends FileStoreStargateHandler("hyperdrive")
