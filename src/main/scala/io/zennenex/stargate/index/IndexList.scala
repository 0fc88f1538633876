/*
 * Wraps a set of Index entries in a Serializable holder.
 */
package io.zennenex.stargate.index

class IndexList(val indexes: scala.collection.Set[Index]) extends Serializable
