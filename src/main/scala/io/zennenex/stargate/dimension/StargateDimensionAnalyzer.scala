/*
 * Decides whether a group-by over a table scan can be answered from Stargate dimensions, and wires
 * the result into the operator tree. optimizationForStargateDimension walks upward from an
 * operator through its parents. At the pre-shuffle group-by it captures key columns and aggregator
 * calls. At the table scan it turns them into Stargate column and aggregation expressions and
 * attaches them as a Dimensions object with one virtual column per aggregate. The other public
 * methods walk downward from a scan along a short scan, filter, select, group-by chain, bounded by
 * similar per-operator depth limits, to push the virtual columns, find the group-by or
 * reinitialize it.
 */
package io.zennenex.stargate.dimension

import java.util

import io.zennenex.inceptor.InceptorConfVars
import io.zennenex.inceptor.execution._
import io.zennenex.inceptor.stargate.StargateUtils
import io.zennenex.stargate.dimension.expression.FunctionType
import io.zennenex.stargate.expression._
import io.zennenex.stargate.schema.{SGColumn, SGColumnType, SGTable}
import io.zennenex.stargate.StargateContext
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.exec.{GroupByPostShuffleOperator, GroupByPreShuffleOperator}
import org.apache.hadoop.hive.ql.plan._
import org.apache.hadoop.hive.serde2.typeinfo.{TypeInfo, TypeInfoFactory}
import org.apache.spark.Logging

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

object StargateDimensionAnalyzer extends Logging {
  /**
   * Prefix for the per-aggregate virtual columns; the aggregator index is appended, so the first
   * becomes _stargate_virtual_col0.
   */
  val STARGATE_VIRTUAL_COL = "_stargate_virtual_col"
  /**
   * Recurses from currentOp toward its parents. metGroupby becomes true only once a
   * non-post-shuffle group-by has been passed. metNotSupported marks an unrecognised operator
   * between that group-by and the scan. Every failed check at the scan returns early and leaves
   * that scan without dimensions.
   */
  def optimizationForStargateDimension(currentOp: Operator[_], groupbyInfoPassDown: GroupbyInfoPassDown = null,
                                       metGroupby: Boolean = false, metNotSupported: Boolean = false, hconf: HiveConf) {
    if (!InceptorConfVars.getBoolVar(hconf, InceptorConfVars.STARGATE_DIMENSIONS_ENABLED)) {
      // do not do the optimization
    } else {
      currentOp match {
        case gbOp: GroupByPreShuffleOperator =>
          // A post-shuffle group-by is also caught by this case, so it is told apart here and
          // passed through unchanged; the key and aggregate info is taken from the pre-shuffle
          // group-by above the scan.
          if (gbOp.isInstanceOf[GroupByPostShuffleOperator]){
            if (gbOp.parentOperators != null && gbOp.parentOperators.size > 0) {
              gbOp.parentOperators.foreach(x => optimizationForStargateDimension(x, groupbyInfoPassDown,
                metGroupby, metNotSupported, hconf))
            }
          } else {
            val keyColumns = new ArrayBuffer[ExprNodeColumnDesc]
            // Used for its side effect: each key expression adds zero or more column descs, so
            // f(a, b) adds both a and b and a constant key adds nothing.
            gbOp.desc.getKeys.map(x => getKeyColumnFromNodeDesc(x, keyColumns))
            val keys: Array[String] = keyColumns.map(x => x.getColumn.toUpperCase()).toArray
            val keyTypes: Array[SGColumnType[_]] = keyColumns.map(x => StargateUtils.getTypeFromExprNodeDesc(x)).toArray
            val aggrEvalNames: Array[String]  = gbOp.desc.getAggregators.map(x=> x.getGenericUDAFName).toArray
            val aggrDescs: Array[Array[ExprNodeDesc]] =
              gbOp.desc.getAggregators.map(x=> x.getParameters.map(x=>x).toArray).toArray
            if (gbOp.parentOperators != null && gbOp.parentOperators.size > 0) {
              // Passing fresh info with metNotSupported reset to false means only operators
              // between this group-by and the scan can block the optimization.
              gbOp.parentOperators.foreach(x => optimizationForStargateDimension(x,
                GroupbyInfoPassDown(keys, keyTypes, aggrEvalNames, aggrDescs), metGroupby = true, metNotSupported = false, hconf))
            }
          }
        case selOp: SelectOperator =>
          if (selOp.parentOperators != null && selOp.parentOperators.size > 0) {
            selOp.parentOperators.foreach(x => optimizationForStargateDimension(x,
              groupbyInfoPassDown, metGroupby, metNotSupported, hconf))
          }
        case filterOp: FilterOperator =>
          if (filterOp.parentOperators != null && filterOp.parentOperators.size > 0) {
            filterOp.parentOperators.foreach(x => optimizationForStargateDimension(x,
              groupbyInfoPassDown, metGroupby, metNotSupported, hconf))
          }
        case rsOp: ReduceSinkOperator =>
          if (rsOp.parentOperators != null && rsOp.parentOperators.size > 0) {
            rsOp.parentOperators.foreach(x => optimizationForStargateDimension(x,
              groupbyInfoPassDown, metGroupby, metNotSupported, hconf))
          }
        case tsOp: TableScanOperator =>
          // Reached only with no unrecognised operator since the nearest pre-shuffle group-by;
          // otherwise the debug branch at the end explains why.
          if (metGroupby && !metNotSupported) {
            val tableName = tsOp.tableDesc.getTableName
            val stargateContext: StargateContext = tsOp.stargateContext
            // Dimensions are applied only when the scan's filter container reports every filter as
            // pushed down.
            if (!stargateContext.filterContainer.getAllFilterPushdown) {
              if (log.isDebugEnabled) {
                logDebug(
                  s"Cannot pushdown all the filters, disable the Stargate Dimensions")
              }
              return
            }
            val table: SGTable = stargateContext.table
            if (table == null) {
              if (log.isDebugEnabled) {
                logDebug(s"Can not get table $tableName from stargate," +
                  s" disable the Stargate Dimensions.")
              }
              return
            }
            val tableColLength = table.columns.length
            val keys = groupbyInfoPassDown.keys
            var keyExprs: List[ColumnExpression] = null
            if (keys != null) {
              // Key names are matched against the table's column map by their upper-cased names.
              keyExprs = keys.zip(groupbyInfoPassDown.keyTypes).filter(x => table.columnsMap.contains(x._1))
                .map(x => new ColumnExpression(table.columnsMap.get(x._1))).toList
              // A shorter list means some extracted key is not a table column; for keys [A, B] on
              // a table with only A, 1 != 2 and the scan is left alone.
              if (keyExprs.size != keys.length) {
                if (log.isDebugEnabled) {
                  logDebug(s"We can not get the group by key [${keys.mkString(",")}] from the table $tableName, " +
                    s"only get [${keyExprs.mkString(",")}], disable the Stargate Dimension")
                }
                return
              }
            }

            val aggrEvalNames = groupbyInfoPassDown.aggrEvalNames
            val aggrDescs = groupbyInfoPassDown.aggrDescs
            // Index i of the names must pair with index i of the parameter arrays for the loop
            // below.
            if (aggrEvalNames.length != aggrDescs.length) {
              if (log.isDebugEnabled) {
                logDebug("Aggregation evaluators are not matched with aggregator descs, " +
                  "disable the Stargate Dimension")
              }
              return
            }
            val resArray = new Array[AggregationFunctionExpression](aggrDescs.length)
            val aggrVirtualCols: Array[ExprNodeColumnDesc] = new Array[ExprNodeColumnDesc](aggrDescs.length)
            // Builds one aggregation expression and one virtual column per aggregator, aborting
            // the whole optimization on the first unsupported one.
            for (i <- 0 until aggrDescs.length) {
              val aggrEvalName = aggrEvalNames(i)
              val aggrFuncExpr = FunctionType.getAggrFuncExprByName(aggrEvalName)
              if (aggrFuncExpr == null) {
                if (log.isDebugEnabled) {
                  logDebug(s"Can not support this aggregation function: $aggrEvalName," +
                    s" disable the Stargate Dimension")
                }
                return
              }
              val aggrDescArr = aggrDescs(i)
              // At most one parameter is accepted, and zero only for Count, so count() passes
              // while sum() or a two-argument call is rejected.
              if (aggrDescArr.length > 1 || (aggrDescArr.length == 0
                && !(aggrFuncExpr.getAggrFuncType == FunctionType.AggrFunc.Count))) {
                if (log.isDebugEnabled) {
                  logDebug(s"Aggregation expr has too many parameters[${aggrDescArr.length}] for the " +
                    s"aggregation $aggrFuncExpr, disable the Stargate Dimension")
                }
                return
              }
              // A null desc stands for a parameterless Count; getAggrExprFromNodeDesc accepts it
              // and adds no child.
              val aggrDesc: ExprNodeDesc = if (aggrDescArr.length > 0) aggrDescArr(0) else null
              val isAvg = aggrEvalName.equalsIgnoreCase(FunctionType.AggrFunc.Avg.name())
              if (!getAggrExprFromNodeDesc(aggrDesc, aggrFuncExpr, table)) {
                if (log.isDebugEnabled) {
                  logDebug(s"Can not get valid stargate aggregation expression from the desc" +
                    s"$aggrDesc, disable the Stargate Dimension")
                }
                return
              }

              var typeInfo: TypeInfo = null
              // Non-avg aggregates take their type from the expression's Stargate type. Avg, or an
              // expression with no type, falls back to the type of the argument's leading column
              // or constant.
              if (!isAvg && aggrFuncExpr.getExprType != null) {
                typeInfo = StargateUtils.sgTypeToTypeInfo(aggrFuncExpr.getExprType)
              } else {
                typeInfo = getAggrVirtualColTypeFromNodeDesc(aggrDesc)
              }
              if (typeInfo == null) {
                if (log.isDebugEnabled) {
                  logDebug("We can not get the type info for the aggrFuncExpr type," +
                    " disable the Stargate Dimension")
                }
                return
              }
              // Avg's virtual column is a struct wrapping the input type, e.g. avg over an int
              // column gives struct<sum:double,count:bigint,input:int>.
              if (isAvg) {
                typeInfo = getAvgStructTypeInfo(typeInfo)
              }
              // The column is tagged with the scan's table name so later operators can resolve it
              // like a real column.
              aggrVirtualCols(i) = new ExprNodeColumnDesc(typeInfo,
                STARGATE_VIRTUAL_COL + i, tableName, false, false)
              resArray(i) = aggrFuncExpr
            }

            val aggrExprs:List[AggregationFunctionExpression] = resArray.toList
            if (aggrExprs == null || aggrExprs.size != groupbyInfoPassDown.aggrEvalNames.length) {
              // disable Stargate Dimension
            } else {
              if (log.isDebugEnabled) {
                logDebug(s"Ready to check whether the dimensions is valid for " +
                  s"the table ${table.name}")
              }
              val dimensions = new Dimensions(keyExprs, aggrExprs)
              // checkDimensionsValid re-reads the enable flag along with the Dimensions' own
              // validity check.
              if (checkDimensionsValid(dimensions, hconf)) {
                if (log.isDebugEnabled) {
                  logDebug(s"Dimensions is valid. Set Stargate Dimensions for the" +
                    s" table ${table.name}")
                }
                // Each virtual column is mirrored as an SGColumn of the same name, its Stargate
                // type derived from the column desc's type.
                val aggrVirtualSGCols: Array[SGColumn] = new Array[SGColumn](aggrVirtualCols.length)
                for (i <- 0 until aggrVirtualCols.length) {
                  aggrVirtualSGCols(i) = new SGColumn(aggrVirtualCols(i).getColumn,
                    exprNodeDescToStargateType(aggrVirtualCols(i)))
                }
                dimensions.setAggrVirtualSGCols(aggrVirtualSGCols)
                tsOp.setDimensions(dimensions)
                // The virtual columns are stored on the scan only when it has children; the
                // Dimensions object is set either way.
                if (currentOp.childOperators != null && currentOp.childOperators.size > 0) {
                  tsOp.aggrVirtualCols = aggrVirtualCols
                }
              } else if (log.isDebugEnabled) {
                logDebug("Dimensions is invalid. Please check table %s schema.".format(table.name))
              }
            }
          } else if (log.isDebugEnabled) {
            logDebug(s"Disable dimensions for this table ${tsOp.tableDesc.getTableName}" +
              s" because: metGroupby[${metGroupby}]" +
              s" !metNotSupported[${!metNotSupported}] ")
          }
        case _ =>
          // Any operator not matched above sets metNotSupported, so the scan below gets no
          // dimensions unless another pre-shuffle group-by resets the flag.
          if (currentOp.parentOperators != null && currentOp.parentOperators.size > 0) {
            currentOp.parentOperators.foreach(x => optimizationForStargateDimension(x,
              groupbyInfoPassDown, metGroupby, metNotSupported = true, hconf))
          }
      }
    }
  }
  private def checkDimensionsValid(dimensions: Dimensions, hconf: HiveConf): Boolean = {
    dimensions.isDimensionsValid &&
      InceptorConfVars.getBoolVar(hconf, InceptorConfVars.STARGATE_DIMENSIONS_ENABLED)
  }

  /**
   * Thin wrapper so constants and virtual columns share one type mapping.
   */
  private def exprNodeDescToStargateType(desc: ExprNodeDesc): SGColumnType[_] = {
    StargateUtils.getTypeFromExprNodeDesc(desc)
  }

  /**
   * Walks downward from a table scan, pushing the virtual columns into the chain that consumes
   * them. Depth counts operators from the start: a scan acts only at depth 0, a filter up to 1, a
   * select up to 2, a group-by up to 3. The group-by ends the walk, and so does any other operator
   * type.
   */
  def setVirtualColsIntoOperator(currentOp: Operator[_],
                                         aggrVirtualCols: Array[ExprNodeColumnDesc], opDepth: Int = 0) {
    var newDepth = opDepth
    currentOp match {
      case gbOp: GroupByPreShuffleOperator =>
        newDepth += 1
        if (opDepth <= 3) {
          gbOp.setAggrVirtualCols(aggrVirtualCols)
        }
      case selOp: SelectOperator =>
        newDepth += 1
        // A select forwards to every child, not only a single one, as long as it sits within depth
        // 2.
        if (opDepth <= 2) {
          selOp.setAggrVirtualCols(aggrVirtualCols)
          if (selOp.childOperators != null && selOp.childOperators.size > 0) {
            selOp.childOperators.foreach(x => setVirtualColsIntoOperator(x,
              aggrVirtualCols, newDepth))
          }
        }
      case filterOp: FilterOperator =>
        newDepth += 1
        if (opDepth <= 1) {
          filterOp.setAggrVirtualCols(aggrVirtualCols)
          // Filters reached here are also flagged to skip filtering, since filters must already be
          // fully pushed down before dimensions are set.
          filterOp.setIsDimensionsEnabledAndSkipFilter(true)
          if (filterOp.childOperators != null && filterOp.childOperators.size > 0) {
            filterOp.childOperators.foreach(x => setVirtualColsIntoOperator(x,
              aggrVirtualCols, newDepth))
          }
        }
      case tsOp: TableScanOperator =>
        newDepth += 1
        if (opDepth <= 0) {
          if (tsOp.childOperators != null && tsOp.childOperators.size > 0) {
            tsOp.childOperators.foreach(x => setVirtualColsIntoOperator(x, aggrVirtualCols,
              newDepth))
          }
        }
      case _ =>
    }
  }
  /**
   * Follows the same chain but only through operators with exactly one child. A filter must sit at
   * exactly depth 1 and a scan at depth 0. For scan, filter, select, group-by at depths 0 to 3 the
   * group-by is returned; any break in the chain yields null.
   */
  def findMatchedGBOp(currentOp: Operator[_], opDepth: Int = 0): Operator[_] = {
    var newDepth = opDepth
    currentOp match {
      case gbOp: GroupByPreShuffleOperator =>
        newDepth += 1
        if (opDepth <= 3) {
          return gbOp
        }
      case selOp: SelectOperator =>
        newDepth += 1
        if (opDepth <= 2) {
          if (selOp.childOperators != null && selOp.childOperators.size == 1) {
            return findMatchedGBOp(selOp.childOperators(0), newDepth)
          }
        }
      case filterOp: FilterOperator =>
        newDepth += 1
        if (opDepth == 1) {
          if (filterOp.childOperators != null && filterOp.childOperators.size == 1) {
            return findMatchedGBOp(filterOp.childOperators(0), newDepth)
          }
        }
      case tableScanOp: TableScanOperator =>
        newDepth += 1
        if (opDepth == 0) {
          if (tableScanOp.childOperators != null && tableScanOp.childOperators.size == 1) {
            return findMatchedGBOp(tableScanOp.childOperators(0), newDepth)
          }
        }
      case _ =>
    }
    null
  }

  /**
   * Uses the same single-child walk as findMatchedGBOp, with filters allowed at depth 0 or 1.
   * Calls initializeMasterOnAll on the group-by it reaches and returns true, or returns false if
   * no group-by is reached within the limits.
   */
  def reintializeOperator(currentOp: Operator[_], opDepth: Int = 0): Boolean = {
    var newDepth = opDepth
    currentOp match {
      case gbOp: GroupByPreShuffleOperator =>
        newDepth += 1
        if (opDepth <= 3) {
          gbOp.initializeMasterOnAll()
          return true
        }
      case selOp: SelectOperator =>
        newDepth += 1
        if (opDepth <= 2) {
          if (selOp.childOperators != null && selOp.childOperators.size == 1) {
            return reintializeOperator(selOp.childOperators(0), newDepth)
          }
        }
      case filterOp: FilterOperator =>
        newDepth += 1
        if (opDepth <= 1) {
          if (filterOp.childOperators != null && filterOp.childOperators.size == 1) {
            return reintializeOperator(filterOp.childOperators(0), newDepth)
          }
        }
      case tableScanOp: TableScanOperator =>
        newDepth += 1
        if (opDepth <= 0) {
          if (tableScanOp.childOperators != null && tableScanOp.childOperators.size == 1) {
            return reintializeOperator(tableScanOp.childOperators(0), newDepth)
          }
        }
      case _ =>
    }
    false
  }
  /**
   * Collects column descs depth-first through field, generic function and null descs. Other desc
   * kinds such as constants contribute nothing. A column used twice, as in keys a and upper(a), is
   * added twice.
   */
  private def getKeyColumnFromNodeDesc(desc: ExprNodeDesc,
                                       columns: ArrayBuffer[ExprNodeColumnDesc]) {
    def getChildren(expr: ExprNodeDesc,
                    columns: ArrayBuffer[ExprNodeColumnDesc]) {
      if (expr.getChildren != null) {
        expr.getChildren.foreach(x => getKeyColumnFromNodeDesc(x, columns))
      }
    }
    desc match {
      case colDesc: ExprNodeColumnDesc =>
        columns.add(colDesc)
      case fieldDesc: ExprNodeFieldDesc => getChildren(fieldDesc, columns)
      case funcDesc: ExprNodeGenericFuncDesc =>
        getChildren(funcDesc, columns)
      case nullDesc: ExprNodeNullDesc => getChildren(nullDesc, columns)
      case _ =>
    }
  }
  /**
   * Uses exactly the same traversal as the key extraction.
   */
  private def getAggrColumnFromNodeDesc(desc: ExprNodeDesc,
                                        columns: ArrayBuffer[ExprNodeColumnDesc]) {
    getKeyColumnFromNodeDesc(desc, columns)
  }

  private def getAvgStructTypeInfo(inputTypeInfo: TypeInfo): TypeInfo = {
    // Double-brace initialisers fill the Java lists in order; names and types must stay
    // index-aligned for getStructTypeInfo.
    val structNames = new util.ArrayList[java.lang.String]() {
      this.add("sum"); this.add("count"); this.add("input") }
    val structTypeInfos = new util.ArrayList[TypeInfo]() {
      this.add(TypeInfoFactory.doubleTypeInfo); this.add(TypeInfoFactory.longTypeInfo);
      this.add(inputTypeInfo) }
    TypeInfoFactory.getStructTypeInfo(structNames, structTypeInfos)
  }

  /**
   * Follows the first child of nested function descs until it reaches a column or constant and
   * returns that type. For plus(a, 1) this is a's type. A null desc, a function without children
   * or any other desc kind gives null.
   */
  private def getAggrVirtualColTypeFromNodeDesc(desc: ExprNodeDesc): TypeInfo = {
    var cur = desc
    while (true) {
      cur match {
        case colDesc: ExprNodeColumnDesc =>
          return colDesc.getTypeInfo
        case constantDesc: ExprNodeConstantDesc =>
          return constantDesc.getTypeInfo
        case funcDesc: ExprNodeGenericFuncDesc =>
          val exprChildren = funcDesc.getChildren
          if (exprChildren == null || exprChildren.size <= 0) {
            return null
          }
          cur = exprChildren.get(0)
        case _ => return null
      }
    }
    null
  }

  /**
   * Translates desc into a Stargate expression tree under parentExpr and returns whether every
   * node passed checkValid. Column names are looked up upper-cased in the table's column map. Any
   * desc kind other than column, generic function or constant yields false.
   */
  private def getAggrExprFromNodeDesc(desc: ExprNodeDesc, parentExpr: Expression,
                                      table: SGTable): Boolean = {
    if (desc == null) {
      return true
    }
    desc match {
      case desc: ExprNodeColumnDesc =>
        val curExpr = new ColumnExpression(table.columnsMap.get(desc.getColumn.toUpperCase))
        parentExpr.addChild(curExpr)
        curExpr.checkValid()
      case desc: ExprNodeGenericFuncDesc =>
        val curExpr = FunctionType.getFuncExprByName(desc.getFuncText)
        if (curExpr == null) return false
        val exprChildren = desc.getChildren
        // Children are built into curExpr before curExpr is attached, so a failing child returns
        // false without adding this function to parentExpr.
        if (exprChildren != null && exprChildren.size > 0) {
          for (i <- 0 until exprChildren.size) {
            if(!getAggrExprFromNodeDesc(exprChildren.get(i), curExpr, table)) return false
          }
        }
        parentExpr.addChild(curExpr)
        curExpr.checkValid()
      case desc: ExprNodeConstantDesc =>
        val curExpr = new ConstantExpression(desc.getValue)
        // The constant carries its own Stargate type, derived from the desc, so checkValid and
        // type inference can use it.
        curExpr.setExprType(exprNodeDescToStargateType(desc))
        parentExpr.addChild(curExpr)
        curExpr.checkValid()
      case _ => false
    }
  }
}
