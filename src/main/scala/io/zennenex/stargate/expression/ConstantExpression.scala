/*
 * A fixed value with no children, printed through String.valueOf.
 */
package io.zennenex.stargate.expression

class ConstantExpression(val value: Any) extends Expression {
  override def checkValid(): Boolean = children.isEmpty

  override def toString: String = String.valueOf(value)
}
