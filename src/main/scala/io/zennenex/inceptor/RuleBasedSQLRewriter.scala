/*
 * Loads SQL rewrite rules from a file named in HiveConf when a RuleBasedSQLRewriter is built, and
 * replaces any query that matches a rule with that rule's stored text. RuleBuilder reads the file
 * line by line. A line starting with SRC_ or DST_ opens a part for the group id written before
 * '=', and the lines after it join that part until the next marker. rewrite normalizes the
 * incoming SQL the same way the sources were normalized and looks it up in a map from normalized
 * source to group id.
 */
package io.zennenex.inceptor

import java.io.{BufferedReader, File, FileNotFoundException, FileReader}

import org.apache.hadoop.hive.conf.HiveConf

import scala.collection.mutable

object RuleBasedSQLRewriter {
  def main(args: Array[String]) {
    val r = new RuleBasedSQLRewriter()
    println(r.rewrite(args(0)))
  }
}

/**
 * src holds the normalized source query and dst holds the replacement. A rule is valid only when
 * both have been set.
 */
case class Trans (var src: String = null, var dst: String = null) {
  def isValid = src != null && dst != null
}

class RuleBuilder(sqlTrans: mutable.HashMap[String, Trans], normalizeSQL: String => String) {
  val srcStartFlag = "SRC_"
  val dstStartFlag = "DST_"
  var firstIn = true
  var buffer = new StringBuffer()
  var groupId = ""
  val BuildSrc = 0
  val BuildDst = 1
  var currBuilderState = BuildSrc

  /**
   * Keeps the text before the first '=' and drops its first four characters, which are the marker.
   * For example, "SRC_q1=select 1" gives "q1".
   */
  private def splitGroupId(line: String): String = {
    assert(line.startsWith(srcStartFlag) || line.startsWith(dstStartFlag))
    val sb = new StringBuffer()
    var metEnd = false
    var i = 0
    while(i < line.length && !metEnd) {
      val c = line.charAt(i)
      if (c == '=') {
        metEnd = true
      }
      else {
        sb.append(c)
      }
      i += 1
    }
    if (metEnd) {
      val s = sb.toString
      s.substring(4, s.length)
    }
    else {
      throw new Exception("Can't find group id from %s" format(line))
    }
  }

  private def splitContent(line: String): String = {
    assert(line.startsWith(srcStartFlag) || line.startsWith(dstStartFlag))
    val i = line.indexOf("=")
    if (i < 0) {
      throw new Exception("Can't find content form %s" format(line))
    }
    line.substring(i + 1, line.length)
  }

  /**
   * Saves the buffered text into the Trans for the current group, keyed by the lowercased id. The
   * first call clears only firstIn, because no part is open yet.
   */
  private def finishPart(): Unit = {
    if (firstIn) {
      firstIn = false
    }
    else {
      val content = buffer.toString
      if (groupId.isEmpty) {
        throw new Exception("Can't found group id in content %s" format(content))
      }
      val gid = groupId.toLowerCase()
      val trans = sqlTrans.get(gid) match {
        case Some(t) => t
        case None =>
          val t = new Trans(null, null)
          sqlTrans += (gid -> t)
          t
      }
      // Only the source is normalized. The destination is kept exactly as written because rewrite
      // returns it unchanged.
      if (currBuilderState == BuildSrc) {
        trans.src = normalizeSQL(content)
      } else {
        trans.dst = content
      }
      buffer.setLength(0)
    }
  }

  def build(line: String): Unit = {
    // A null line means the input has ended, so the last open part is flushed.
    if (line == null) {
      finishPart()
      return
    }
    var content = line
    if (line.startsWith(srcStartFlag)) {
      finishPart()
      currBuilderState = BuildSrc
      groupId = splitGroupId(line)
      content = splitContent(line)
    }
    if (line.startsWith(dstStartFlag)) {
      finishPart()
      currBuilderState = BuildDst
      groupId = splitGroupId(line)
      content = splitContent(line)
    }
    // Continuation lines are appended with no separator between them, so spacing inside the rule
    // file is what keeps words apart.
    buffer.append(content)
  }
}

class RuleBasedSQLRewriter extends SQLRewriter {
  val LOG = org.apache.log4j.Logger.getLogger(this.getClass)

  val conf = new HiveConf()
  val sqlRuleFile = new File(InceptorConfVars.getVar(conf, InceptorConfVars.NGMR_SQL_REWRITER_RULE_PATH))
  val complexNormalize = InceptorConfVars.getBoolVar(conf, InceptorConfVars.NGMR_SQL_REWRITER_COMPLEX_NORMALIZE)
  val sqlTrans = new mutable.HashMap[String, Trans]
  val srcSqlToGroupId = new mutable.HashMap[String, String]

  /**
   * Collapses runs of whitespace into one space. With complex normalization it also turns commas,
   * parentheses and semicolons into spaces and lowercases the text, so "SELECT a,b;" becomes
   * "select a b ".
   */
  def normalizeSQL(sql: String): String = {
    var res = sql.trim.replaceAll("\\s+", " ").replace("\n", " ")
    if (complexNormalize) {
      res = res
        .replace(",", " ")
        .replace("(", " ")
        .replace(")", " ")
        .replace(";", " ")
        .toLowerCase()
    }
    res
  }

  def initRule(): Unit = {
    if (sqlRuleFile.exists()) {
      val ruleReader = new BufferedReader(new FileReader(sqlRuleFile))
      val builder = new RuleBuilder(sqlTrans, normalizeSQL)
      try {
        var line = ruleReader.readLine()
        while (line != null) {
          builder.build(line)
          line = ruleReader.readLine()
        }
      } finally ruleReader.close()
      // flush the last pending rule in the builder
      builder.build(null)
      // Invalid rules are collected here but reported only after the duplicate check, so two
      // groups with the same normalized source throw first.
      val invalidRules = sqlTrans.toArray.filter(!_._2.isValid)
      sqlTrans.foreach(kv => {
        val srcSql = kv._2.src
        val groupId = kv._1
        srcSqlToGroupId.get(srcSql) match {
          case Some(id) =>
            throw new Exception("Duplicate group id %s" format(groupId))
          case None =>
            srcSqlToGroupId += (srcSql -> groupId)
        }
      })
      if (invalidRules.length != 0) {
        val errMsg = invalidRules
          .map(kv => "Group Id %s, src query %s, dst query %s" format(kv._1, kv._2.src, kv._2.dst))
          .mkString("\n")
        throw new Exception("Found invalid rules:\n%s" format(errMsg))
      }
    }
    else {
      throw new FileNotFoundException("Can't found sql rule file %s." format(sqlRuleFile.getAbsoluteFile))
    }
  }

  // Runs in the constructor, so a missing or malformed rule file makes construction fail.
  initRule()

  /**
   * When nothing matches, the original SQL is returned rather than its normalized form.
   */
  override def rewrite(sql: String): String = {
    val nSql = normalizeSQL(sql)
    srcSqlToGroupId.get(nSql) match {
      case Some(gid) =>
        LOG.info("Match rule group %s" format(gid))
        sqlTrans(gid).dst
      case None      =>
        LOG.info("Nothing matched")
        sql
    }
  }
}
