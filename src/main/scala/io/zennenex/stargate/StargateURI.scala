/*
 * Splits a URI that starts with the stargate schema header into its non-empty slash-separated
 * segments and rejects any URI with fewer than two. The first segment is the router, the second
 * the table id, and the rest are positional arguments. The companion also provides the header
 * check and a placeholder whose accessors return null or zero.
 */
package io.zennenex.stargate

object StargateURI {

  val Header = "%s:".format(org.apache.hadoop.fs.StargateFSProxy.StargateSchema)
  val SlashOffset = 2
  val NonStargateURI = new StargateURI("%s://router/nothing".format(org.apache.hadoop.fs.StargateFSProxy.StargateSchema)) {

    override def router = null

    override def tableId = null

    override def args(i: Int) = null

    override def argsLength = 0
  }

  def isValidStargateURI(u: String): Boolean = {
    if (u == null || !u.startsWith(Header)) false
    else true
  }
}

class StargateURI(u: String) {

  assert(u.startsWith(StargateURI.Header))

  private val content = normalize(u)

  private def normalize(u: String): Array[String] = {
    val s = u.substring(StargateURI.Header.length, u.length)
    // Splitting and dropping empty pieces turns "//r/t/x" into [r, t, x], giving router r, tableId
    // t, args(0) x and argsLength 1.
    val token = s.split('/').filter(!_.isEmpty)
    if (token.length < StargateURI.SlashOffset) throw new Exception("Invalid stargate uri %s".format(u))

    token
  }

  // Path segments after the header: router first, then the table id, then further arguments.
  def router: String = content(0)

  def tableId: String = content(1)

  def args(i: Int): String = content(i + StargateURI.SlashOffset)

  def argsLength: Int = content.length - StargateURI.SlashOffset
}
