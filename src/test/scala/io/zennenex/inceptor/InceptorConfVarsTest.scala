/*
 * Checks the typed getters on a Configuration built with false, which loads no default resources.
 * Unset keys give each variable's default, "FALSE" reads as false, and asking for an int from a
 * boolean variable throws IllegalArgumentException. initializeWithDefaults fills only keys that
 * are absent, so an explicit "false" stays.
 */
package io.zennenex.inceptor

import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

class InceptorConfVarsTest {
  import InceptorConfVars._

  @Test
  def typedGettersUseDefaultsAndRefuseOtherTypes(): Unit = {
    val conf = new Configuration(false)
    assertEquals(5000000, getIntVar(conf, NGMR_LOCAL_JOB_MAX_RECORDS))
    assertEquals(100000L, getLongVar(conf, BROADCAST_JOIN_SMALLTABLE_SIZE))
    assertEquals("/tmp/rule.conf", getVar(conf, NGMR_SQL_REWRITER_RULE_PATH))
    conf.set(USE_NGMR.varname, "FALSE")
    assertFalse(getBoolVar(conf, USE_NGMR))
    try {
      getIntVar(conf, USE_NGMR)
      fail()
    } catch {
      case e: IllegalArgumentException =>
    }
  }

  @Test
  def defaultsFillOnlyAbsentKeys(): Unit = {
    val conf = new Configuration(false)
    conf.set(NGMR_JOIN_OFFHEAP.varname, "false")
    initializeWithDefaults(conf)
    assertEquals("false", conf.get(NGMR_JOIN_OFFHEAP.varname))
    assertEquals(NGMR_GROUPBY_OFFHEAP.defaultVal, conf.get(NGMR_GROUPBY_OFFHEAP.varname))
    assertEquals(NGMR_TRIE_KEYCHUNK_MB.defaultIntVal, conf.getInt(NGMR_TRIE_KEYCHUNK_MB.varname, -2))
  }
}
