package io.zennenex.stargate.expression

import io.zennenex.stargate.schema.{SGColumn, SGColumnType}

/** A column of the table; col is null when the table has no such column. */
class ColumnExpression(val col: SGColumn) extends Expression {
  override def checkValid(): Boolean = col != null

  override def getExprType: SGColumnType[_] = if (col == null) null else col.typ

  override def toString: String = if (col == null) "null" else col.name
}
