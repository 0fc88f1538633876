// Stand-in for Hive's ExprNodeNullDesc: the NULL literal.
package org.apache.hadoop.hive.ql.plan

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory

class ExprNodeNullDesc extends ExprNodeDesc(TypeInfoFactory.voidTypeInfo) {
  override def getExprString: String = "null"
}
