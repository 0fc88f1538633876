// Stand-in for Hive's ExprNodeConstantDesc.
package org.apache.hadoop.hive.ql.plan

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo

class ExprNodeConstantDesc(typeInfo: TypeInfo, value: Any) extends ExprNodeDesc(typeInfo) {
  def getValue: Any = value

  override def getExprString: String = value match {
    case s: String => "'" + s + "'"
    case _ => String.valueOf(value)
  }
}
