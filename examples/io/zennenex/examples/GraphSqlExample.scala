/*
 * Runs one graph table function on edges read from a CSV file, outside a query. It looks the
 * function up by its SQL name, infers the column types from the file, and turns each extra
 * command-line literal into a constant object inspector. It then initializes the operator with the
 * column inspectors followed by the literal inspectors. Next it gives the operator a parent
 * operator and pushes the edges through `preUdtfExecute` as a Spark RDD. The output rows are
 * printed sorted, under the output field names, and the environment is stopped in a `finally`
 * block.
 */
package io.zennenex.examples

import java.util

import io.zennenex.graph.GraphOperator
import io.zennenex.inceptor.InceptorEnv
import io.zennenex.inceptor.execution.UDTFOperator
import io.zennenex.inceptor.execution.serialization.OperatorSerializationWrapper
import org.apache.hadoop.hive.ql.exec.FunctionRegistry
import org.apache.hadoop.hive.serde2.io.DoubleWritable
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, ObjectInspectorFactory}
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory
import org.apache.hadoop.io.{BooleanWritable, IntWritable, Text}

import scala.collection.JavaConversions._
import scala.io.Source

/**
 * Runs one graph SQL function the way the engine's host does, e.g.
 * `bin/run io.zennenex.examples.GraphSqlExample graph_degree edges.csv "'out'"`.
 * edges.csv holds `src,dst[,weight]` lines; vertices are int when every one parses as int, else
 * string. Literals: true/false, int, double, or 'text' (a start node is given as its vertex is).
 */
object GraphSqlExample {
  def main(args: Array[String]): Unit = {
    // With too few arguments the program exits before `InceptorEnv.init`, so there is nothing to
    // stop.
    if (args.length < 2) {
      System.err.println("usage: GraphSqlExample <sql function name> <edges.csv> [literal arguments...]")
      System.exit(1)
    }
    InceptorEnv.init
    try {
      val info = FunctionRegistry.getFunctionInfo(args(0))
      // An unknown name gives null here; throwing inside the `try` still lets the `finally` stop
      // the environment.
      if (info == null) throw new IllegalArgumentException("Unknown function " + args(0))
      // Throws a `ClassCastException` if the function's table function is not a `GraphOperator`.
      val op = info.getGenericUDTF.asInstanceOf[GraphOperator]

      // Blank lines are dropped. A file with no other lines makes `lines.head` throw on the next
      // line.
      val lines = Source.fromFile(args(1)).getLines().map(_.trim).filter(_.nonEmpty).toList
      // The column count comes from the first line only: "1,2,0.5" gives 3, and "1,2" gives 2 (no
      // weight column).
      val columns = lines.head.split(",").length
      // Vertices are int only if the first two fields of every line parse as int; a single line
      // such as "1,a" makes every vertex a string.
      val intVertices = lines.forall(_.split(",").take(2).forall(v => scala.util.Try(v.trim.toInt).isSuccess))
      val vertexType = if (intVertices) PrimitiveCategory.INT else PrimitiveCategory.STRING
      // `take(columns)` drops the double weight type for two-column files.
      val columnTypes = Seq(vertexType, vertexType, PrimitiveCategory.DOUBLE).take(columns)
      val columnOIs: Seq[ObjectInspector] = columnTypes.map(PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector)
      val literalOIs: Seq[ObjectInspector] = args.drop(2).map { a =>
        val (category, value) =
          if (a == "true" || a == "false") (PrimitiveCategory.BOOLEAN, new BooleanWritable(a.toBoolean))
          else if (a.startsWith("'")) (PrimitiveCategory.STRING, new Text(a.stripPrefix("'").stripSuffix("'")))
          else if (scala.util.Try(a.toInt).isSuccess) (PrimitiveCategory.INT, new IntWritable(a.toInt))
          else (PrimitiveCategory.DOUBLE, new DoubleWritable(a.toDouble))
        PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(
          TypeInfoFactory.getPrimitiveTypeInfo(category), value)
      }
      // The edge columns come first and the literals after them, so the operator sees its constant
      // arguments after the row columns.
      val ois = columnOIs ++ literalOIs
      val outOI = op.initialize(ois.toArray)

      val soi = ObjectInspectorFactory.getStandardStructObjectInspector(
        Seq("src", "dst", "weight").take(columns), columnOIs)
      // The parent gets a struct inspector named src, dst[, weight] over the same column
      // inspectors the operator was initialized with.
      op.setParentOperator(new OperatorSerializationWrapper(new UDTFOperator(soi, InceptorEnv.hiveconf)))
      // Each line is split into two partitions and becomes an array of writables in the order of
      // `columnOIs`. That is two `IntWritable` or `Text` vertices, plus a `DoubleWritable` when a
      // third field exists; any fields after the third are ignored.
      val rows = InceptorEnv.sc.parallelize(lines, 2).map { line =>
        val f = line.split(",").map(_.trim)
        val vertex = (s: String) => if (intVertices) new IntWritable(s.toInt) else new Text(s)
        (Seq(vertex(f(0)), vertex(f(1))) ++ f.drop(2).take(1).map(w => new DoubleWritable(w.toDouble)))
          .toArray[AnyRef]
      }
      // Rows are joined by tabs and sorted as strings after `collect`, so the printed order does
      // not depend on the partitioning.
      val result = op.preUdtfExecute(rows)
        .map(_.asInstanceOf[Array[Any]].map(String.valueOf).mkString("\t")).collect().sorted
      println(outOI.getAllStructFieldRefs.map(_.getFieldName).mkString("\t"))
      result.foreach(println)
      // The resource cleaner runs only when everything above succeeded; on an exception only
      // `InceptorEnv.stop` runs.
      op.resourceCleaner()
    } finally {
      InceptorEnv.stop()
    }
  }

}
