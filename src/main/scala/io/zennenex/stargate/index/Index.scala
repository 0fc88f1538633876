package io.zennenex.stargate.index

/** An index column of the scanned table; ids are filled when the store resolves it. */
case class Index(name: String, ids: java.util.ArrayList[Int])
