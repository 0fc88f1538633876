// Stand-in for the vendor's Hive ObjectInspectorFactory.
package org.apache.hadoop.hive.serde2.objectinspector

import java.util

object ObjectInspectorFactory {
  /**
   * Each call builds a new inspector, while Hive caches one per name and inspector list.
   */
  def getStandardStructObjectInspector(structFieldNames: util.List[String],
                                       structFieldObjectInspectors: util.List[ObjectInspector]): StandardStructObjectInspector =
    new StandardStructObjectInspector(structFieldNames, structFieldObjectInspectors)

  def getStandardListObjectInspector(elementOI: ObjectInspector): StandardListObjectInspector =
    new StandardListObjectInspector(elementOI)
}
