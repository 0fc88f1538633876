/*
 * Runs whole scans through DSDispatcher on a local Spark context against the file-backed esdrive
 * and hyperdrive stores. It checks reader choice, pushed filters, needed columns, partitioned
 * tables, and order-by and aggregation pushdown. scan asks StargateScanExample.scanFor for a table
 * scan operator, with load = true filling the example table first, and wraps the operator with its
 * stargate context; rows reads it and renders each row with show. conf places both stores under
 * the directory the class hook clears, and one SparkContext kept in InceptorEnv serves every test.
 */
package io.zennenex.stargate

import io.zennenex.examples.StargateScanExample
import io.zennenex.examples.StargateScanExample.show
import io.zennenex.inceptor.InceptorEnv
import org.apache.commons.io.FileUtils
import io.zennenex.stargate.dimension.StargateDimensionAnalyzer
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.exec.GroupByPreShuffleOperator
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * JUnit needs these hooks static; as methods of the companion object they get static forwarders on
 * the test class.
 */
object StargateScanTest {
  @BeforeClass def start(): Unit = {
    FileUtils.deleteQuietly(new java.io.File("/tmp/stargate/test"))
    InceptorEnv.sparkContext = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("stargate")
      .set("spark.ui.enabled", "false"))
  }

  @AfterClass def stop(): Unit = InceptorEnv.stop()
}

class StargateScanTest {
  private def conf(settings: (String, String)*): HiveConf = {
    val c = new HiveConf()
    c.set("esdrive.store.dir", "/tmp/stargate/test/esdrive")
    c.set("hyperdrive.store.dir", "/tmp/stargate/test/hyperdrive")
    settings.foreach(kv => c.set(kv._1, kv._2))
    c
  }

  private def rows(d: DSDispatcher): Seq[String] = d.read().collect().map(show).toSeq

  private def scan(router: String, table: String, kind: String, filter: String, load: Boolean = false,
                   c: HiveConf = conf()): DSDispatcher = {
    val tsOp = StargateScanExample.scanFor(c, router, table, kind, filter, load)
    DSDispatcher(tsOp, tsOp.stargateContext())
  }

  @Test def unpartitionedScanPicksTheReaderByStorageHandlerAndAppliesPushedFilters(): Unit = {
    for (router <- Seq("esdrive", "hyperdrive")) {
      // Only the first scan of u1 per router loads it; the later scans in this loop read the rows
      // it left.
      assertEquals(4, rows(scan(router, "u1", "unpartitioned", null, load = true)).size)
      assertEquals(Seq("[2, x, 2.5]"), rows(scan(router, "u1", "unpartitioned", "a > 1 and b = 'x'")))
      assertEquals(Seq("[3, y, null]"), rows(scan(router, "u1", "unpartitioned", "c is null")))
      val conflicting = scan(router, "u1", "unpartitioned", "a = 1 and a = 2")
      // A contradictory filter still fits the dispatcher, yet the read gives no rows.
      assertTrue(conflicting.fit())
      assertEquals(Nil, rows(conflicting))
    }
    // Setting stargate.dispatcher to false makes the same scan not fit.
    assertFalse(scan("esdrive", "u1", "unpartitioned", null, c = conf("stargate.dispatcher" -> "false")).fit())
  }

  @Test def readerLeavesColumnsTheScanDoesNotNeedNull(): Unit = {
    val tsOp = StargateScanExample.scanFor(conf(), "hyperdrive", "u2", "unpartitioned", "a = 2", load = true)
    // This is set before DSDispatcher is made from the context. Only b is read back, yet the
    // filter on a still picks the row with a = 2.
    tsOp.stargateContext().neededColumns = Array("b")
    assertEquals(Seq("[null, x, null]"), rows(DSDispatcher(tsOp, tsOp.stargateContext())))
  }

  @Test def partitionedScansAddPartitionValuesOrWrapRangeRows(): Unit = {
    // A hash-partitioned esdrive table yields each row paired with a one-element list holding 1 or
    // null.
    assertEquals(Seq("[[2, x, 2.5], [1]]", "[[11, x, 1.5], [null]]", "[[12, x, 2.5], [null]]"),
      rows(scan("esdrive", "h1", "hash", "a > 1 and b = 'x'", load = true)))
    // A range-partitioned hyperdrive table yields each row wrapped in a one-element list, with
    // nothing added.
    assertEquals(Seq("[[1, x, 1.5]]", "[[2, x, 2.5]]", "[[11, x, 1.5]]", "[[12, x, 2.5]]"),
      rows(scan("hyperdrive", "r1", "range", "b = 'x' and a is not null", load = true)))
    try {
      scan("nowhere", "n1", "hash", null)
      fail()
    } catch {
      case e: StargateException => assertTrue(e.getMessage.contains("Unknown stargate router"))
    }
  }

  /**
   * hive.exec.mode defaults to cluster, so conf() alone is not local mode.
   */
  private def local = conf("hive.exec.mode" -> "local")

  @Test def orderByIsPushedIntoTheSearchStoreInLocalMode(): Unit = {
    def run(c: HiveConf, orderString: String, load: Boolean = false) = {
      val tsOp = StargateScanExample.scanFor(c, "esdrive", "o1", "unpartitioned", "b <> 'z'", load)
      val (extract, _) = StargateScanExample.addOperators(tsOp, "b desc, a", orderString, null, null)
      (rows(DSDispatcher(tsOp, tsOp.stargateContext())), extract.orderKeyPushedDown)
    }
    // Rows come back sorted by b descending, then by a with the null a first: the y row, then the
    // x rows with a null, 1 and 2.
    assertEquals((Seq("[3, y, null]", "[null, x, 4.0]", "[1, x, 1.5]", "[2, x, 2.5]"), true), run(local, null, load = true))
    assertEquals(false, run(local, "-")._2)
    assertEquals(false, run(conf(), null)._2)
    // The partitions of a partitioned table are unioned after their scans, so no order is claimed.
    val hash = StargateScanExample.scanFor(local, "esdrive", "o2", "hash", null, load = true)
    val (extract, _) = StargateScanExample.addOperators(hash, "a", null, null, null)
    // The rows are read only so that the flag is checked after the scan has run, as in run.
    rows(DSDispatcher(hash, hash.stargateContext()))
    assertFalse(extract.orderKeyPushedDown)
  }

  @Test def aggregationsArePushedIntoTheSearchStoreOrRefused(): Unit = {
    def run(filter: String, groupBy: String, aggs: String, load: Boolean = false) = {
      val tsOp = StargateScanExample.scanFor(local, "esdrive", "g1", "unpartitioned", filter, load)
      val (_, post) = StargateScanExample.addOperators(tsOp, null, null, groupBy, aggs)
      // The analyzer runs on the operator after the group-by before the scan is read. Pushdown is
      // then judged by the pre-shuffle group-by two parents up and by whether the context got
      // dimensions.
      StargateDimensionAnalyzer.optimizationForStargateDimension(post, hconf = local)
      val result = rows(DSDispatcher(tsOp, tsOp.stargateContext()))
      val pre = post.parentOperators(0).parentOperators(0).asInstanceOf[GroupByPreShuffleOperator]
      (result.sorted, pre.readsVirtualCols && tsOp.stargateContext().dimensions != null)
    }
    // Results are sorted before comparing, so group order does not matter. For x, count(*) is 3,
    // but avg's count is 2 and min and max are 1 and 2, so one x row has a null a.
    assertEquals((Seq("[null, x, null, 3, 3, [3.0, 2, null], 1, 2]", "[null, y, null, 1, 3, [3.0, 1, null], 3, 3]"), true),
      run(null, "b", "count(*), sum(a), avg(a), min(a), max(a)", load = true))
    assertEquals((Seq("[null, x, null, 1, 2.5]"), true), run("b = 'x' and a > 1", "b", "count(a), max(c)"))
    for ((filter, key, agg) <- Seq(("a > c", "b", "count(*)"), (null, "b", "stddev(a)"), (null, "z", "count(*)")))
      // A column-to-column filter, stddev, and grouping by the unknown column z are each refused.
      // The scan returns all four rows and the flag is false.
      assertEquals((4, false), run(filter, key, agg) match { case (r, d) => (r.size, d) })
  }
}
