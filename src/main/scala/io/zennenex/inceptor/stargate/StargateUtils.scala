/*
 * Converts column types between Hive's type descriptions and the stargate schema's SGColumnType
 * values, in both directions. ObjectInspector and ExprNodeDesc inputs are reduced to a primitive
 * category or a TypeInfo, and every primitive ends in the one category match. Structs are handled
 * by recursing field by field. sgTypeToTypeInfo goes the other way. The two directions are not
 * exact inverses: VARCHAR and STRING both become SGString, and SGChar and SGVarchar2 have no
 * reverse case.
 */
package io.zennenex.inceptor.stargate

import java.util

import io.zennenex.stargate.schema._
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, PrimitiveObjectInspector}
import org.apache.hadoop.hive.serde2.typeinfo._

object StargateUtils {
  def getTypeFromOI(oi: ObjectInspector): SGColumnType[_] = {
    // Precondition: oi must be a PrimitiveObjectInspector; a struct or list inspector fails this
    // cast with ClassCastException instead of reaching the struct handling below.
    val priCategory = oi.asInstanceOf[PrimitiveObjectInspector].getPrimitiveCategory
    getTypeFromPrimitiveCategory(priCategory)
  }

  def getTypeFromExprNodeDesc(desc: ExprNodeDesc): SGColumnType[_] = {
    val typeInfo: TypeInfo = desc.getTypeInfo
    getSGTypeFromTypeInfo(typeInfo)
  }

  /**
   * Recurses through nested structs to any depth. A field of a list or map type becomes SGByte
   * through the final branch.
   */
  private def getSGTypeFromTypeInfo(typeInfo: TypeInfo): SGColumnType[_] = {
    if (typeInfo.getCategory == Category.PRIMITIVE) {
      getTypeFromPrimitiveCategory(typeInfo.asInstanceOf[PrimitiveTypeInfo].getPrimitiveCategory)
    }
    else if (typeInfo.getCategory == Category.STRUCT) {
      val structTypeInfo: StructTypeInfo = typeInfo.asInstanceOf[StructTypeInfo]
      val structFieldNames: util.ArrayList[String] = structTypeInfo.getAllStructFieldNames
      val structFieldTypeInfos: util.ArrayList[TypeInfo] = structTypeInfo.getAllStructFieldTypeInfos
      val structSGCols: Array[SGColumn] = new Array[SGColumn](structFieldNames.size)
      // Field names and field TypeInfos are parallel lists, so index i pairs the name and type of
      // the same field. Field order is kept in the SGColumn array.
      for (i <- 0 until structFieldNames.size()) {
        structSGCols(i) = new SGColumn(structFieldNames.get(i), getSGTypeFromTypeInfo(structFieldTypeInfos.get(i)))
      }
      new SGStruct(structSGCols)
    }
    else {
      // other complex types fall back to byte
      SGByte
    }
  }

  def getTypeFromPrimitiveCategory(priCategory: PrimitiveCategory): SGColumnType[_] = {
    // There is no default case, so a category not listed here throws MatchError. STRING and
    // VARCHAR both map to SGString, so the varchar length is not carried over.
    priCategory match {
      case PrimitiveCategory.BYTE =>
        return SGByte
      case PrimitiveCategory.SHORT =>
        return SGShort
      case PrimitiveCategory.INT =>
        return SGInt
      case PrimitiveCategory.LONG =>
        return SGLong
      case PrimitiveCategory.BOOLEAN =>
        return SGBoolean
      case PrimitiveCategory.DECIMAL =>
        return SGDecimal
      case PrimitiveCategory.DOUBLE =>
        return SGDouble
      case PrimitiveCategory.FLOAT =>
        return SGFloat
      case PrimitiveCategory.TIMESTAMP =>
        return SGTimestamp
      case PrimitiveCategory.STRING =>
        return SGString
      case PrimitiveCategory.VARCHAR =>
        return SGString
      case PrimitiveCategory.CHAR =>
        return SGChar
      case PrimitiveCategory.VARCHAR2 =>
        return SGVarchar2
      case PrimitiveCategory.DATE =>
        return SGDate
      case PrimitiveCategory.BINARY =>
        return SGBinary
      case PrimitiveCategory.TIME =>
        return SGTime
    }
  }

  /**
   * Struct columns are converted recursively in array order. For example, SGStruct with columns
   * (a, SGInt) and (b, SGString) yields struct<a:int,b:string>.
   */
  def sgTypeToTypeInfo(sgType: SGColumnType[_]): TypeInfo = sgType match {
    case ty: SGStruct =>
      val names = new util.ArrayList[String]()
      val typeInfos = new util.ArrayList[TypeInfo]()
      val sgCols = ty.sgCols
      for (col <- sgCols) {
        names.add(col.name)
        typeInfos.add(sgTypeToTypeInfo(col.typ))
      }
      TypeInfoFactory.getStructTypeInfo(names, typeInfos)
    case SGByte => TypeInfoFactory.byteTypeInfo
    case SGShort => TypeInfoFactory.shortTypeInfo
    case SGInt => TypeInfoFactory.intTypeInfo
    case SGLong => TypeInfoFactory.longTypeInfo
    case SGBoolean => TypeInfoFactory.booleanTypeInfo
    case SGDecimal => TypeInfoFactory.decimalTypeInfo
    case SGDouble => TypeInfoFactory.doubleTypeInfo
    case SGFloat => TypeInfoFactory.floatTypeInfo
    case SGTimestamp => TypeInfoFactory.timestampTypeInfo
    case SGString => TypeInfoFactory.stringTypeInfo
    case SGDate => TypeInfoFactory.dateTypeInfo
    case SGBinary => TypeInfoFactory.binaryTypeInfo
    case SGTime => TypeInfoFactory.timeTypeInfo
    // Types without a case here, including SGChar and SGVarchar2, return null. In a struct, that
    // null is added as the field's TypeInfo.
    case _ => null
  }

}
