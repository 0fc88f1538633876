// Stand-in for Hive's serde2 StandardMapObjectInspector.
package org.apache.hadoop.hive.serde2.objectinspector

class StandardMapObjectInspector(keyOI: ObjectInspector, valueOI: ObjectInspector) extends ObjectInspector {
  override def getTypeName: String = "map<" + keyOI.getTypeName + "," + valueOI.getTypeName + ">"

  override def getCategory: ObjectInspector.Category = ObjectInspector.Category.MAP
}
