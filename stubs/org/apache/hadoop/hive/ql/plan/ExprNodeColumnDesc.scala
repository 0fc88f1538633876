// Stand-in for Hive's ExprNodeColumnDesc.
package org.apache.hadoop.hive.ql.plan

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo

/**
 * tabAlias and both flags are dropped here, unlike Hive's, which keeps them.
 */
class ExprNodeColumnDesc(typeInfo: TypeInfo, column: String, tabAlias: String,
                         isPartitionColOrVirtualCol: Boolean, isSkewedCol: Boolean) extends ExprNodeDesc(typeInfo) {
  def getColumn: String = column

  override def getExprString: String = column
}
