package io.zennenex.stargate.expression

import io.zennenex.stargate.schema._

/** A binary arithmetic operator (+ - * /) over two expressions. */
class FunctionExpression(val funcText: String) extends Expression {
  override def checkValid(): Boolean = children.size == 2 && children.forall(_.checkValid())

  /** bigint over two integral operands (except for /), double otherwise. */
  override def getExprType: SGColumnType[_] =
    if (funcText != "/" && children.forall(c => Set[Any](SGByte, SGShort, SGInt, SGLong).contains(c.getExprType))) SGLong
    else SGDouble

  override def toString: String = children.mkString("(", " " + funcText + " ", ")")
}
