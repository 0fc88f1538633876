/*
 * Wraps a Param as a Hive variable expression node, passing name, value and type through to it.
 * The resolver can replace param, so each getter reads the current one.
 */
package io.zennenex.inceptor.precompile

import org.apache.hadoop.hive.ql.plan.ExprNodeVariableDesc
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector
import org.apache.hadoop.hive.serde2.typeinfo.{TypeInfo, TypeInfoFactory, TypeInfoUtils}
import org.apache.hive.service.cli.Param

/**
  * This class represents a variable in Inceptor.
  *
  */
class InceptorVariable(var param: Param) extends ExprNodeVariableDesc {

  override def getWritableObjectInspector(): ObjectInspector = {
    TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(getTypeInfo())
  }

  /**
   * The Param type's name, lowercased, picks the Hive primitive type, so a type named INT maps to
   * int.
   */
  override def getTypeInfo(): TypeInfo = TypeInfoFactory.
    getPrimitiveTypeInfo(param.getType.getName.toLowerCase)

  override def getValue(): AnyRef = param.getValue

  override def setValue(value: Any): Unit = param.setValue(value)

  override def getName(): String = param.getName

}
