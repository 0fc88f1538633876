/*
 * Runs each graph SQL function on a local two-thread Spark context and checks its sorted output
 * lines, then tests the layers beneath the functions: the SerDe, GraphKey ordering and
 * partitioning, and KVGraphRDD grouping, cogrouping, persisting and combining. Edges are written
 * as space-separated "src,dst[,weight]" tokens. rows turns them into writable rows in two
 * partitions, operator builds and wires a function, and run chains the two and collects the
 * output. The context and HiveConf in the companion are shared by every test and are set up once
 * in start, before any function is looked up.
 */
package io.zennenex.graph

import java.util.Properties

import io.zennenex.graph.shuffle.{GraphKey, GraphKeyPartitioner}
import io.zennenex.graph.algorithms.GraphCommonUtils
import io.zennenex.inceptor.execution.UDTFOperator
import io.zennenex.inceptor.util.InceptorSerDe
import io.zennenex.inceptor.execution.serialization.OperatorSerializationWrapper
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.exec.{FunctionRegistry, UDFArgumentException}
import org.apache.hadoop.hive.serde2.io.{ByteWritable, DoubleWritable, ShortWritable}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory._
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory._
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, ObjectInspectorFactory}
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory
import org.apache.hadoop.io._
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConversions._

/**
 * Each graph SQL function as the host runs it: looked up in the registry Graph.init fills, then
 * initialize, setParentOperator and preUdtfExecute on int-vertex edges. The conf checkpoints every
 * round, fetches groups in runs of one value and spills the bytes maps early, so those paths run too.
 */
object GraphOperatorsTest {
  /**
   * Created in start and stopped in stop; every helper that parallelizes rows reads it, so the
   * helpers only work inside the JUnit class lifecycle.
   */
  var sc: SparkContext = _
  /**
   * One conf shared by the registry setup, every UDTFOperator wrapper and the serde helper, so the
   * values set in start reach all of them.
   */
  val hconf = new HiveConf()

  @BeforeClass def start(): Unit = {
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("GraphOperatorsTest")
      .set("spark.ui.enabled", "false").set("spark.shuffle.spill.size", "512"))
    hconf.setInt(HiveConf.ConfVars.GRAPH_CHECKPOINT_FREQUENCY.varname, 1)
    hconf.setInt("ngmr.partial.fetch.size", 1)
    // Runs after both conf settings, so the conf it is handed already carries them.
    Graph.init(hconf)
  }

  @AfterClass def stop(): Unit = sc.stop()

  /**
   * Wraps a Scala literal in a writable constant inspector. Only Boolean, Int, Double and String
   * are matched and any other type throws a MatchError; for example 1 becomes an INT constant
   * holding IntWritable(1) and "both" a STRING constant holding Text("both").
   */
  def constant(v: Any): ObjectInspector = {
    val (pc, w) = v match {
      case b: Boolean => (PrimitiveCategory.BOOLEAN, new BooleanWritable(b))
      case i: Int => (PrimitiveCategory.INT, new IntWritable(i))
      case d: Double => (PrimitiveCategory.DOUBLE, new DoubleWritable(d))
      case s: String => (PrimitiveCategory.STRING, new Text(s))
    }
    getPrimitiveWritableConstantObjectInspector(TypeInfoFactory.getPrimitiveTypeInfo(pc), w)
  }

  /** Int rows "src,dst[,weight]" as the host hands them over, for the given column inspectors. */
  def rows(edges: String): RDD[Array[AnyRef]] = sc.parallelize(edges.split(" "), 2).map { l =>
    // The first two fields become IntWritable vertices and any further field a DoubleWritable
    // weight, so "1,2,0.5" gives [IntWritable(1), IntWritable(2), DoubleWritable(0.5)]. The two
    // slices put the first half of the tokens in one partition and the rest in the other, and the
    // partition-sensitive tests depend on that.
    val f = l.split(",")
    Array[AnyRef](new IntWritable(f(0).toInt), new IntWritable(f(1).toInt)) ++
      f.drop(2).map(w => new DoubleWritable(w.toDouble))
  }

  /**
   * initialize takes the column inspectors followed by one constant inspector per literal, so
   * argument errors are thrown here and argumentChecks catches them with error(operator(...)). The
   * parent operator's struct names the columns src, dst and weight, keeping only as many names as
   * there are columns.
   */
  def operator(fn: String, columns: Seq[ObjectInspector], literals: Any*): GraphOperator = {
    val op = FunctionRegistry.getFunctionInfo(fn).getGenericUDTF.asInstanceOf[GraphOperator]
    op.initialize((columns ++ literals.map(constant)).toArray)
    val soi = ObjectInspectorFactory.getStandardStructObjectInspector(
      Seq("src", "dst", "weight").take(columns.length), columns)
    op.setParentOperator(new OperatorSerializationWrapper(new UDTFOperator(soi, hconf)))
    op
  }

  /** The result rows, fields joined by spaces, sorted. */
  def run(fn: String, edges: String, literals: Any*): Seq[String] = {
    val int = getPrimitiveWritableObjectInspector(INT)
    // The column count follows the first edge token: "1,2" gives two INT columns and "1,2,1" adds
    // a DOUBLE weight column, so every edge in one call needs the same number of fields.
    val columns = Seq(int, int, getPrimitiveWritableObjectInspector(DOUBLE))
      .take(edges.split(" ").head.split(",").length)
    val op = operator(fn, columns, literals: _*)
    // Sorting is by string, so expected lines must be written in string order; a vertex "10" would
    // come before "2".
    op.preUdtfExecute(rows(edges)).map(_.asInstanceOf[Array[Any]].mkString(" ")).collect().sorted.toSeq
  }

  /**
   * Returns the message of the UDFArgumentException the block throws. If the block completes, fail
   * throws an AssertionError, which the catch does not match, so the test fails; other exception
   * types propagate too.
   */
  def error(f: => Any): String = try {
    f
    fail("no error")
    ""
  } catch {
    case e: UDFArgumentException => e.getMessage
  }

  /**
   * A triangle 1-2-3 with a separate pair 4-5; a path 1-2-3-4 given in both directions; a star
   * from 1 to 2, 3 and 4 in one direction only.
   */
  val triangleAndPair = "1,2 2,3 3,1 4,5"
  val path = "1,2 2,1 2,3 3,2 3,4 4,3"
  val star = "1,2 1,3 1,4"
}

class GraphOperatorsTest {
  import GraphOperatorsTest._

  @Test def pageRankSharesOneOverVertices(): Unit = {
    // With edges 1->2, 1->3 and 2->3, vertex 3 is fed by both other vertices and 2 only by 1, so
    // in vertex order the ranks rise and their total is one.
    val ranks = run("graph_pagerank", "1,2 1,3 2,3").map(_.split(" ")(1).toDouble)
    assertEquals(1.0, ranks.sum, 1e-9)
    assertTrue(ranks(0) < ranks(1) && ranks(1) < ranks(2))
  }

  @Test def pageRankWithoutVerticesGivesNoRows(): Unit = {
    val int = getPrimitiveWritableObjectInspector(INT)
    // Every row has a null source vertex, and the assertion expects no output rows at all.
    val nullCallers = sc.parallelize(Seq(2), 2).map(v => Array[AnyRef](null, new IntWritable(v)))
    assertEquals(0, operator("graph_pagerank", Seq(int, int)).preUdtfExecute(nullCallers).count())
  }

  @Test def fastUnfoldingFindsTwoCliques(): Unit = {
    // Every pair a<b with weight 1, so 1 to 4 gives 1,2 1,3 1,4 2,3 2,4 3,4; the two cliques are
    // then joined by the single edge 4,5.
    val clique = (c: Seq[Int]) => for (a <- c; b <- c if a < b) yield s"$a,$b,1"
    val edges = (clique(1 to 4) ++ clique(5 to 8) :+ "4,5,1").mkString(" ")
    val community = run("graph_fastunfolding", edges).map(_.split(" ")).map(r => r(0).toInt -> r(1)).toMap
    assertEquals(1, (1 to 4).map(community).distinct.size)
    assertEquals(1, (5 to 8).map(community).distinct.size)
    assertNotEquals(community(1), community(5))
  }

  @Test def shortestPathPrintsDistanceAndPath(): Unit = {
    // 1->2->3 costs 1+2 = 3.0, which beats the direct 1->3 at 5.0, so 4 is reached at 4.0. The
    // literals are the start vertex 1, a boolean and the print type; "both" prints the distance
    // and the path.
    val edges = "1,2,1 2,3,2 1,3,5 3,4,1"
    assertEquals(Seq("2 1.0 1->2", "3 3.0 1->2->3", "4 4.0 1->2->3->4"),
      run("graph_shortestpath", edges, 1, false, "both"))
    // With the further literals, only the row for vertex 4 comes back, and the print type "path"
    // leaves out the distance.
    assertEquals(Seq("4 1->2->3->4"), run("graph_shortestpath", edges, 1, false, "path", false, 5, false, 4))
    // Vertex 4 is reached at 2.0 both through 2 and through 3; with the extra true literal both
    // paths are listed, comma-separated.
    assertEquals(Seq("2 1.0 1->2", "3 1.0 1->3", "4 2.0 1->3->4,1->2->4"),
      run("graph_shortestpath", "1,2,1 2,4,1 1,3,1 3,4,1", 1, false, "both", true))
    // Vertex 9 is not in the graph, so the start vertex is refused.
    assertTrue(error(run("graph_shortestpath", edges, 9)).contains("startNode does not exist."))
  }

  @Test def shortestPathRejectsUnknownPrintType(): Unit =
    // The print type is matched case-sensitively, so "Both" is refused.
    assertTrue(error(run("graph_shortestpath", "1,2,1", 1, false, "Both")).contains("Illegal print type."))

  @Test def shortestPathConvergesOverZeroWeights(): Unit = {
    // Zero-weight edges give ties, and the second graph has a zero-cost cycle 2->3->4->2; each run
    // must still end with every vertex at distance 1.0 through 2.
    assertEquals(Seq("2 1.0 1->2", "3 1.0 1->2->3"), run("graph_shortestpath", "1,2,1 2,3,0", 1, true, "both"))
    assertEquals(Seq("2 1.0 1->2", "3 1.0 1->2->3", "4 1.0 1->2->3->4"),
      run("graph_shortestpath", "1,2,1 2,3,0 3,4,0 4,2,0", 1, false, "both"))
  }

  @Test def shortestPathStartsFromIntLiteralOnBigintVertices(): Unit = {
    val long = getPrimitiveWritableObjectInspector(LONG)
    // The vertex columns are BIGINT while the start literal is the INT constant 1; the single
    // output row shows the start still matches vertex 1L.
    val op = operator("graph_shortestpath", Seq(long, long, getPrimitiveWritableObjectInspector(DOUBLE)), 1, false, "both")
    val edges = sc.parallelize(Seq(1L), 2).map(v => Array[AnyRef](new LongWritable(v), new LongWritable(v + 1),
      new DoubleWritable(1)))
    assertEquals(Seq("2 1.0 1->2"), op.preUdtfExecute(edges).map(_.asInstanceOf[Array[Any]].mkString(" ")).collect().toSeq)
  }

  @Test def connectedComponentIsSmallestVertex(): Unit =
    // Each vertex is labelled with the smallest vertex of its component: the triangle gets 1 and
    // the pair gets 4.
    assertEquals(Seq("1 1", "2 1", "3 1", "4 4", "5 4"), run("graph_connected_component", triangleAndPair))

  @Test def stronglyConnectedComponent(): Unit =
    // 1-2-3 and 4-5 are cycles; 3->4 has no way back and 6 only points into 4, so neither merges
    // and 6 stays alone.
    assertEquals(Seq("1 1", "2 1", "3 1", "4 4", "5 4", "6 6"),
      run("graph_strongly_connected_component", "1,2 2,3 3,1 3,4 4,5 5,4 6,4"))

  @Test def triangleCount(): Unit = {
    // Edges 1-2, 2-3, 3-1, 3-4 and 4-1 close the triangles 1-2-3 and 1-3-4, so the count is 2 even
    // though 1,2 is listed twice.
    assertEquals(Seq("2"), run("graph_triangle_count", "1,2 2,3 3,1 3,4 4,1 1,2"))
    assertEquals(Seq("0"), run("graph_triangle_count", path))
  }

  @Test def globalClusterCoefficient(): Unit = {
    // Degrees 2, 2, 3 and 1 give 1+1+3 = 5 connected triples, and the one triangle closes 3 of
    // them, so the value is 3/5 = 0.6.
    assertEquals(Seq("0.6"), run("graph_global_cluster_coefficient", "1,2 2,3 3,1 3,4"))
    assertEquals(Seq("0.0"), run("graph_global_cluster_coefficient", path))
  }

  @Test def localClusterCoefficient(): Unit =
    // Vertex 3 has neighbours 1, 2 and 4, and only the pair 1-2 is linked, giving 1/3; vertex 4
    // has one neighbour and gets 0.0.
    assertEquals(Seq("1 1.0", "2 1.0", "3 0.3333333333333333", "4 0.0"),
      run("graph_local_cluster_coefficient", "1,2 2,3 3,1 3,4", false, true))

  @Test def averageClusterCoefficient(): Unit =
    // The triangle vertices score 1 each and the pair vertices 0, so the mean over five vertices
    // is 3/5 = 0.6.
    assertEquals(Seq("0.6"), run("graph_average_cluster_coefficient", triangleAndPair, false, true))

  @Test def diameterExactAndEstimated(): Unit = {
    // On the path the longest shortest distance is 1 to 4, three hops, and both the exact and the
    // estimated run find it; an extra true literal gives the value as a double.
    assertEquals(Seq("3"), run("graph_diameter", path, false))
    assertEquals(Seq("3"), run("graph_diameter", path, true))
    assertEquals(Seq("3.0"), run("graph_diameter", path, false, true))
    assertEquals(Seq("1"), run("graph_diameter", "1,2 2,3 1,3", false))
  }

  @Test def radiusExactAndEstimated(): Unit = {
    // The path's eccentricities are 3, 2, 2, 3, so the radius is 2; in the star, vertex 1 reaches
    // every other vertex in one hop.
    assertEquals(Seq("2"), run("graph_radius", path, false))
    assertEquals(Seq("2"), run("graph_radius", path, true))
    assertEquals(Seq("1"), run("graph_radius", star, false))
  }

  @Test def eccentricityExactAndEstimated(): Unit = {
    assertEquals(Seq("1 3", "2 2", "3 2", "4 3"), run("graph_eccentricity", path, false))
    assertEquals(Seq("1 3", "2 2", "3 2", "4 3"), run("graph_eccentricity", path, true))
    // The star edges only point away from 1, yet 2 reaches 3 in two hops, so edge direction is not
    // followed here.
    assertEquals(Seq("1 1", "2 2", "3 2", "4 2"), run("graph_eccentricity", star, false))
  }

  @Test def estimatedEccentricityNeverPassesExact(): Unit = {
    // A tree around vertex 2 with a separate pair 7-8; each estimated value is checked against the
    // exact value of the same vertex.
    val edges = "1,2 2,1 3,2 4,2 5,2 6,4 7,8 8,7 9,1"
    val exact = run("graph_eccentricity", edges, false).map(_.split(" ")).map(r => r(0) -> r(1).toInt).toMap
    run("graph_eccentricity", edges, true).map(_.split(" ")).foreach(r => assertTrue(r.mkString(" "), r(1).toInt <= exact(r(0))))
  }

  @Test def degreeInOutBoth(): Unit = {
    // Out-degree counts edges leaving a vertex (1 has two, 3 none) and "in" counts edges arriving;
    // an unknown type name is refused.
    assertEquals(Seq("1 2", "2 1", "3 0"), run("graph_degree", "1,2 1,3 2,3", "out"))
    assertEquals(Seq("1 0", "2 1", "3 2"), run("graph_degree", "1,2 1,3 2,3", "in"))
    assertTrue(error(run("graph_degree", "1,2", "sideways")).contains("type must be one of"))
  }

  @Test def kCoreHalfAndSymmetricAndMainCore(): Unit = {
    // The triangle vertices form a 2-core and the pair a 1-core. The first call lists each edge
    // once and passes true, the second lists both directions without the literal, and both give
    // the same cores; with a second true only the highest core number, 2, comes back.
    val cores = Seq("1 2", "2 2", "3 2", "4 1", "5 1")
    assertEquals(cores, run("graph_kcore", triangleAndPair, true))
    assertEquals(cores, run("graph_kcore", "1,2 2,1 2,3 3,2 3,1 1,3 4,5 5,4"))
    assertEquals(Seq("2"), run("graph_kcore", triangleAndPair, true, true))
  }

  @Test def allPairShortestPathWithinSteps(): Unit = {
    val edges = "1,2,1 2,3,2 1,3,5 3,4,1"
    // Each pair is reported once with the smaller vertex first, at its cheapest cost, for example
    // 2 to 4 at 2+1 = 3.0.
    assertEquals(Seq("1 2 1.0", "1 3 3.0", "1 4 4.0", "2 3 2.0", "2 4 3.0", "3 4 1.0"),
      run("graph_allpair_shortestpath", edges))
    // With the last literal 2, 1 to 4 is reported as 6.0 via 1->3->4 instead of the three-edge 4.0
    // path.
    assertEquals(Seq("1 2 1.0 1->2", "1 3 3.0 1->2->3", "1 4 6.0 1->3->4", "2 3 2.0 2->3", "2 4 3.0 2->3->4",
      "3 4 1.0 3->4"), run("graph_allpair_shortestpath", edges, false, "both", false, 2))
  }

  @Test def betweennessExactEstimatedAndEdges(): Unit = {
    val line = "1,2,1 2,3,1 3,4,1 4,5,1 5,6,1 6,7,1 1,2,1"
    // On a line of seven vertices, vertex k lies between (k-1)(7-k) pairs: vertex 2 gets 1*5 = 5
    // and vertex 4 gets 3*3 = 9, and the repeated 1,2 edge adds nothing.
    val exact = Seq("1 0.0", "2 5.0", "3 8.0", "4 9.0", "5 8.0", "6 5.0", "7 0.0")
    assertEquals(exact, run("graph_betweenness", line, false, true, false, false, true, 0, true))
    // 1->2 and 4->5 fall in one partition, 2->4 in the other: no partition holds a whole path.
    assertEquals(Seq("1 0.0", "2 0.0", "4 0.0", "5 0.0"), run("graph_betweenness", "1,2,1 2,4,1 4,5,1"))
    assertEquals(Seq("1 2 3.0", "2 3 4.0", "3 4 3.0"),
      run("graph_betweenness", "1,2,1 2,3,1 3,4,1", false, true, false, false, false))
  }

  @Test def betweennessTakesTheCheaperLongerPath(): Unit = {
    val edges = "1,2,1 2,3,1 1,3,5"
    // 1->2->3 costs 2 against 5 for the direct edge, so the 1-3 pair passes through vertex 2 and
    // edge 1-3 carries no shortest path.
    assertEquals(Seq("1 0.0", "2 1.0", "3 0.0"), run("graph_betweenness", edges, false, true, false))
    assertEquals(Seq("1 2 2.0", "1 3 0.0", "2 3 2.0"), run("graph_betweenness", edges, false, true, false, false, false))
  }

  @Test def betweennessNormalizesTwoVerticesToZero(): Unit =
    // With only two vertices, the normalized run still gives 0.0 for both.
    assertEquals(Seq("1 0.0", "2 0.0"), run("graph_betweenness", "1,2,1", false, true, false, true))

  @Test def argumentChecks(): Unit = {
    val int = getPrimitiveWritableObjectInspector(INT)
    // A single column is refused; only the start of the message is checked.
    assertTrue(error(operator("graph_triangle_count", Seq(int))).startsWith("11301"))
    assertTrue(error(operator("graph_connected_component", Seq(int, getPrimitiveWritableObjectInspector(STRING))))
      .contains("Type for vertices must be equal."))
    // The literals false and 1.5 are refused as parameters.
    assertTrue(error(operator("graph_pagerank", Seq(int, int), false, 1.5)).contains("Invalid parameter."))
    // A third INT column and a string literal are both refused with messages that start the same
    // way.
    assertTrue(error(operator("graph_pagerank", Seq(int, int, int))).startsWith("11294"))
    assertTrue(error(operator("graph_pagerank", Seq(int, int), "yes")).startsWith("11294"))
    val struct = ObjectInspectorFactory.getStandardStructObjectInspector(Seq("a"), Seq[ObjectInspector](int))
    // A struct vertex column is refused.
    assertTrue(error(operator("graph_connected_component", Seq(int, struct))).startsWith("11292"))
  }

  /**
   * Builds the graph SerDe from a comma-separated list of column types, the only property it is
   * given.
   */
  def serde(types: String): InceptorSerDe = {
    val props = new Properties()
    props.setProperty("columns.types", types)
    GraphOperatorUtilities.createSerde(hconf, props)
  }

  @Test def serdeRoundTripsNullsZeroColumnsAndGivesEqualBytes(): Unit = {
    val types = Seq(BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, BINARY)
    val oi = GraphOperatorUtilities.createStandardStructOIFromInceptorType(types)
    val ser = serde("boolean,tinyint,smallint,int,bigint,float,double,string,binary")
    // One value per type, chosen to cover the sign and size edges: a negative byte and int, a long
    // above 32 bits, non-ASCII text and a binary value holding a zero byte.
    val row = Array[AnyRef](new BooleanWritable(true), new ByteWritable(-3), new ShortWritable(7), new IntWritable(-1),
      new LongWritable(1L << 40), new FloatWritable(1.5f), new DoubleWritable(-2.25), new Text("é"),
      new BytesWritable(Array[Byte](0, 9)))
    val bytes = ser.serialize(row, oi).asInstanceOf[BytesWritable]
    val back = ser.deserialize(bytes).asInstanceOf[Array[AnyRef]]
    assertEquals(row.toSeq, back.toSeq)
    // Each field must come back as the same writable class it went in as, not just as an equal
    // value.
    assertEquals(row.map(_.getClass).toSeq, back.map(_.getClass).toSeq)
    // Each deserialize gives new objects instead of reusing one instance.
    assertNotSame(back(3), ser.deserialize(bytes).asInstanceOf[Array[AnyRef]](3))
    val nulls = new Array[AnyRef](types.size)
    // A row of nine nulls comes back as nine nulls.
    assertEquals(nulls.toSeq, ser.deserialize(ser.serialize(nulls, oi)).asInstanceOf[Array[AnyRef]].toSeq)
    val empty = GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq())
    // An empty type list round-trips to a zero-length row.
    assertEquals(0, serde("").deserialize(serde("").serialize(Array[AnyRef](), empty)).asInstanceOf[Array[AnyRef]].length)
    // The same values under other names and java inspectors give the same bytes.
    val javaOI = ObjectInspectorFactory.getStandardStructObjectInspector(Seq("x", "y"),
      Seq[ObjectInspector](getPrimitiveJavaObjectInspector(INT), getPrimitiveJavaObjectInspector(STRING)))
    val ser2 = serde("int,string")
    assertArrayEquals(ser2.serialize(Array[AnyRef](new IntWritable(5), new Text("a")),
      GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(INT, STRING))).asInstanceOf[BytesWritable].copyBytes(),
      ser2.serialize(Array[AnyRef](Integer.valueOf(5), "a"), javaOI).asInstanceOf[BytesWritable].copyBytes())
  }

  @Test def graphKeyOrderAndPartitioning(): Unit = {
    // A key is a byte array plus the number of valid bytes; the trailing 9 lies beyond that
    // number, so equals and hashCode ignore it.
    val low = new GraphKey(Array[Byte](1, 2, 9), 2)
    assertEquals(low, new GraphKey(Array[Byte](1, 2), 2))
    assertEquals(low.hashCode, new GraphKey(Array[Byte](1, 2), 2).hashCode)
    // Bytes compare unsigned: 2 is less than -1, which is 0xFF.
    assertTrue(low.compareTo(new GraphKey(Array[Byte](1, -1), 2)) < 0)
    val negative = new GraphKey(Array[Byte](-128, -128, -128, -128), 4)
    assertTrue(negative.partitionCode() < 0)
    val part = new GraphKeyPartitioner(3)
    // The partitioner clears the sign bit before taking the remainder, so a negative partition
    // code still maps into 0 to 2.
    assertEquals((negative.partitionCode() & Integer.MAX_VALUE) % 3, part.getPartition(negative))
    assertEquals(part, new GraphKeyPartitioner(3))
    try {
      // Only GraphKey keys are accepted; anything else throws with a message that names GraphKey.
      part.getPartition("k")
      fail("no error")
    } catch {
      case e: Exception => assertTrue(e.getMessage.contains("GraphKey"))
    }
  }

  /**
   * Int edges in a GraphRDD, normalized and then keyed by column 0, the source vertex.
   */
  def keyed(edges: String): KVGraphRDD = {
    val int = getPrimitiveWritableObjectInspector(INT)
    val soi = ObjectInspectorFactory.getStandardStructObjectInspector(Seq("v", "n"), Seq[ObjectInspector](int, int))
    new GraphRDD(rows(edges), soi, new OperatorSerializationWrapper(new UDTFOperator(soi, hconf)))
      .normalizeGraphRDD().makeKVGraphRdd(Seq(0))
  }

  @Test def groupByKeyMergesAKeyArrivingInSeveralRuns(): Unit = {
    // Keys 0, 1 and 2 each get twenty neighbours; key 0 sums 3+6+...+60 = 630, key 1 590 and key 2
    // 610. A pre-shuffle map size of 1 makes each key leave the map side in many runs, and the
    // reduce side must merge them into one total.
    val edges = (1 to 60).map(i => s"${i % 3},$i").mkString(" ")
    val sums = keyed(edges).groupByKey(2, () => new GraphCommonUtils.IntDegreeAggrBuffer, preShuffleMapSize = 1)
      .makeGraphRdd().rdd.map(_.asInstanceOf[Array[Any]].mkString(" ")).collect().sorted.toSeq
    assertEquals((0 to 2).map(k => s"$k ${(1 to 60).filter(_ % 3 == k).sum}"), sums)
  }

  @Test def cogroupGivesEveryKeyOnceWithOneListPerInput(): Unit = {
    // For each key it emits the first row's vertex and how many rows came from each input: key 2
    // has two rows in a and one in b, giving "2 2 1", and key 4 appears only in b, giving "4 0 1".
    val count: (GraphKey, Array[Seq[_]]) => Iterator[(GraphKey, _)] = (k, values) =>
      Iterator((k, Array[Any]((values(0) ++ values(1)).head.asInstanceOf[Array[Any]](0),
        new IntWritable(values(0).size), new IntWritable(values(1).size))))
    val expected = Seq("1 1 0", "2 2 1", "3 1 0", "4 0 1")
    val (a, b) = (keyed("1,0 2,0 2,1 3,0"), keyed("2,5 4,5"))
    assertEquals(expected, a.join(Seq(b), count, p => p, reduceTaskNumber = 3)
      .makeGraphRdd().rdd.map(_.asInstanceOf[Array[Any]].mkString(" ")).collect().sorted.toSeq)
    // Inputs already split by the partitioner are read in place.
    a.rePartition(2)
    b.rePartition(2)
    assertEquals(expected, a.join(Seq(b), count, p => p, reduceTaskNumber = 2, partitionerSeq = Seq(0, 1))
      .makeGraphRdd().rdd.map(_.asInstanceOf[Array[Any]].mkString(" ")).collect().sorted.toSeq)
  }

  @Test def persistingAgainKeepsTheEarlierCopyUntilTheNewOneIsWritten(): Unit = {
    val kv = keyed("1,2 2,3")
    val g = kv.makeGraphRdd()
    // Each persist after the first reads the copy that the one before it wrote.
    for (graph <- Seq(kv, g); clearDependency <- Seq(true, true, false)) graph.persist(clearDependency)
    val lines = (r: RDD[_]) => r.map(_.asInstanceOf[Array[Any]].mkString(" ")).collect().sorted.toSeq
    // Both the persisted graph RDD and a new one built from the persisted keyed RDD still hold the
    // two original edges.
    assertEquals(Seq("1 2", "2 3"), lines(g.rdd))
    assertEquals(Seq("1 2", "2 3"), lines(kv.makeGraphRdd().rdd))
  }

  @Test def keyColumnsFollowTheGivenOrder(): Unit = {
    val int = getPrimitiveWritableObjectInspector(INT)
    val soi = ObjectInspectorFactory.getStandardStructObjectInspector(Seq("v", "n", "w"),
      Seq[ObjectInspector](int, int, getPrimitiveWritableObjectInspector(DOUBLE)))
    val keys = new GraphRDD(rows("1,2,0.5"), soi, new OperatorSerializationWrapper(new UDTFOperator(soi, hconf)))
      .makeKVGraphRdd(Seq(2, 0)).rdd.map(_.asInstanceOf[(GraphKey, _)]._1).collect()
    // The key is built from column 2 and then column 0, so its bytes read back as the weight
    // first, then the source vertex.
    assertEquals(Seq(new DoubleWritable(0.5), new IntWritable(1)),
      serde("double,int").deserialize(new BytesWritable(keys(0).bytes)).asInstanceOf[Array[AnyRef]].toSeq)
  }

  @Test def mapSideOnlyCombineGroupsWithinEachPartition(): Unit = {
    // rows puts the first two edges in one partition and the last two in the other.
    val sizes = keyed("1,2 1,3 1,4 1,5").combineByKey(mapSideOnly = true).rdd
      .map(_.asInstanceOf[(GraphKey, Array[_])]._2.length).collect().toSeq
    // Four edges from vertex 1 are not merged across partitions, so each partition yields one row
    // with two values.
    assertEquals(Seq(2, 2), sizes)
  }

  @Test def keysConvertWithTheirValidBytesOnly(): Unit = {
    val padded = new GraphKey(Array[Byte](1, 2, 9), 2)
    val exact = new GraphKey(Array[Byte](1, 2), 2)
    // The byte beyond the valid length is dropped before conversion, so the padded key converts
    // exactly like the unpadded one.
    assertEquals(graphKey2ReduceKey(exact), graphKey2ReduceKey(padded))
    assertEquals(0, graphKey2MapKey(exact).compareTo(graphKey2MapKey(padded)))
  }

  @Test def byteArrayCastTakesAListOfBytes(): Unit =
    // A Java list of boxed bytes becomes the primitive array [1, -2].
    assertArrayEquals(Array[Byte](1, -2),
      GraphByteArray.cast(new java.util.ArrayList(Seq[java.lang.Byte](1.toByte, (-2).toByte))))
}
