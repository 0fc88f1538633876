/*
 * Supplies graph algorithms over GraphRDD rows of Writable values, plus aggregation buffers handed
 * to groupByKey; each buffer folds rows in with merge and emits one row from finishedAndGetResult.
 * connectedComponent gives each vertex the smallest label reachable along the chosen EdgeDirection
 * by repeating a propose, count and join loop until no label can shrink. triangleCount orients
 * each edge from its lower-degree end, pairs edges that share a vertex into candidate triangles,
 * checks the closing edge against the input and folds the class counts into one total. Both take
 * the Hive primitive category of the vertex column to build row inspectors.
 */
package io.zennenex.graph.algorithms

import io.zennenex.graph.{GraphAggrBuffer, GraphOperatorUtilities, GraphRDD, KVGraphRDD}
import io.zennenex.graph.shuffle.GraphKey
import org.apache.commons.logging.{Log, LogFactory}
import org.apache.hadoop.hive.serde2.io.DoubleWritable
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.io.{BooleanWritable, IntWritable, LongWritable, WritableComparable}

object GraphCommonUtils {
  val log: Log = LogFactory.getLog(getClass.getName)

  /**
   * Chooses which endpoint may adopt the other's label in connectedComponent: IN lets the source
   * take a smaller label from the destination, OUT lets the destination take one from the source,
   * and EITHER allows both.
   */
  object EdgeDirection extends Enumeration {
    type EdgeDirection = Value
    val IN, OUT, EITHER = Value
  }

  /**
   * Sums the IntWritable in column 0 of each merged row, starting from 0, so a buffer that merges
   * nothing yields 0; the Int sum wraps on overflow as Scala Int addition does.
   */
  class CountIntAggrBuffer extends GraphAggrBuffer {
    var v: Int = 0

    override def merge(o: scala.Any): Unit = {
      v += o.asInstanceOf[Array[Any]](0).asInstanceOf[IntWritable].get()
    }

    override def finishedAndGetResult(): Any = {
      Array(new IntWritable(v))
    }
  }

  /**
   * Same running sum over LongWritable; connectedComponent uses it to add up per-partition row
   * counts.
   */
  class CountLongAggrBuffer extends GraphAggrBuffer {
    var v = 0L

    override def merge(o: scala.Any): Unit = {
      v += o.asInstanceOf[Array[Any]](0).asInstanceOf[LongWritable].get()
    }

    override def finishedAndGetResult(): Any = {
      Array(new LongWritable(v))
    }
  }

  class CountDoubleAggrBuffer extends GraphAggrBuffer {
    var v: Double = 0

    override def merge(o: scala.Any): Unit = {
      v += o.asInstanceOf[Array[Any]](0).asInstanceOf[DoubleWritable].get()
    }

    override def finishedAndGetResult(): Any = {
      Array(new DoubleWritable(v))
    }
  }

  /**
   * Keeps only the last row merged, so grouping by a key collapses duplicate rows to one; if
   * nothing is merged the result is null.
   */
  class DistinctAggrBuffer extends GraphAggrBuffer {
    var row: Any = _

    override def merge(o: scala.Any): Unit = {
      row = o
    }

    override def finishedAndGetResult(): Any = {
      row
    }
  }

  /**
   * Keeps column 0 of the last merged row and adds up column 1, emitting [element, total]; e.g.
   * rows [a, 1.0] and [a, 2.5] give [a, 3.5].
   */
  class DoubleDegreeAggrBuffer extends GraphAggrBuffer {
    var element: Any = _
    var count: Double = 0d

    override def merge(o: scala.Any): Unit = {
      val row = o.asInstanceOf[Array[AnyRef]]
      element = row(0)
      count += row(1).asInstanceOf[DoubleWritable].get()
    }

    override def finishedAndGetResult(): Any = {
      Array[Any](element, new DoubleWritable(count))
    }
  }

  class LongDegreeAggrBuffer extends GraphAggrBuffer {
    var element: Any = _
    var count: Long = 0

    override def merge(o: scala.Any): Unit = {
      val row = o.asInstanceOf[Array[AnyRef]]
      element = row(0)
      count += row(1).asInstanceOf[LongWritable].get()
    }

    override def finishedAndGetResult(): Any = {
      Array[Any](element, new LongWritable(count))
    }
  }

  class IntDegreeAggrBuffer extends GraphAggrBuffer {
    var element: Any = _
    var count: Int = 0

    override def merge(o: scala.Any): Unit = {
      val row = o.asInstanceOf[Array[AnyRef]]
      element = row(0)
      count += row(1).asInstanceOf[IntWritable].get()
    }

    override def finishedAndGetResult(): Any = {
      Array[Any](element, new IntWritable(count))
    }
  }

  /**
   * Keeps the endpoints of the last merged row and sums the weight in column 2, so rows [a, b,
   * 1.5] and [a, b, 2.0] become [a, b, 3.5]; earlier rows' endpoints are overwritten.
   */
  class DoubleEdgeMergeAggrBuffer extends GraphAggrBuffer {
    var src: Any = _
    var dst: Any = _
    var weight: Double = 0d

    override def merge(o: scala.Any): Unit = {
      val row = o.asInstanceOf[Array[Any]]
      src = row(0)
      dst = row(1)
      weight += row(2).asInstanceOf[DoubleWritable].get()
    }

    override def finishedAndGetResult(): Any = {
      Array[Any](src, dst, new DoubleWritable(weight))
    }
  }

  class LongEdgeMergeAggrBuffer extends GraphAggrBuffer {
    var src: Any = _
    var dst: Any = _
    var weight: Long = 0

    override def merge(o: scala.Any): Unit = {
      val row = o.asInstanceOf[Array[Any]]
      src = row(0)
      dst = row(1)
      weight += row(2).asInstanceOf[LongWritable].get()
    }

    override def finishedAndGetResult(): Any = {
      Array[Any](src, dst, new LongWritable(weight))
    }
  }

  class IntEdgeMergeAggrBuffer extends GraphAggrBuffer {
    var src: Any = _
    var dst: Any = _
    var weight: Int = 0

    override def merge(o: scala.Any): Unit = {
      val row = o.asInstanceOf[Array[Any]]
      src = row(0)
      dst = row(1)
      weight += row(2).asInstanceOf[IntWritable].get()
    }

    override def finishedAndGetResult(): Any = {
      Array[Any](src, dst, new IntWritable(weight))
    }
  }

  /**
    * 输入图的第一列和第二列必须是edge的两个端点
    *
    * @return 返回的图第一列是顶点，第二列是该顶点所在连通分量的编号
    */
  def connectedComponent(e: GraphRDD, direction: EdgeDirection.EdgeDirection, u: PrimitiveCategory, partialList: Array[Boolean] = null):
  GraphRDD = {
    //初始化图，起点和终点的连通分量号初始化为自己的编号，并增加两列布尔标记
    var edgeRdd = e.mapPartitionsWithIndex((index, part) => {
      // Each edge becomes [src, srcLabel, dst, dstLabel, true, true], with every label starting as
      // the vertex itself; input columns after 1 are dropped.
      part.map {
        case os: Array[AnyRef] =>
          Array[Any](os(0), os(0), os(1), os(1), new BooleanWritable(true), new BooleanWritable(true))
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, u, u, u, PrimitiveCategory.BOOLEAN, PrimitiveCategory.BOOLEAN)))
    // On every checkPointFrequency-th pass (i counts from 1) both RDDs are persisted with
    // clearDependency set; on other passes they are plainly persisted.
    val checkPointFrequency = edgeRdd.getCheckPointFrequency
    var i = 1
    // Starts at 1 so the loop runs at least once; afterwards it holds how many vertices were
    // offered a smaller label in the last pass, and the loop stops at 0.
    var remaining = 1L
    while (remaining > 0L) {
      //根据direction的方向，为连通分量编号较大的一端生成(顶点, 另一端较小的编号)的记录
      val kvEdges = edgeRdd.mapPartitionsWithIndex((index, part) => {
        part.map {
          case os: Array[AnyRef] =>
            val srcV = os(1).asInstanceOf[WritableComparable[Any]]
            val dstV = os(3).asInstanceOf[WritableComparable[Any]]
            // Labels, not vertex ids, are compared. With EITHER, edge row [3, 3, 1, 1] gives
            // compare > 0 and emits (3, 1), offering vertex 3 label 1; after the joins the row is
            // [3, 1, 1, 1], compare is 0 and nothing is emitted. Empty arrays are dropped by the
            // filter.
            val compare = srcV.compareTo(dstV)
            if (direction == EdgeDirection.IN) {
              if (compare > 0) {
                Array[Any](os(0),os(3))
              } else {
                new Array[Any](0)
              }
            } else if (direction == EdgeDirection.OUT) {
              if (compare < 0) {
                Array[Any](os(2),os(1))
              } else {
                new Array[Any](0)
              }
            } else {
              if (compare > 0) {
                Array[Any](os(0),os(3))
              } else if (compare < 0) {
                Array[Any](os(2),os(1))
              } else {
                new Array[Any](0)
              }
            }
        }
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, u))).filter {
        case os: Array[AnyRef] => os.length > 0
      }.makeKVGraphRdd(Seq(0, 1))
      val partCount = edgeRdd.partitions.length
      //对图中的边进行去重，可能有重复
      val newVertexRdd = kvEdges.groupByKey(partCount, () => new DistinctAggrBuffer()).makeGraphRdd().makeKVGraphRdd(Seq(0))
      //checkPoint操作
      if (i % checkPointFrequency == 0) {
        // newVertexRdd is read three times below, by the count and by both joins, so it is
        // persisted before any of them.
        newVertexRdd.persist(clearDependency = true)
        edgeRdd.persist(clearDependency = true)
      } else {
        newVertexRdd.persist()
        edgeRdd.persist()
      }

      // Each partition emits one row holding its size, the empty key sends them all to one group,
      // CountLongAggrBuffer sums them and first() reads the total. Because this runs before the
      // joins, the pass that finds 0 still runs the joins, which then change nothing.
      remaining = newVertexRdd.mapPartitionsWithIndex((index, part) => {
        Seq(Array(new LongWritable(part.size))).iterator
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.LONG)))
        .makeKVGraphRdd(Seq()).groupByKey(1, () => new CountLongAggrBuffer()).makeGraphRdd().rdd
        .mapPartitionsWithIndex((index, part) => {
          part.asInstanceOf[Iterator[Array[Any]]].map(_(0).asInstanceOf[LongWritable].get())
        }).first()
      //把每条边起点的连通分量编号更新为最小的编号，并按终点重新分组
      val joinedEdge = edgeRdd.makeKVGraphRdd(Seq(0))
        .join(Seq(newVertexRdd), (key, values) => {
          // values(0) holds edges whose source is this key and values(1) the labels offered to it.
          // Labels live per edge row, so a vertex may already hold a smaller label here than the
          // one offered; taking the minimum means a label never grows, and a vertex with no offers
          // keeps its label.
          val leftElement = values(0).asInstanceOf[Seq[Array[AnyRef]]]
          leftElement.map(left => {
            var smallest = left(1).asInstanceOf[WritableComparable[Any]]
            if (values(1).length > 0) {
              val right = values(1).asInstanceOf[Seq[Array[AnyRef]]]
              right.foreach(r => {
                val v = r(1).asInstanceOf[WritableComparable[Any]]
                if (smallest.compareTo(v) > 0) {
                  smallest = v
                }
              })
            }
            // The row array is updated in place, then rekeyed by column 2, the destination, for
            // the second join.
            left(1) = smallest
            (key, left)
          }).iterator
        }, p => p).makeGraphRdd().makeKVGraphRdd(Seq(2))
      //把每条边终点的连通分量编号更新为最小的编号
      edgeRdd = joinedEdge.join(Seq(newVertexRdd), (key, values) => {
          val leftElement = values(0).asInstanceOf[Seq[Array[AnyRef]]]
          leftElement.map(left => {
            var smallest = left(3).asInstanceOf[WritableComparable[Any]]
            if (values(1).length > 0) {
              val right = values(1).asInstanceOf[Seq[Array[AnyRef]]]
              right.foreach(r => {
                val v = r(1).asInstanceOf[WritableComparable[Any]]
                if (smallest.compareTo(v) > 0) {
                  smallest = v
                }
              })
            }
            // Same minimum for the destination label in column 3; the unkeyed result becomes the
            // edge set for the next pass.
            left(3) = smallest
            (key, left)
          }).iterator
        }, p => p).makeGraphRdd()
      i += 1
    }
    //对最终结果进行去重
    edgeRdd.mapPartitionsWithIndex((index, part) => {
      // Each edge yields its two (vertex, label) pairs; grouping by vertex with DistinctAggrBuffer
      // keeps the last pair seen, giving one row per vertex that appears in any edge.
      part.flatMap {
        case os: Array[AnyRef] =>
          Seq(
            Array[Any](os(0), os(1)),
            Array[Any](os(2), os(3))
          )
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, u)))
      .makeKVGraphRdd(Seq(0))
      .groupByKey(edgeRdd.partitions.length, () => new DistinctAggrBuffer()).makeGraphRdd()
  }

  /**
    * 输入数据的第一列和第二列必须是edge的两个端点
    * 返回一个数值，为图中三角形数目
    */

  def triangleCount(e: GraphRDD, degreeRDD: KVGraphRDD,
                     u: PrimitiveCategory, partialList: Array[Boolean] = null): GraphRDD = {
    //按候选三角形的两个端点汇总三类计数
    class TrianglePreAggrBuffer extends GraphAggrBuffer {
      /**
       * Folds rows of one (t1, t2) key: keeps the pair and sums the three class counts, e.g. [x,
       * y, 1, 0, 0] and [x, y, 0, 1, 0] become [x, y, 1, 1, 0].
       */
      var v1: Any = _
      var v2: Any = _
      var one = 0L
      var two = 0L
      var three = 0L

      override def merge(o: scala.Any): Unit = {
        val row = o.asInstanceOf[Array[AnyRef]]
        v1 = row(0)
        v2 = row(1)
        one += row(2).asInstanceOf[LongWritable].get()
        two += row(3).asInstanceOf[LongWritable].get()
        three += row(4).asInstanceOf[LongWritable].get()
      }

      override def finishedAndGetResult(): Any = {
        Array[Any](v1, v2, new LongWritable(one), new LongWritable(two), new LongWritable(three))
      }
    }

    //在全图范围内汇总三类计数
    class TrianglePostAggrBuffer extends GraphAggrBuffer {
      /**
       * Sums the three class counts of every surviving pair into one row.
       */
      var one = 0L
      var two = 0L
      var three = 0L

      override def merge(o: scala.Any): Unit = {
        val row = o.asInstanceOf[Array[AnyRef]]
        one += row(0).asInstanceOf[LongWritable].get()
        two += row(1).asInstanceOf[LongWritable].get()
        three += row(2).asInstanceOf[LongWritable].get()
      }

      override def finishedAndGetResult(): Any = {
        Array(new LongWritable(one), new LongWritable(two), new LongWritable(three))
      }
    }

    //给每条边两端加上度数，只保留从度数较小的一端出发的边
    val joinedDegree = e.makeKVGraphRdd(Seq(0)).join(Seq(degreeRDD), (key, values) => {
      // degreeRDD rows are [vertex, degree]; the degree is read from the first match with head, so
      // each source vertex needs a degree row. Output is [src, srcDegree, dst], next rekeyed by
      // dst.
      val left = values(0).asInstanceOf[Seq[Array[Any]]]
      val right = values(1).head.asInstanceOf[Array[AnyRef]](1)
      left.iterator.map(item => {
        (key, Array(item(0), right, item(1)))
      })
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, PrimitiveCategory.LONG, u))).makeGraphRdd()
      .makeKVGraphRdd(Seq(2)).join(Seq(degreeRDD), (key, values) => {
      // Adds the destination degree, giving [src, srcDegree, dst, dstDegree].
      val left = values(0).asInstanceOf[Seq[Array[Any]]]
      val right = values(1).head.asInstanceOf[Array[AnyRef]](1)
      left.iterator.map(item => {
        (key, Array(item(0), item(1), item(2), right))
      })
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, PrimitiveCategory.LONG, u, PrimitiveCategory.LONG))).makeGraphRdd()
      .mapPartitionsWithIndex((index, part) => {
        part.map {
          case os: Array[AnyRef] =>
            val left = os(1).asInstanceOf[LongWritable]
            val right = os(3).asInstanceOf[LongWritable]
            // Keeps the edge only when the source degree is not larger, emitting [src, dst,
            // dstDegree]; degrees 2 and 5 keep it, 5 and 2 drop it, and equal degrees keep it in
            // the direction given.
            if (left.compareTo(right) <= 0) {
              Array[Any](os(0), os(2), os(3))
            } else {
              new Array[Any](0)
            }
        }
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, u, PrimitiveCategory.LONG))).filter(_.asInstanceOf[Array[AnyRef]].length > 0)

    val edgeRDD = joinedDegree.makeKVGraphRdd(Seq(0))
    //枚举同一顶点的两条边生成候选三角形，并按度数关系分三类计数
    degreeRDD.join(Seq(edgeRDD), (key, values) => {
      // values(1) holds this vertex's kept out-edges. Every ordered pair of them is tried, and t1
      // < t2 keeps each unordered pair of distinct targets once; the other pairs become empty
      // arrays that the filter below removes.
      val left = values(0).head.asInstanceOf[Array[AnyRef]]
      val lDegree = left(1).asInstanceOf[LongWritable].get()
      if (values(1).length > 0) {
        val right = values(1).asInstanceOf[Seq[Array[AnyRef]]]
        for (r1 <- right.iterator;
             r2 <- right.iterator) yield {
          val t1 = r1(1).asInstanceOf[WritableComparable[Any]]
          val w1 = r1(2).asInstanceOf[LongWritable].get()
          val t2 = r2(1).asInstanceOf[WritableComparable[Any]]
          val w2 = r2(2).asInstanceOf[LongWritable].get()
          if (t1.compareTo(t2) < 0) {
            var v1 = 0
            var v2 = 0
            var v3 = 0
            // All three degrees equal counts as class three; lDegree differing from both targets
            // counts as class one; lDegree equal to exactly one target counts as class two. E.g.
            // lDegree 2 with targets of degree 3 and 3 gives one, with 2 and 3 gives two.
            if (lDegree == w1 && lDegree == w2 && w1 == w2) {
              v1 = 0
              v2 = 0
              v3 = 1
            } else if (w1 == w2 && lDegree != w1) {
              v1 = 1
              v2 = 0
              v3 = 0
            } else if (lDegree != w1 && lDegree != w2) {
              v1 = 1
              v2 = 0
              v3 = 0
            } else {
              v1 = 0
              v2 = 1
              v3 = 0
            }
            (key, Array[Any](r1(1), r2(1), new LongWritable(v1), new LongWritable(v2), new LongWritable(v3)))
          } else {
            (key, new Array[Any](0))
          }
        }
      } else {
        // A vertex with no kept out-edges proposes no candidates.
        Seq.empty.iterator
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(u, u, PrimitiveCategory.LONG, PrimitiveCategory.LONG, PrimitiveCategory.LONG)))
      .filter { case (key: GraphKey, item: Array[AnyRef]) => item.length > 0 }.makeGraphRdd().makeKVGraphRdd(Seq(0, 1))
      .groupByKey(degreeRDD.partitions.length, () => new TrianglePreAggrBuffer())
      //只保留第三条边确实存在的候选三角形
      .join(Seq(e.makeKVGraphRdd(Seq(0, 1))),
      (key, values) => {
        // A candidate (t1, t2) survives only when e also has a row keyed [t1, t2], the edge that
        // closes the triangle; its summed class counts are passed on without the pair.
        if (values(0).length > 0 && values(1).length > 0) {
          val left = values(0).head.asInstanceOf[Array[AnyRef]]
          Array((key, Array[Any](left(2), left(3), left(4)))).iterator
        } else {
          Seq.empty.iterator
        }
      }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.LONG, PrimitiveCategory.LONG, PrimitiveCategory.LONG)),
      Array(false, true)).makeGraphRdd().makeKVGraphRdd(Seq())
      .groupByKey(1, () => new TrianglePostAggrBuffer()).makeGraphRdd()
      //按每类三角形被重复计数的次数折算出三角形数目
      .mapPartitionsWithIndex((index, part) => {
      // Without a triangle the one partition is empty, and the count is 0.
      (if (part.hasNext) part else Iterator(Array.fill[AnyRef](3)(new LongWritable(0L)))).map {
        // Integer division drops remainders: counts one 4, two 4 and three 3 give 4 + 4/2 + 3/3 =
        // 7.
        case os: Array[AnyRef] =>
          val v1 = os(0).asInstanceOf[LongWritable].get()
          val v2 = os(1).asInstanceOf[LongWritable].get()
          val v3 = os(2).asInstanceOf[LongWritable].get()
          Array(new LongWritable(v1 + v2 / 2 + v3 / 3))
      }
    }, p => GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.LONG)))
  }
}
