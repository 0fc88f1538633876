package io.zennenex.inceptor.execution

/**
 * Base of the engine's operators: the operator DAG with child and parent links.
 */
abstract class Operator[T] extends Serializable {
  private var children: Array[Operator[_]] = Array.empty
  var parentOperators: Array[Operator[_]] = Array.empty

  def childOperators(): Array[Operator[_]] = children

  def childOperators(i: Int): Operator[_] = children(i)

  def setChildOperators(ops: Array[Operator[_]]): Unit = {
    children = ops
    ops.foreach(op => op.parentOperators = op.parentOperators :+ this)
  }
}
