// Stand-in for Hive's serde2 PrimitiveObjectInspectorFactory: inspectors over plain Java values.
package org.apache.hadoop.hive.serde2.objectinspector.primitive

import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory

object PrimitiveObjectInspectorFactory {
  def getPrimitiveJavaObjectInspector(category: PrimitiveCategory): PrimitiveObjectInspector =
    new PrimitiveObjectInspector {
      def getPrimitiveCategory: PrimitiveCategory = category

      def getTypeName: String = category.name().toLowerCase
    }
}
