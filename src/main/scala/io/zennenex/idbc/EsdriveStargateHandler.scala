package io.zennenex.idbc

/** Creates and drops the tables of the esdrive store. */
class EsdriveStargateHandler extends FileStoreStargateHandler("esdrive")
