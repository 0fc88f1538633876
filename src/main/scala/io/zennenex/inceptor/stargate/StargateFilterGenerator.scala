/*
 * Translates the scan predicate into store filters. The top-level AND is flattened into conjuncts,
 * each conjunct is translated whole or not at all, and the results are combined into
 * sgc.filterContainer. The container also records whether every conjunct was pushed and whether
 * the pushed single-column comparisons can never all hold at once.
 */
package io.zennenex.inceptor.stargate

import io.zennenex.stargate.StargateContext
import io.zennenex.stargate.filter._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluator
import org.apache.hadoop.hive.ql.plan.{ExprNodeColumnDesc, ExprNodeConstantDesc, ExprNodeGenericFuncDesc}

/**
 * Turns a scan filter into the store filters of sgc.filterContainer. Of the top-level conjuncts,
 * each one built of column-constant comparisons, IS [NOT] NULL, AND, OR and NOT is pushed; the
 * rest stay with the engine.
 */
class StargateFilterGenerator(sgc: StargateContext, conf: Configuration) {
  /**
   * Normalizes operator spellings: == becomes = and != becomes <>.
   */
  private val Comparisons = Map("=" -> "=", "==" -> "=", "<>" -> "<>", "!=" -> "<>", "<" -> "<", "<=" -> "<=",
    ">" -> ">", ">=" -> ">=")
  /**
   * Mirrors an operator for constant-first comparisons, so 5 < x is stored as x > 5.
   */
  private val Flipped = Map("=" -> "=", "<>" -> "<>", "<" -> ">", "<=" -> ">=", ">" -> "<", ">=" -> "<=")

  def generateFilters(ev: ExprNodeEvaluator[_]): FilterContainer = {
    val fc = sgc.filterContainer
    val conjuncts = flattenAnd(ev)
    val pushed = conjuncts.flatMap(translate)
    // True only when no conjunct is left for the engine to evaluate.
    fc.allFilterPushdown = pushed.size == conjuncts.size
    // A single pushed conjunct is used directly, several are ANDed together, and none leaves the
    // filter null.
    fc.filter = if (pushed.isEmpty) null else if (pushed.size == 1) pushed.head else new AndFilter(pushed)
    // Only top-level column filters are grouped by upper-cased column and checked; comparisons
    // nested under OR or NOT take no part.
    fc.filterConflictTotally = pushed.collect { case c: ColumnFilter => c }.groupBy(_.column).values.exists(conflict)
    fc
  }

  private def funcText(ev: ExprNodeEvaluator[_]): String = ev.getExpr match {
    // Function names are compared in lower case, so AND and And both flatten.
    case f: ExprNodeGenericFuncDesc if f.getFuncText != null => f.getFuncText.toLowerCase
    case _ => null
  }

  private def flattenAnd(ev: ExprNodeEvaluator[_]): Seq[ExprNodeEvaluator[_]] =
    // Nested ANDs flatten fully: (a AND b) AND c yields three conjuncts.
    if (funcText(ev) == "and") ev.getChildren.toSeq.flatMap(flattenAnd) else Seq(ev)

  private def translate(ev: ExprNodeEvaluator[_]): Option[StargateFilter] = {
    val children = ev.getChildren
    funcText(ev) match {
      case "and" | "or" =>
        val filters = children.toSeq.map(translate)
        // A single untranslatable operand drops the whole AND or OR, so a conjunct is pushed only
        // when it translates completely.
        if (filters.exists(_.isEmpty)) None
        else if (funcText(ev) == "and") Some(new AndFilter(filters.flatten))
        else Some(new OrFilter(filters.flatten))
      case "not" => translate(children(0)).map(new NotFilter(_))
      case op @ ("isnull" | "isnotnull") => column(children(0)).map(new ColumnFilter(_, op, null))
      // Column-first comparisons keep the operator and constant-first ones flip it; a comparison
      // of two columns or two constants is not pushed.
      case op if Comparisons.contains(op) && children.length == 2 =>
        (column(children(0)), constant(children(1)), constant(children(0)), column(children(1))) match {
          case (Some(c), Some(v), _, _) => Some(new ColumnFilter(c, Comparisons(op), v))
          case (_, _, Some(v), Some(c)) => Some(new ColumnFilter(c, Flipped(Comparisons(op)), v))
          case _ => None
        }
      case _ => None
    }
  }

  private def column(ev: ExprNodeEvaluator[_]): Option[String] = ev.getExpr match {
    // Only columns the store table knows, matched in upper case, count as columns.
    case c: ExprNodeColumnDesc if sgc.table.columnsMap.containsKey(c.getColumn.toUpperCase) =>
      Some(c.getColumn.toUpperCase)
    case _ => None
  }

  private def constant(ev: ExprNodeEvaluator[_]): Option[Any] = ev.getExpr match {
    // A NULL constant is not pushed, so x = NULL stays with the engine.
    case c: ExprNodeConstantDesc if c.getValue != null => Some(c.getValue)
    case _ => None
  }

  /** Whether no value satisfies all these comparisons of one column together. */
  private def conflict(filters: Seq[ColumnFilter]): Boolean = {
    // IS NULL conflicts with any other filter on the same column that is not also IS NULL, IS NOT
    // NULL included.
    if (filters.exists(_.op == "isnull")) return filters.exists(_.op != "isnull")
    var lo: ColumnFilter = null
    var hi: ColumnFilter = null
    // f replaces the old bound when it is stricter in the sign's direction, or equal but
    // exclusive: x > 5 replaces x >= 5 as the lower bound.
    def tighter(f: ColumnFilter, old: ColumnFilter, sign: Int): Boolean = old == null || {
      val c = StargateFilter.compare(f.value, old.value) * sign
      c > 0 || (c == 0 && !f.op.contains("="))
    }
    filters.foreach { f =>
      // = sets both bounds. With x = 3 and x > 5, lo becomes > 5 while hi stays = 3; since 5 > 3,
      // the filters conflict.
      if (Set("=", ">", ">=").contains(f.op) && tighter(f, lo, 1)) lo = f
      if (Set("=", "<", "<=").contains(f.op) && tighter(f, hi, -1)) hi = f
    }
    // With only one side bounded, some value always fits.
    if (lo == null || hi == null) return false
    val c = StargateFilter.compare(lo.value, hi.value)
    // Equal bounds conflict if either bound is exclusive or a <> excludes that very value: x >= 2,
    // x <= 2 and x <> 2 together conflict.
    c > 0 || (c == 0 && (!lo.op.contains("=") || !hi.op.contains("=") ||
      filters.exists(f => f.op == "<>" && StargateFilter.compare(f.value, lo.value) == 0)))
  }
}
