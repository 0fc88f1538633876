// Stand-in for Hive's serde2 ObjectInspectorFactory.
package org.apache.hadoop.hive.serde2.objectinspector

object ObjectInspectorFactory {
  def getStandardStructObjectInspector(names: java.util.List[String],
                                       ois: java.util.List[ObjectInspector]): StandardStructObjectInspector =
    new StandardStructObjectInspector(names, ois)

  def getStandardListObjectInspector(elementOI: ObjectInspector): StandardListObjectInspector =
    new StandardListObjectInspector(elementOI)

  def getStandardMapObjectInspector(keyOI: ObjectInspector, valueOI: ObjectInspector): StandardMapObjectInspector =
    new StandardMapObjectInspector(keyOI, valueOI)
}
