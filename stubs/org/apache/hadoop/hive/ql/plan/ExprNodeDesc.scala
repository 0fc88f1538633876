// Stand-in for Hive's ExprNodeDesc: a typed node of a plan expression.
package org.apache.hadoop.hive.ql.plan

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo

abstract class ExprNodeDesc(typeInfo: TypeInfo) extends Serializable {
  def getTypeInfo: TypeInfo = typeInfo

  def getChildren: java.util.List[ExprNodeDesc] = null

  def getExprString: String

  override def toString: String = getExprString
}
