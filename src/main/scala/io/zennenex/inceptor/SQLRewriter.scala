/*
 * Defines the rewrite contract. The sample implementation appends "limit 1".
 */
package io.zennenex.inceptor

abstract class SQLRewriter {
  def rewrite(sql:String) : String
}

class SampleSQLRewriter extends SQLRewriter {
  override def rewrite(sql: String): String = s"$sql limit 1"
}
