package io.zennenex.stargate

import java.util.{Arrays, Properties}

import io.zennenex.examples.StargateScanExample
import io.zennenex.idbc.StargateSerDe
import io.zennenex.inceptor.stargate.{StargateBuilder, StargateUtils}
import io.zennenex.stargate.index.Index
import io.zennenex.stargate.schema._
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.api.FieldSchema
import org.apache.hadoop.hive.ql.exec
import org.apache.hadoop.hive.ql.metadata.Table
import org.apache.hadoop.hive.ql.plan._
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.typeinfo.{TypeInfoFactory, TypeInfoUtils}
import org.apache.spark.rdd.StargateJdbcRDD
import org.junit.Assert._
import org.junit.Test

class StargateRulesTest {
  /**
   * The default operator is made anew on each call, so settings put on one test's operator reach
   * only that test's context. A null filter builds a context with no filter.
   */
  private def build(columns: String, types: String, filter: ExprNodeDesc = null, partCol: String = null,
                    hiveOp: exec.TableScanOperator = new exec.TableScanOperator(new TableScanDesc("t"))) = {
    val table = new Table("default", "t")
    // The partition column is named only on the Table. With partCol "A", the test below expects
    // column a to carry the partition flag, so the expected match ignores case.
    if (partCol != null) table.setPartCols(Arrays.asList(new FieldSchema(partCol, "string", null)))
    val props = new Properties()
    props.setProperty("name", "t")
    props.setProperty("columns", columns)
    props.setProperty("columns.types", types)
    props.setProperty("serialization.lib", classOf[StargateSerDe].getName)
    StargateBuilder.build(filter, table, new TableDesc(props), new HiveConf(), hiveOp)
  }

  private def filters(text: String) = build("a,b,c", "int:string:double", StargateScanExample.parseFilter(text)).filterContainer

  /**
   * Every node is typed boolean, abs included.
   */
  private def func(text: String, children: ExprNodeDesc*) =
    new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, text, Arrays.asList(children: _*))

  private def col(name: String) = new ExprNodeColumnDesc(TypeInfoFactory.intTypeInfo, name, null, false, false)

  private def const(v: Any) = new ExprNodeConstantDesc(TypeInfoFactory.intTypeInfo, v)

  @Test def uriParsing(): Unit = {
    val uri = new StargateURI("star://esdrive//t1/x")
    // The router is the authority, the table id t1 follows the empty segment after it, and x is
    // the one argument.
    assertEquals(("esdrive", "t1", 1, "x"), (uri.router, uri.tableId, uri.argsLength, uri.args(0)))
    assertFalse(StargateURI.isValidStargateURI("hdfs://nn/t1"))
    assertNull(StargateURI.NonStargateURI.tableId)
    try {
      new StargateURI("star://esdrive")
      fail()
    } catch {
      case e: Exception => assertTrue(e.getMessage.startsWith("Invalid stargate uri"))
    }
  }

  @Test def typeMappingBothWays(): Unit = {
    // VARCHAR folds into plain SGString, while VARCHAR2 keeps its own type. SGChar has no Hive
    // type to map back to, so it gives null.
    assertEquals(SGString, StargateUtils.getTypeFromPrimitiveCategory(PrimitiveCategory.VARCHAR))
    assertEquals(SGVarchar2, StargateUtils.getTypeFromPrimitiveCategory(PrimitiveCategory.VARCHAR2))
    assertEquals(TypeInfoFactory.timeTypeInfo, StargateUtils.sgTypeToTypeInfo(SGTime))
    assertNull(StargateUtils.sgTypeToTypeInfo(SGChar))
    val struct = TypeInfoUtils.getTypeInfosFromTypeString("struct<x:int,y:struct<z:bigint>>").get(0)
    val sg = StargateUtils.getTypeFromExprNodeDesc(new ExprNodeColumnDesc(struct, "s", null, false, false))
    assertEquals(struct, StargateUtils.sgTypeToTypeInfo(sg))
    assertEquals(SGByte, StargateUtils.getTypeFromExprNodeDesc(
      new ExprNodeColumnDesc(TypeInfoFactory.getListTypeInfo(TypeInfoFactory.intTypeInfo), "l", null, false, false)))
    try {
      StargateUtils.getTypeFromPrimitiveCategory(PrimitiveCategory.VOID)
      fail()
    } catch {
      // VOID has no case in the mapping, so it fails with Scala's MatchError rather than a
      // stargate error.
      case _: MatchError =>
    }
  }

  @Test def builderFlattensColumnsAndTakesNeededColumnsDbLinkAndIndexes(): Unit = {
    val sgc = build("a,s,l", "int:struct<x:int,y:string>:array<int>", partCol = "A")
    // Three declared columns become four: the struct's fields become s.x and s.y, and the array
    // becomes one SGString column with an empty name. Only a carries the partition flag, and with
    // no needed columns on the operator, all four IDs are needed.
    assertEquals(Seq("a:SGInt:true", "s.x:SGInt:false", "s.y:SGString:false", ":SGString:false"),
      sgc.table.columns.toSeq.map(c => c.toString + ":" + c.isPartCol))
    assertEquals(Seq(0, 1, 2, 3), sgc.neededColumnIDs.toSeq)
    assertEquals("s.x", sgc.table.columnsMap.get("S.X").name)

    val hiveOp = new exec.TableScanOperator(new TableScanDesc("t"))
    hiveOp.setNeededColumnIDs(Arrays.asList[Integer](1))
    hiveOp.setNeededColumns(Arrays.asList("s"))
    hiveOp.getConf.setDbLink(new DbLinkDesc("jdbc:h2:mem:x", "u", "p"))
    hiveOp.getConf.setIndexColumn("a,a,s")
    val linked = build("a,s", "int:struct<x:int>", hiveOp = hiveOp)
    // Needed IDs and names set on the operator pass through unchanged: ID 1 and s, not the
    // flattened s.x.
    assertEquals((Seq(1), Seq("s")), (linked.neededColumnIDs.toSeq, linked.neededColumns.toSeq))
    assertEquals("jdbc:h2:mem:x", linked.arguments.get(StargateJdbcRDD.JdbcURLKey))
    // The repeated a in "a,a,s" counts once.
    assertEquals(Set("a", "s"), linked.indexList.indexes.map(_.name))
  }

  @Test def filterGeneratorPushesWhatTheStoreCanApply(): Unit = {
    val pushed = build("a,b", "int:int", func("and", func("<", const(1), col("a")),
      func("or", func("=", col("b"), const(2)), func("isnull", col("b"))))).filterContainer
    // The constant-first 1 < a is turned round to A > 1, and names are upper-cased. Every part is
    // pushed, so the all-pushed flag is true.
    assertEquals(("(A > 1 AND (B = 2 OR isnull(B)))", true), (pushed.filter.toString, pushed.getAllFilterPushdown))
    val partly = build("a,b", "int:int", func("and", func(">", func("abs", col("a")), const(1)),
      func("or", func("=", col("b"), const(2)), func("=", col("z"), const(1))), func("not", func("=", col("a"), const(3))))).filterContainer
    // abs(a) > 1 and the OR naming the unknown column z are left out. Only NOT A = 3 is pushed, so
    // the all-pushed flag is false.
    assertEquals(("NOT A = 3", false), (partly.filter.toString, partly.getAllFilterPushdown))
    // NOT of an unknown comparison stays unknown: a null a is not accepted.
    assertFalse(partly.accept(_ => null))
    assertTrue(partly.accept(_ => 4))
  }

  @Test def filterGeneratorFindsContradictions(): Unit = {
    // No a is both above 5 and below 3. Closed bounds meeting at 1 still admit a = 1, so they do
    // not conflict.
    assertTrue(filters("a > 5 and a < 3").getFilterConflictTotally)
    assertFalse(filters("a >= 1 and a <= 1").getFilterConflictTotally)
  }
}
