package io.zennenex.stargate.expression

import io.zennenex.stargate.dimension.expression.FunctionType
import io.zennenex.stargate.schema.{SGColumnType, SGLong}

/** An aggregate over at most one argument; count alone may have none (count(*)). */
class AggregationFunctionExpression(func: FunctionType.AggrFunc) extends Expression {
  def getAggrFuncType: FunctionType.AggrFunc = func

  override def checkValid(): Boolean = children.forall(_.checkValid()) &&
    (children.size == 1 || (children.isEmpty && func == FunctionType.AggrFunc.Count))

  override def getExprType: SGColumnType[_] = if (func == FunctionType.AggrFunc.Count) SGLong else super.getExprType

  override def toString: String = func.name() + children.mkString("(", ",", ")")
}
