// Stand-in for the vendor's HiveServer2 Param: a named, typed value for a precompiled statement's variable.
package org.apache.hive.service.cli

class Param(name: String, paramType: Type, private var value: Any) {
  def getName: String = name

  def getType: Type = paramType

  def getValue: AnyRef = value.asInstanceOf[AnyRef]

  def setValue(value: Any): Unit = this.value = value
}
