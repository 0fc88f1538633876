package io.zennenex.stargate.expression

import io.zennenex.stargate.dimension.expression.FunctionType
import io.zennenex.stargate.schema._

/** An aggregate over at most one argument; count alone may have none (count(*)). */
class AggregationFunctionExpression(func: FunctionType.AggrFunc) extends Expression {
  def getAggrFuncType: FunctionType.AggrFunc = func

  override def checkValid(): Boolean = children.forall(_.checkValid()) &&
    (children.size == 1 || (children.isEmpty && func == FunctionType.AggrFunc.Count))

  /** count gives bigint; sum bigint, double or decimal as its argument; min and max their argument's type. */
  override def getExprType: SGColumnType[_] = (func, children.headOption.map(_.getExprType).orNull) match {
    case (FunctionType.AggrFunc.Count, _) => SGLong
    case (FunctionType.AggrFunc.Sum, SGByte | SGShort | SGInt | SGLong) => SGLong
    case (FunctionType.AggrFunc.Sum, SGFloat | SGDouble) => SGDouble
    case (FunctionType.AggrFunc.Sum, SGDecimal) => SGDecimal
    case (FunctionType.AggrFunc.Min | FunctionType.AggrFunc.Max, t) => t
    case _ => super.getExprType
  }

  override def toString: String = func.name() + children.mkString("(", ",", ")")
}
