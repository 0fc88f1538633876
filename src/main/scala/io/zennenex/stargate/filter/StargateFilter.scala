package io.zennenex.stargate.filter

/**
 * A predicate pushed into a store, evaluated with SQL's three values: eval gives TRUE, FALSE or
 * null (unknown). Columns are named by their upper-cased names.
 */
abstract class StargateFilter extends Serializable {
  def eval(get: String => Any): java.lang.Boolean
}

/** column op value, with op one of = <> < <= > >= isnull isnotnull. */
class ColumnFilter(val column: String, val op: String, val value: Any) extends StargateFilter {
  override def eval(get: String => Any): java.lang.Boolean = {
    val v = get(column)
    op match {
      case "isnull" => v == null
      case "isnotnull" => v != null
      case _ if v == null || value == null => null
      case _ =>
        val c = StargateFilter.compare(v, value)
        op match {
          case "=" => c == 0
          case "<>" => c != 0
          case "<" => c < 0
          case "<=" => c <= 0
          case ">" => c > 0
          case ">=" => c >= 0
        }
    }
  }

  override def toString: String = if (value == null) "%s(%s)".format(op, column) else "%s %s %s".format(column, op, value)
}

class AndFilter(val children: Seq[StargateFilter]) extends StargateFilter {
  override def eval(get: String => Any): java.lang.Boolean = {
    val r = children.map(_.eval(get))
    if (r.exists(b => b != null && !b)) false else if (r.contains(null)) null else true
  }

  override def toString: String = children.mkString("(", " AND ", ")")
}

class OrFilter(val children: Seq[StargateFilter]) extends StargateFilter {
  override def eval(get: String => Any): java.lang.Boolean = {
    val r = children.map(_.eval(get))
    if (r.exists(b => b != null && b)) true else if (r.contains(null)) null else false
  }

  override def toString: String = children.mkString("(", " OR ", ")")
}

class NotFilter(val child: StargateFilter) extends StargateFilter {
  override def eval(get: String => Any): java.lang.Boolean = {
    val b = child.eval(get)
    if (b == null) null else !b
  }

  override def toString: String = "NOT " + child
}

object StargateFilter {
  /** Numbers by value, anything else by its string form. */
  def compare(a: Any, b: Any): Int = (a, b) match {
    case (x: Number, y: Number) => new java.math.BigDecimal(x.toString).compareTo(new java.math.BigDecimal(y.toString))
    case _ => a.toString.compareTo(b.toString)
  }
}
