// Stand-in for the vendor's Hive metadata client Hive: only its name splitting.
package org.apache.hadoop.hive.ql.metadata

object Hive {
  def getQualifiedNames(qualifiedName: String): Array[String] = qualifiedName.split("\\.")
}
