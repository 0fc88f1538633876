// Stand-in for Hive's ExprNodeGenericFuncDesc: a function call named by its function text ("=",
// "and", "isnull", "+", ...).
package org.apache.hadoop.hive.ql.plan

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo

import scala.collection.JavaConverters._

class ExprNodeGenericFuncDesc(typeInfo: TypeInfo, funcText: String, children: java.util.List[ExprNodeDesc])
  extends ExprNodeDesc(typeInfo) {
  def getFuncText: String = funcText

  override def getChildren: java.util.List[ExprNodeDesc] = children

  override def getExprString: String = children.asScala.map(_.getExprString).mkString(funcText + "(", ", ", ")")
}
