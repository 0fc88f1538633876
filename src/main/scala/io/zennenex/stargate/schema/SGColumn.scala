/*
 * A named, typed store column, printed as name:type.
 */
package io.zennenex.stargate.schema

class SGColumn(val name: String, val typ: SGColumnType[_], val isPartCol: Boolean = false) extends Serializable {
  override def toString: String = name + ":" + typ
}
