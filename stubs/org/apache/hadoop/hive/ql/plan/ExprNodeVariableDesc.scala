// Stand-in for the vendor's Hive ExprNodeVariableDesc: a variable of a precompiled statement, which stands
// for the value it is resolved to.
package org.apache.hadoop.hive.ql.plan

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector

abstract class ExprNodeVariableDesc extends ExprNodeDesc(null) {
  private var resolved = false

  def getWritableObjectInspector(): ObjectInspector

  def getValue(): AnyRef

  def setValue(value: Any): Unit

  def getName(): String

  def resolve(value: Any): Unit = {
    setValue(value)
    resolved = true
  }

  def unresolve(): Unit = resolved = false

  override def getExprString: String = if (resolved) String.valueOf(getValue()) else ":" + getName()
}
