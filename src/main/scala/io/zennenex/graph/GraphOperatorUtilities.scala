/*
 * Builds Hive SerDes and struct inspectors used by the graph operators. The struct builders map
 * each column type to a writable primitive inspector, taking names from a named schema, leaving
 * them empty for bare graph types, or using a single space for raw categories.
 */
package io.zennenex.graph

import java.util
import java.util.Properties

import io.zennenex.inceptor.util.InceptorSerDe
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe
import org.apache.hadoop.hive.serde2.objectinspector._
import org.apache.hadoop.hive.serde2.objectinspector.primitive._
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory

object GraphOperatorUtilities {

    def createSerde(hconf: HiveConf, props: Properties): InceptorSerDe = {
      val serde: InceptorSerDe = new InceptorSerDe
      serde.initialize(hconf, props)
      serde
    }

    /**
     * A non-null sort order is written into the caller's Properties before initialize, which
     * changes that object; in Hive's format each character orders one key column, '+' ascending
     * and '-' descending, so "+-" sorts the second column descending. With null, props is left as
     * given.
     */
    def createSortableSerde(hconf: HiveConf,
                            props: Properties,
                            columnSortOrder: String = null): BinarySortableSerDe = {
      if (columnSortOrder != null) {
        props.setProperty(org.apache.hadoop.hive.serde.serdeConstants.SERIALIZATION_SORT_ORDER, columnSortOrder)
      }
      val serde: BinarySortableSerDe = new BinarySortableSerDe
      serde.initialize(hconf, props)
      serde
    }

    def createStandardStructOIFromSchema(graphSchemas: Seq[GraphSchema]): StandardStructObjectInspector = {
      val names: util.ArrayList[String] = new util.ArrayList[String]
      val outputOIs: util.ArrayList[ObjectInspector] = new util.ArrayList[ObjectInspector]
      graphSchemas.foreach(schema => {
        names.add(schema.columnName)
        // Writable inspectors mean rows built against this struct must hold Hadoop Writable
        // values, not Java primitives.
        outputOIs.add(PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(schema.columnType.inceptorType))
      })
      ObjectInspectorFactory.getStandardStructObjectInspector(names, outputOIs)
    }

    def createStandardStructOIFromType(graphTypes: Seq[GraphType[_]]): StandardStructObjectInspector = {
      // Every column gets an empty name, so only types and column positions carry meaning.
      createStandardStructOIFromSchema(graphTypes.map(t => GraphSchema("", t)))
    }

    def createStandardStructOIFromInceptorType(inceptorTypes: Seq[PrimitiveCategory]): StandardStructObjectInspector = {
      val names: util.ArrayList[String] = new util.ArrayList[String]
      val outputOIs: util.ArrayList[ObjectInspector] = new util.ArrayList[ObjectInspector]
      inceptorTypes.foreach(t => {
        // Each column is named with a single space, so names repeat and columns are told apart by
        // position.
        names.add(" ")
        outputOIs.add(PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(t))
      })
      ObjectInspectorFactory.getStandardStructObjectInspector(names, outputOIs)
    }
}
