// Stand-in for the vendor's HiveServer2 Type: the type of a bound value, named as Hive names its primitive
// types, in upper case ("INT", "BIGINT", "DOUBLE", "STRING").
package org.apache.hive.service.cli

class Type(name: String) {
  def getName: String = name
}
