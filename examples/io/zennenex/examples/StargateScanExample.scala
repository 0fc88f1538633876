/*
 * Builds a scan of a store table the way the engine does and asks the store to serve it. `main`
 * splits the arguments into options and positional values. `scanFor` then makes the table, its
 * descriptor, the partitions, optional sample rows, the filter expression, the Stargate context
 * and the scan operator. `addOperators` hangs either a sort chain or a group-by chain under the
 * scan. When grouping, the dimension analyzer runs on the group-by before a dispatcher is built
 * from the scan's context; rows are read only if the dispatcher reports a fit. `parseFilter`,
 * `column`, `constant` and `func` turn filter text into expression trees typed by `Types`.
 */
package io.zennenex.examples

import java.util.{Arrays, LinkedHashMap, Properties}

import io.zennenex.esdrive.ElasticSearchStorageHandler
import io.zennenex.idbc.StargateSerDe
import io.zennenex.inceptor.InceptorEnv
import io.zennenex.inceptor.execution._
import io.zennenex.inceptor.stargate.StargateBuilder
import io.zennenex.stargate.DSDispatcher
import io.zennenex.stargate.dimension.StargateDimensionAnalyzer
import io.zennenex.store.{FileTableStore, HyperdriveStorageHandler}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.api.FieldSchema
import org.apache.hadoop.hive.ql.exec
import org.apache.hadoop.hive.ql.exec.{GroupByPostShuffleOperator, GroupByPreShuffleOperator}
import org.apache.hadoop.hive.ql.metadata.{Partition, Table}
import org.apache.hadoop.hive.ql.plan._
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory

/**
 * The engine's part of a scan of a store table (columns a int, b string, c double):
 *   StargateScanExample [--load] [--conf k=v]... <esdrive|hyperdrive|router> <table>
 *                       [--order "b desc, a" [--order-string "+-"]] [--groupby b --aggs "count(*), sum(a)"]
 *                       [unpartitioned|hash|range] [filter, e.g. "a > 1 and b = 'x'"]
 * --load first puts sample rows into the store. A hash-partitioned table has the string partition
 * column p and the partitions <table>_p1 (p=1) and <table>_pd (the default partition); a range-
 * partitioned one has <table>_r1 and <table>_r2; their locations are star://<router>/<partition>.
 */
object StargateScanExample {
  /**
   * These are the column types shared by the filter parser and the order keys. `column` falls back
   * to string for other names, while an order key outside this map throws
   * `NoSuchElementException`.
   */
  val Types = Map("a" -> TypeInfoFactory.intTypeInfo, "b" -> TypeInfoFactory.stringTypeInfo,
    "c" -> TypeInfoFactory.doubleTypeInfo)

  def main(args: Array[String]): Unit = {
    // These options consume the next argument as their value.
    val withValue = Set("--conf", "--order", "--order-string", "--groupby", "--aggs")
    // `sliding(2)` pairs each argument with the one after it, so `--order "b desc"` yields
    // ("--order", "b desc").
    val opts = args.sliding(2).collect { case Array(k, v) if withValue(k) => (k, v) }.toList
    // Gives the first occurrence of an option, or null; later repeats are ignored.
    def opt(k: String) = opts.find(_._1 == k).map(_._2).orNull
    // Every `--conf` is kept. `split("=", 2)` keeps later '=' in the value: "k=a=b" sets k to
    // "a=b". A setting without '=' makes `kv(1)` throw below.
    val settings = opts.filter(_._1 == "--conf").map(_._2.split("=", 2))
    // An argument is positional if it is not an option and is not the value of a value-taking
    // option. In ["--load", "hyperdrive", "t", "hash"] the positional values are hyperdrive, t and
    // hash, because `--load` takes no value.
    val rest = args.zipWithIndex.filter { case (a, i) => !a.startsWith("--") && (i == 0 || !withValue(args(i - 1))) }
      .map(_._1)
    val (router, tableName) = (rest(0), rest(1))
    val kind = if (rest.length > 2) rest(2) else "unpartitioned"
    val filterText = if (rest.length > 3) rest(3) else null

    InceptorEnv.init
    // `--conf` settings go into a copy of the engine's configuration, not into
    // `InceptorEnv.hiveconf` itself.
    val conf = new HiveConf(InceptorEnv.hiveconf)
    settings.foreach(kv => conf.set(kv(0), kv(1)))
    val tsOp = scanFor(conf, router, tableName, kind, filterText, args.contains("--load"))
    val (extract, groupBy) = addOperators(tsOp, opt("--order"), opt("--order-string"), opt("--groupby"), opt("--aggs"))
    if (groupBy != null) StargateDimensionAnalyzer.optimizationForStargateDimension(groupBy, hconf = conf)
    val dispatcher = DSDispatcher(tsOp, tsOp.stargateContext())
    println("fit: " + dispatcher.fit())
    if (dispatcher.fit()) {
      dispatcher.read().collect().foreach(row => println(show(row)))
    }
    // Read after the dispatcher has run, so it shows whether the sort keys were pushed into the
    // store.
    if (extract != null) println("sort pushed: " + extract.orderKeyPushedDown)
    if (groupBy != null) println("dimensions: " + tsOp.stargateContext().dimensions)
    InceptorEnv.stop()
  }

  /** Builds the table and scan objects as the engine does. */
  def scanFor(conf: HiveConf, router: String, tableName: String, kind: String, filterText: String,
              load: Boolean): TableScanOperator = {
    val table = new Table("default", tableName)
    // The router "hyperdrive" selects the hyperdrive handler; any other router is marked as the
    // search store.
    table.setProperty("storage_handler",
      if (router == "hyperdrive") classOf[HyperdriveStorageHandler].getName else classOf[ElasticSearchStorageHandler].getName)
    val props = new Properties()
    props.setProperty("name", tableName)
    // These column names and types, in the same order, are what `StargateSerDe.initialize` builds
    // its row type from.
    props.setProperty("columns", "a,b,c")
    props.setProperty("columns.types", "int:string:double")
    props.setProperty("serialization.lib", classOf[StargateSerDe].getName)
    val tableDesc = new TableDesc(props)

    // Each entry pairs a location suffix with a value for p. Hash uses "1" and the configured
    // default partition name; range has null values; unpartitioned has no partitions.
    val parts = kind match {
      case "hash" =>
        table.setPartCols(Arrays.asList(new FieldSchema("p", "string", null)))
        Seq("_p1" -> "1", "_pd" -> HiveConf.getVar(conf, HiveConf.ConfVars.DEFAULTPARTITIONNAME))
      case "range" =>
        table.setRangePartitioned(true)
        Seq("_r1" -> null, "_r2" -> null)
      case _ => Nil
    }
    val partitions = parts.map { case (suffix, value) =>
      // A null value gives a null partition spec, so range partitions carry no p value.
      val spec = if (value == null) null else new LinkedHashMap[String, String]()
      if (spec != null) spec.put("p", value)
      new Partition(table, spec, "star://%s/%s%s".format(router, tableName, suffix))
    }.toArray

    if (load) {
      val store = FileTableStore(conf, router)
      // The sample rows include a null c and a null a, so null handling can be seen in the output.
      val rows = Seq(Seq(1, "x", 1.5), Seq(2, "x", 2.5), Seq(3, "y", null), Seq(null, "x", 4.0))
      if (parts.isEmpty) store.insert(tableName, rows)
      else parts.zipWithIndex.foreach { case ((suffix, _), i) =>
        // Partition i gets a shifted by 10*i. The first keeps 1, 2, 3; the second gets 11, 12, 13;
        // a null a stays null.
        store.insert(tableName + suffix, rows.map(r => r.updated(0, if (r.head == null) null else r.head.asInstanceOf[Int] + 10 * i)))
      }
    }

    val filter = parseFilter(filterText)
    val hiveOp = new exec.TableScanOperator(new TableScanDesc(tableName))
    // The Stargate context is built from the same filter expression, possibly null, that the scan
    // operator then receives.
    val sgc = StargateBuilder.build(filter, table, tableDesc, conf, hiveOp)
    val tsOp = new TableScanOperator(table, tableDesc, conf, sgc, filter)
    // Partitions are set after construction; for an unpartitioned table this is an empty array.
    tsOp.parts = partitions

    println("filters: " + sgc.filterContainer)
    tsOp
  }

  /**
   * The operators above the scan, as the engine builds them: [filter] → select → reduce sink →
   * extract for ORDER BY keys ("b desc, a"), [filter] → select → group-by → reduce sink → group-by
   * for GROUP BY keys ("b") with aggregates ("count(*), sum(a)").
   */
  def addOperators(tsOp: TableScanOperator, order: String, orderString: String, groupBy: String,
                   aggs: String): (ExtractOperator, GroupByPostShuffleOperator) = {
    var top: Operator[_] = tsOp
    // `top` is the lowest operator so far. `push` makes the new operator its only child and moves
    // `top` down, so the calls build one straight chain.
    def push[T <: Operator[_]](op: T): T = { top.setChildOperators(Array(op)); top = op; op }
    if (tsOp.filterNodeDesc() != null) push(new FilterOperator(tsOp.filterNodeDesc()))
    val select = push(new SelectOperator)
    if (order != null) {
      // The sort path renames a, b, c to _col0, _col1, _col2, and key columns use the same names:
      // "b" gives _col1 via `"abc".indexOf`.
      Seq("a", "b", "c").zipWithIndex.foreach { case (c, i) => select.inputKey2OutputKey(c) = "_col" + i }
      val keys = order.split(",").map(_.trim.split("\\s+"))
      val keyDescs = Arrays.asList(keys.map(k => new ExprNodeColumnDesc(Types(k(0)), "_col" + "abc".indexOf(k(0)),
        null, false, false): ExprNodeDesc): _*)
      // An explicit order string wins. Otherwise each key gives '-' for desc and '+' otherwise, so
      // "b desc, a" gives "-+".
      val orderChars = if (orderString != null) orderString
      else keys.map(k => if (k.length > 1 && k(1).equalsIgnoreCase("desc")) '-' else '+').mkString
      push(new ReduceSinkOperator(new ReduceSinkDesc(keyDescs, orderChars)))
      (push(new ExtractOperator(keyDescs)), null)
    } else if (groupBy != null) {
      // The group-by path keeps the column names unchanged, since its keys and aggregate
      // parameters are built by `column` with the plain names.
      Seq("a", "b", "c").foreach(c => select.inputKey2OutputKey(c) = c)
      val keys = Arrays.asList(groupBy.split(",").map(k => column(k.trim): ExprNodeDesc): _*)
      // Matches name(args) where args is `*`, one word, or empty. "count(*), sum(a)" gives count
      // with no parameters and sum over column a. Text that does not fit the pattern is skipped,
      // and null aggregates give none.
      val aggregators = """(\w+)\((\*|\w*)\)""".r.findAllMatchIn(if (aggs == null) "" else aggs).map { m =>
        val params = if (m.group(2) == "*" || m.group(2).isEmpty) Arrays.asList[ExprNodeDesc]()
        else Arrays.asList[ExprNodeDesc](column(m.group(2)))
        new AggregationDesc(m.group(1), params, false)
      }.toSeq
      // The same descriptor is shared by the pre-shuffle and post-shuffle group-by operators, with
      // a reduce sink between them that has an empty order string.
      val desc = new GroupByDesc(keys, Arrays.asList(aggregators: _*))
      push(new GroupByPreShuffleOperator(desc))
      push(new ReduceSinkOperator(new ReduceSinkDesc(keys, "")))
      (null, push(new GroupByPostShuffleOperator(desc)))
    } else (null, null)
  }

  /** Conjunctions of "col op literal" and "col is [not] null", as the engine's compiler gives them. */
  def parseFilter(text: String): ExprNodeDesc = {
    if (text == null) return null
    val Compare = """(\w+)\s*(=|<>|!=|<=|>=|<|>)\s*(.+)""".r
    val IsNull = """(?i)(\w+)\s+is\s+(not\s+)?null""".r
    // Conjuncts are split on "and" in any letter case. A conjunct matching neither pattern throws
    // `MatchError`.
    val conjuncts = text.trim.split("(?i)\\s+and\\s+").map(_.trim).map {
      // The optional "not " group is null when absent, which selects `isnull`.
      case IsNull(col, not) => func(if (not == null) "isnull" else "isnotnull", column(col))
      // A right side naming one of a, b, c is compared as a column, e.g. "a > c"; anything else
      // becomes a constant.
      case Compare(col, op, operand) => func(op, column(col),
        if (Types.contains(operand.trim)) column(operand.trim) else constant(operand.trim))
    }
    // A single conjunct is returned on its own; several become children of one "and" function.
    if (conjuncts.length == 1) conjuncts(0) else func("and", conjuncts: _*)
  }

  private def column(name: String) =
    // The type is looked up by the lower-cased name, with string as the fallback, but the name is
    // kept as written.
    new ExprNodeColumnDesc(Types.getOrElse(name.toLowerCase, TypeInfoFactory.stringTypeInfo), name, null, false, false)

  private def constant(literal: String): ExprNodeDesc =
    // A quoted literal becomes a string, one containing '.' becomes a double, and the rest become
    // ints. "2.5" is a double; an unquoted word such as x throws `NumberFormatException`.
    if (literal.startsWith("'")) new ExprNodeConstantDesc(TypeInfoFactory.stringTypeInfo, literal.stripPrefix("'").stripSuffix("'"))
    else if (literal.contains(".")) new ExprNodeConstantDesc(TypeInfoFactory.doubleTypeInfo, literal.toDouble)
    else new ExprNodeConstantDesc(TypeInfoFactory.intTypeInfo, literal.toInt)

  private def func(text: String, children: ExprNodeDesc*) =
    // Every function node is typed boolean; `text` is the operator or function name.
    new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, text, Arrays.asList(children: _*))

  /**
   * Renders nested arrays recursively: Array(1, Array("x", null)) prints as "[1, [x, null]]".
   */
  def show(v: Any): String = v match {
    case a: Array[_] => a.map(show).mkString("[", ", ", "]")
    case _ => String.valueOf(v)
  }
}
