// Stand-in for Hive's ExprNodeFieldDesc: a field of a struct-valued expression.
package org.apache.hadoop.hive.ql.plan

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo

/**
 * isList is dropped here; Hive's keeps it for getIsList.
 */
class ExprNodeFieldDesc(typeInfo: TypeInfo, desc: ExprNodeDesc, fieldName: String, isList: Boolean)
  extends ExprNodeDesc(typeInfo) {
  def getDesc: ExprNodeDesc = desc

  def getFieldName: String = fieldName

  override def getChildren: java.util.List[ExprNodeDesc] = java.util.Arrays.asList(desc)

  override def getExprString: String = desc.getExprString + "." + fieldName
}
