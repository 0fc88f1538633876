package io.zennenex.stargate.expression

import io.zennenex.stargate.schema.SGColumnType

import scala.collection.mutable.ArrayBuffer

/** An expression a store computes over the columns of its table. */
abstract class Expression extends Serializable {
  val children = new ArrayBuffer[Expression]()
  private var exprType: SGColumnType[_] = null

  def addChild(e: Expression): Unit = children += e

  def checkValid(): Boolean

  def setExprType(t: SGColumnType[_]): Unit = exprType = t

  def getExprType: SGColumnType[_] = exprType
}
