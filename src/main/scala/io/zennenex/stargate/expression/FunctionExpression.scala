package io.zennenex.stargate.expression

/** A binary arithmetic operator (+ - * /) over two expressions. */
class FunctionExpression(val funcText: String) extends Expression {
  override def checkValid(): Boolean = children.size == 2 && children.forall(_.checkValid())

  override def toString: String = children.mkString("(", " " + funcText + " ", ")")
}
