package io.zennenex.stargate.dimension.expression

import io.zennenex.stargate.expression.{AggregationFunctionExpression, Expression, FunctionExpression}

/** The functions a store can compute for the dimensions push-down. */
object FunctionType {

  final class AggrFunc private[FunctionType] (n: String, o: Int) extends Serializable {
    def name(): String = n

    def ordinal(): Int = o

    override def toString: String = n

    private def readResolve(): AnyRef = AggrFunc.values()(o)
  }

  object AggrFunc {
    val Count = new AggrFunc("Count", 0)
    val Sum = new AggrFunc("Sum", 1)
    val Avg = new AggrFunc("Avg", 2)
    val Min = new AggrFunc("Min", 3)
    val Max = new AggrFunc("Max", 4)

    def values(): Array[AggrFunc] = Array(Count, Sum, Avg, Min, Max)
  }

  /** A new aggregate for a UDAF name (any case), or null when the store has none. */
  def getAggrFuncExprByName(name: String): AggregationFunctionExpression =
    AggrFunc.values().find(_.name().equalsIgnoreCase(name)).map(new AggregationFunctionExpression(_)).orNull

  def getFuncExprByName(funcText: String): Expression =
    if (Set("+", "-", "*", "/").contains(funcText)) new FunctionExpression(funcText) else null
}
