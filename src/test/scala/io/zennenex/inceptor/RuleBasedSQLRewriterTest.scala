/*
 * Checks that the rewriter, built from a temporary rule file named by ngmr.sql.rewriter.rule.path,
 * replaces a statement matching a SRC_ rule with the DST_ statement of the same group. Other
 * statements pass through unchanged. It also checks that construction fails for a rule file where
 * two groups share a source, for a source with no destination, and for a path with no file.
 */
package io.zennenex.inceptor

import java.io.{File, FileNotFoundException}

import org.junit.Assert._
import org.junit.Test

class RuleBasedSQLRewriterTest {

  /**
   * Built inside withConf, so any settings lookup the constructor makes through the context class
   * loader finds only this temporary hive-site.xml.
   */
  private def rewriter(rules: String): RuleBasedSQLRewriter = {
    val ruleFile = TestConf.write(File.createTempFile("rule", ".conf"), rules)
    TestConf.withConf(TestConf.dir("ngmr.sql.rewriter.rule.path" -> ruleFile.getPath)) {
      new RuleBasedSQLRewriter
    }
  }

  @Test
  def rewritesMatchingSqlAndKeepsTheRest(): Unit = {
    val r = rewriter("SRC_q1=SELECT a, b FROM t;\nDST_q1=select 42\n")
    // Upper or lower case and runs of spaces don't stop a match: "select a, b   from T;" hits the
    // rule written "SELECT a, b FROM t;".
    assertEquals("select 42", r.rewrite("select a, b   from T;"))
    assertEquals("select c from t", r.rewrite("select c from t"))
  }

  @Test
  def refusesBadRuleFiles(): Unit = {
    // Gives the exception message from construction, or null if construction succeeds; a null
    // makes the startsWith below throw, so the test still fails.
    def message(rules: String): String = try {
      rewriter(rules)
      null
    } catch {
      case e: Exception => e.getMessage
    }
    assertTrue(message("SRC_q1=select 1\nDST_q1=select 2\nSRC_q2=select 1\nDST_q2=select 3\n")
      .startsWith("Duplicate group id"))
    // A SRC_ line whose group has no DST_ line.
    assertTrue(message("SRC_q1=select 1\n").startsWith("Found invalid rules"))
    try {
      TestConf.withConf(TestConf.dir("ngmr.sql.rewriter.rule.path" -> "/nonexistent/rule.conf")) {
        new RuleBasedSQLRewriter
      }
      // fail() throws AssertionError, which the FileNotFoundException case doesn't catch, so a
      // constructor that doesn't throw fails the test.
      fail()
    } catch {
      case e: FileNotFoundException => assertTrue(e.getMessage.startsWith("Can't found sql rule file"))
    }
  }
}
