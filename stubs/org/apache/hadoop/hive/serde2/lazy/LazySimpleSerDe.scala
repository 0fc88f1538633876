// Stand-in for the vendor's Hive LazySimpleSerDe: only its reading of column names and types from the table properties.
package org.apache.hadoop.hive.serde2.`lazy`

import java.util
import java.util.Properties

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.serde.serdeConstants
import org.apache.hadoop.hive.serde2.SerDeException
import org.apache.hadoop.hive.serde2.typeinfo.{TypeInfo, TypeInfoFactory, TypeInfoUtils}

object LazySimpleSerDe {

  class SerDeParameters(columnNames: util.List[String], columnTypes: util.List[TypeInfo]) {
    def getColumnNames(): util.List[String] = columnNames

    def getColumnTypes(): util.List[TypeInfo] = columnTypes
  }

  /** Names from `columns` (comma separated); types from `columns.types`, all string when it is absent. */
  def initSerdeParams(job: Configuration, tbl: Properties, serdeName: String): SerDeParameters = {
    val names = new util.ArrayList[String]()
    val nameProperty = tbl.getProperty(serdeConstants.LIST_COLUMNS)
    if (nameProperty != null && nameProperty.nonEmpty) nameProperty.split(",").foreach(names.add)
    val typeProperty = tbl.getProperty(serdeConstants.LIST_COLUMN_TYPES)
    val types = if (typeProperty == null) {
      val all = new util.ArrayList[TypeInfo]()
      for (i <- 0 until names.size()) all.add(TypeInfoFactory.stringTypeInfo)
      all
    } else {
      TypeInfoUtils.getTypeInfosFromTypeString(typeProperty)
    }
    if (names.size() != types.size()) {
      throw new SerDeException(serdeName + ": columns has " + names.size() +
        " elements while columns.types has " + types.size() + " elements!")
    }
    new SerDeParameters(names, types)
  }
}
