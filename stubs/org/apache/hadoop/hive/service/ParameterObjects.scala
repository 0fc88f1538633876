// Stand-in for the vendor's HiveServer ParameterObjects: the values bound to a precompiled statement.
package org.apache.hadoop.hive.service

class ParameterObjects(value: AnyRef) {
  def getValue(): AnyRef = value
}
