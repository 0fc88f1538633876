/*
 * Computes a k-core number for every vertex of an undirected graph, given as (src, dst) rows, by
 * repeatedly removing the vertices of lowest degree from distributed graph RDDs. operatorSchema
 * has to run first: it checks the arguments and stores the vertex type and the half and mainCore
 * flags that operatorExecute reads. operatorExecute drops null edges, merges duplicate edges,
 * optionally mirrors each edge and collects the distinct vertices. It then loops: compute degrees,
 * find the smallest degree k, let getAllNodesToRemove gather the cascade of vertices that drop to
 * degree k or below, give them core k, and delete them and their edges. The loop state is
 * persisted each round, and the lineage is cut every checkpoint-frequency rounds.
 */
package io.zennenex.graph.algorithms

import java.util

import io.zennenex.graph._
import io.zennenex.graph.algorithms.GraphKCoresOperator.{MaxLongAggrBuffer, MinimumDegreeAggrBuffer}
import io.zennenex.graph.shuffle.GraphKey
import org.apache.hadoop.hive.ql.ErrorMsg
import org.apache.hadoop.hive.ql.exec.{Description, UDFArgumentException}
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory
import org.apache.hadoop.hive.serde2.objectinspector.{PrimitiveObjectInspector, StructField}
import org.apache.hadoop.io.{IntWritable, LongWritable}

/**
  * k-Core算法
  * 无向图
  * 返回图中的全部k-Core核上的节点和每个节点对应的核数
  * 输出列为(vertex, core), 只返回main-core时为(mainCore)
  */
@Description(
  name = "graph_kcore",
  value = "_FUNC_(src, dst, <half(Boolean) = false>, <mainCore(Boolean) = false>)\n"
    + "result column name: (vertex, core) | (mainCore)")
class GraphKCoresOperator extends GraphOperator {
  /**
   * nodeType, half and mainCore are set on the driver by operatorSchema and are marked transient,
   * so Java serialization of the operator leaves them out.
   */
  @transient
  var nodeType: PrimitiveCategory = _
  // 输入中每条边只给出一个方向时为true, 默认为false
  @transient
  var half: Boolean = false
  // 只返回main-core
  @transient
  var mainCore: Boolean = false

  /**
   * Accepts two to four arguments: the src and dst columns, whose primitive categories must match,
   * then optional constant booleans half and mainCore at positions 2 and 3, each read with a
   * default of false. With mainCore set the result is one INT column; otherwise it is (vertex,
   * core), with vertex typed like the inputs.
   */
  override def operatorSchema(inputOIs: Array[PrimitiveObjectInspector]): Array[GraphSchema] = {
    if (inputOIs.length < 2 || inputOIs.length > 4)
      throw new UDFArgumentException(ErrorMsg.ERROR_11301, "graph_kcore")
    if (inputOIs(0).getPrimitiveCategory != inputOIs(1).getPrimitiveCategory)
      throw new UDFArgumentException(ErrorMsg.ERROR_11300, "Type for vertices must be equal.")
    nodeType = inputOIs(0).getPrimitiveCategory
    half = getTypedConstant(GraphBoolean, inputOIs, 2, defaultValue = false)
    mainCore = getTypedConstant(GraphBoolean, inputOIs, 3, defaultValue = false)
    if(mainCore) {
      Array(GraphSchema("mainCore", GraphInt))
    }else {
      Array(GraphSchema("vertex", nodeType),
        GraphSchema("core", GraphInt))
    }
  }

  override def operatorExecute(rdd: GraphRDD): GraphRDD = {
    // rowOI and nodeType are copied into locals so the task closures below capture plain values
    // rather than this operator, whose fields are transient.
    val rowOI = rdd.rowOI

    // 1) initial filter nullValue
    val nodeType = this.nodeType
    // Only columns 0 and 1 are checked, so a row with either endpoint null is dropped before any
    // keying.
    val filterSeq = Seq(0, 1)
    val nonNullEdgeRdd = rdd.filter(row => {
      GraphRDD.isNotNull(row, rowOI, filterSeq)
    })

    // 2) initial graph partition and convert to Array[Any](srcNode, dstNode, 1)
    val edgeRdd = nonNullEdgeRdd.makeKVGraphRdd(Seq(0, 1))
      .mapKVPartitionsWithIndex((index, part) => {
        // Each row is keyed by (src, dst) and reduced to [src, dst, 1], so the groupByKey that
        // follows sees identical edges under one key.
        part.map{ case (key: GraphKey, row) =>
          val fields: util.List[_ <: StructField] = rowOI.getAllStructFieldRefs
          val srcField = fields.get(0)
          val srcNode = rowOI.getStructFieldData(row, srcField)
          val dstField = fields.get(1)
          val dstNode = rowOI.getStructFieldData(row, dstField)
          (key, Array[Any](srcNode, dstNode, new IntWritable(1)))
        }
      }, p => {
        GraphOperatorUtilities
          .createStandardStructOIFromInceptorType(Seq(nodeType, nodeType, GraphInt.inceptorType))
      })

    // 3.1) reduce by key to combine same key's edges and count multi-edge's weight
    val mergeEdgeRdd = edgeRdd.groupByKey(nonNullEdgeRdd.getReducerSize(nonNullEdgeRdd.partitions.length),
      () => new GraphCommonUtils.IntEdgeMergeAggrBuffer)

    // 3.2) if from DirectedGraph to UndirectedGraph
    val edgesRdd = if(half) {
      // emit every edge in both directions
      mergeEdgeRdd.mapPartitionsWithIndex((index, part) => {
        // With half set, each merged edge [u, v, w] yields both [u, v, w] and [v, u, w]. For
        // example, a->b becomes a->b plus b->a, so the later steps can treat the edge set as
        // symmetric in both modes.
        part.flatMap{ case (key: GraphKey, row: Array[Any]) =>
          Seq(Array(row(0), row(1), row(2)),
            Array(row(1), row(0), row(2)))
        }
      }, p => p)
    }else {
      // Without half, the input is expected to list both directions already, so the merged edges
      // are used as they are.
      mergeEdgeRdd.makeGraphRdd()
    }

    // 4) get vertices and combineByKey to remove same vertices
    val vertexRdd = edgesRdd.mapPartitionsWithIndex((index, part) => {
      // Every edge contributes both of its endpoints, and grouping on column 0 with
      // DistinctAggrBuffer leaves one row per vertex. A vertex with no non-null edge therefore
      // never reaches the output.
      part.flatMap { case edge: Array[Any] =>
        Seq(Array(edge(0)), Array(edge(1)))
      }
    }, p => {
      GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType))
    })
      .makeKVGraphRdd(Seq(0))
      // combineByKey to drop same vertices
      .groupByKey(edgesRdd.partitions.length, () => new GraphCommonUtils.DistinctAggrBuffer)

    // 5) create result vertexRdd with core
    var resultRdd: KVGraphRDD = vertexRdd
      .mapKVPartitionsWithIndex((index, part) => {
      // Every vertex starts with core 0, and the loop overwrites that value when the vertex is
      // removed.
      part.map{ case (key: GraphKey, row: Array[Any]) =>
        (key, row :+ new IntWritable(0))
      }
    }, p =>
    GraphOperatorUtilities.createStandardStructOIFromInceptorType(
      Seq(nodeType, PrimitiveCategory.INT)))

    // 6) check and persist variables that would be used in the following steps
    var tmpVertexRdd = vertexRdd
    var tmpEdgesRdd = edgesRdd
    // remaining starts at 1 only so the loop is entered; after each round it holds the real count
    // of vertices left.
    var remaining = 1L
    var i = 0
    // i counts rounds, so every checkPointFrequency-th round persists with clearDependency and
    // cuts the lineage that the repeated joins keep growing.
    val checkPointFrequency = resultRdd.getCheckPointFrequency
    while(remaining > 0) {
      // 6.1) compute the vertices' degree
      // (vertex, degree)
      // The edges hold both directions in either mode, so destinations alone give each degree.
      val degreeRdd = GraphDegreesOperator.calculateDegrees(tmpVertexRdd, tmpEdgesRdd, true,
        "both", nodeType)

      // 6.2) get current minimum degree
      val minDegree = getCurrentMinDegree(degreeRdd)
      GraphCommonUtils.log.info("minDegree: " + minDegree + "\n")

      // 6.3) divide remaining vertices into core-vertex and remaining vertex
      val (remainingVertexRdd, coreVertexRdd) = if(minDegree == 0) {
        // A minimum degree of 0 needs no cascade: the degree-0 vertices form this round's removed
        // set with core 0. The rest stay, cut back by row.init to the single vertex column.
        val remainingRdd = degreeRdd.filter{ case row: Array[Any] =>
          row(1).asInstanceOf[IntWritable].get > 0
        }.mapPartitionsWithIndex((index, part) => {
          part.map{ case row: Array[Any] =>
            row.init
          }
        }, p => {
          GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType))
        })
        val coreRdd = degreeRdd.filter{ case row: Array[Any] =>
          row(1).asInstanceOf[IntWritable].get == 0
        }.makeKVGraphRdd(Seq(0))
        (remainingRdd, coreRdd)
      } else {
        // vertices to delete in this round
        val removedRdd = getAllNodesToRemove(degreeRdd, tmpVertexRdd, tmpEdgesRdd, minDegree)
        // Left anti-join by vertex key: a vertex stays only when removedRdd has no row for it,
        // that is, when values(1) is empty.
        val remainingRdd = tmpVertexRdd.join(Seq(removedRdd), (key, values) => {
          if(values(1).length == 0) {
            values(0).iterator.map { case row: Array[_] => (key, row) }
          }else {
            Seq.empty.iterator
          }
        }, p => {
          GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType))
        })
          .makeGraphRdd()
        (remainingRdd, removedRdd)
      }

      // 6.4) update tmpVertexRdd and tmpEdgesRdd
      tmpVertexRdd = remainingVertexRdd.makeKVGraphRdd(Seq(0))
      // Edges are keyed first by src and then by dst, and each time anti-joined with the removed
      // set, so an edge goes if either endpoint was removed this round.
      tmpEdgesRdd = tmpEdgesRdd.makeKVGraphRdd(Seq(0))
        // filter src
        .join(Seq(coreVertexRdd), (key, values) => {
        if(values(1).length == 0) {
          values(0).iterator.map((key, _))
        }else {
          Seq.empty.iterator
        }
      }, p => p)
        .makeGraphRdd()
        .makeKVGraphRdd(Seq(1))
        // filter dst
        .join(Seq(coreVertexRdd), (key, values) => {
        if(values(1).length == 0) {
          values(0).iterator.map((key, _))
        }else {
          Seq.empty.iterator
        }
      }, p => p)
        .makeGraphRdd()

      // 6.5) set the core number of the removed vertices in resultRdd
      resultRdd = resultRdd.join(Seq(coreVertexRdd), (key, values) => {
        // Vertices in this round's removed set get core minDegree, and every other vertex keeps
        // its earlier value. For example, a round with minDegree 2 that removes {x, y} turns (x,
        // 0) and (y, 0) into (x, 2) and (y, 2).
        if(values(1).length > 0) {
          values(0).iterator.map { case row: Array[Any] =>
            (key, Array[Any](row(0), new IntWritable(minDegree)))
          }
        } else {
          values(0).iterator.map((key, _))
        }
      }, p => p)

      // 6.6) let the tmp_vertex_rdd persist(renew RDD lineage) every set number of times
      remaining = tmpVertexRdd.mapPartitionsWithIndex((index, part) => {
        // Each partition emits its size, CountLongAggrBuffer sums the sizes in a single group
        // under an empty key, and first() brings the total to the driver. This also forces the
        // round to be computed, and the loop ends once the total is 0.
        Seq(Array(new LongWritable(part.size))).iterator
      }, p => {
        GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.LONG))
      }).makeKVGraphRdd(Seq())
        .groupByKey(1, () => new GraphCommonUtils.CountLongAggrBuffer).makeGraphRdd().rdd
        .mapPartitionsWithIndex((index, part) => {
          part.map(row => row.asInstanceOf[Array[_]](0).asInstanceOf[LongWritable].get)
        }).first()
      i += 1
      if( i % checkPointFrequency == 0) {
        tmpVertexRdd.persist(clearDependency = true)
        tmpEdgesRdd.persist(clearDependency = true)
        resultRdd.persist(clearDependency = true)
      }else {
        tmpVertexRdd.persist()
        tmpEdgesRdd.persist()
        resultRdd.persist()
      }
    }
    // Rows become (core, 1) and are summed per core. Then all (core, count) rows go into one
    // group, where MaxLongAggrBuffer keeps the core with the largest count, and init drops the
    // count. For example, cores a:1, b:1, c:2 give (1,2) and (2,1), and the result is 1.
    if (mainCore) {
      resultRdd.makeGraphRdd().mapPartitionsWithIndex((index, part) => {
        // (core, 1)
        part.map{ case row: Array[Any] =>
          Array[Any](row(1), new LongWritable(1L))
        }
      }, p => {
        GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.INT, PrimitiveCategory.LONG))
      }).makeKVGraphRdd(Seq(0))
        // sum(1) group by core
        .groupByKey(resultRdd.partitions.length, () => new GraphCommonUtils.LongDegreeAggrBuffer).makeGraphRdd()
        // (core, count(core))
        .makeKVGraphRdd(Seq())
        // find max count(core)'s core
        .groupByKey(1, () => new MaxLongAggrBuffer).makeGraphRdd()
        .mapPartitionsWithIndex((index, part) => {
          part.map(row => row.asInstanceOf[Array[_]].init)
        }, p => {
          GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.INT))
        })
    }
    else {
      resultRdd.makeGraphRdd()
    }
  }

  /**
   * Drops the vertex column, sends every degree to one group under an empty key, and lets
   * MinimumDegreeAggrBuffer keep the smallest, which first() returns to the driver. For example,
   * degrees 3, 1, 2 give 1.
   */
  def getCurrentMinDegree(rdd: GraphRDD): Int  = {
    rdd.mapPartitionsWithIndex((index, part) => {
      part.map{ case row: Array[Any] =>
        row.tail
      }
    }, p => {
      GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.INT))
    }).makeKVGraphRdd(Seq())
      .groupByKey(1, () => new MinimumDegreeAggrBuffer).makeGraphRdd().rdd
      .mapPartitionsWithIndex((index, part) => {
        part.map(row => row.asInstanceOf[Array[_]](0).asInstanceOf[IntWritable].get)
      }).first()
  }

  // 从度等于minDegree的顶点开始, 反复加入去掉这些顶点后剩余度不大于minDegree的邻居, 直到没有新顶点加入
  def getAllNodesToRemove(degreeRdd: GraphRDD, vertexRdd: KVGraphRDD,
                          edgeRdd: GraphRDD, minDegree: Int): KVGraphRDD = {
    // The seed set is every vertex whose degree equals minDegree, and remaining counts the
    // vertices added by the latest round, starting with this seed. For example, in a star with
    // centre c and leaves a and b, minDegree is 1 and the seed is {a, b}. c has 2 set neighbours,
    // so 2-2=0 ≤ 1 and c joins; the next round adds nothing and {a, b, c} is returned.
    var tmpVertexRdd = degreeRdd.filter{ case row: Array[Any] =>
      row(1).asInstanceOf[IntWritable].get == minDegree
    }.makeKVGraphRdd(Seq(0))
    var remaining = tmpVertexRdd.mapPartitionsWithIndex((index, part) => {
      Seq(Array(new LongWritable(part.size))).iterator
    }, p => {
      GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.LONG))
    }).makeKVGraphRdd(Seq())
      .groupByKey(1, () => new GraphCommonUtils.CountLongAggrBuffer).makeGraphRdd().rdd
      .mapPartitionsWithIndex((index, part) => {
        part.map(row => row.asInstanceOf[Array[_]](0).asInstanceOf[LongWritable].get)
      }).first()
    var i = 0
    val checkPointFrequency = tmpVertexRdd.getCheckPointFrequency
    while(remaining > 0) {
      // For each edge whose src is in the set, emits (dst, 1) keyed by dst, one row per edge from
      // a set member to that neighbour.
      val edgeDstRdd = edgeRdd.makeKVGraphRdd(Seq(0))
        .join(Seq(tmpVertexRdd), (key: GraphKey, values: Array[Seq[_]]) => {
          if (values(1).length > 0) {
            values(0).map { edge =>
              (key, Array[Any](edge.asInstanceOf[Array[_]](1), new IntWritable(1)))
            }.iterator
          } else {
            Seq.empty.iterator
          }
        }, p => {
          GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, GraphInt.inceptorType))
        })
        .makeGraphRdd().makeKVGraphRdd(Seq(0))
      // Does the same for edges whose dst is in the set, emitting (src, 1) keyed by src.
      val edgeSrcRdd = edgeRdd.makeKVGraphRdd(Seq(1))
        .join(Seq(tmpVertexRdd), (key, values) => {
          if (values(1).length > 0) {
            values(0).map { edge =>
              (key, Array[Any](edge.asInstanceOf[Array[_]](0), new IntWritable(1)))
            }.iterator
          } else {
            Seq.empty.iterator
          }
        }, p => {
          GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(nodeType, GraphInt.inceptorType))
        })
        .makeGraphRdd().makeKVGraphRdd(Seq(0))
      // Union Edge RDD:
      // 首先将原有顶点的度复制一份，然后将边RDD的src和dst展开聚合，根据边RDD中顶点出现做差
      val unionRdd = edgeSrcRdd.join(Seq(edgeDstRdd), (key, values) => {
        // Each vertex takes its rows from edgeSrcRdd when that side has any, otherwise from
        // edgeDstRdd, never from both. Since the edges are stored in both directions, both sides
        // hold the same rows, so using one avoids counting each edge twice before
        // IntDegreeAggrBuffer reduces them per vertex.
        if (values(0).length == 0) {
          values(1).iterator.map((key, _))
        } else {
          values(0).iterator.map((key, _))
        }
      }, p => p)
        .makeGraphRdd().makeKVGraphRdd(Seq(0))
        .groupByKey(edgeSrcRdd.partitions.length, () => new GraphCommonUtils.IntDegreeAggrBuffer)
      // vertices newly added to the set in this round
      val newVertexRdd = degreeRdd.makeKVGraphRdd(Seq(0))
        .join(Seq(unionRdd), (key, values) => {
          if(values(1).length == 0) {
            Seq.empty.iterator
          }else {
            // Each side has one row per vertex, so head is enough. remainingDegree is the degree
            // minus the number of set neighbours: degree 3 with 2 neighbours in the set gives 1,
            // which passes the filter when minDegree is 1.
            val left = values(0).head.asInstanceOf[Array[_]]
            val right = values(1).head.asInstanceOf[Array[_]]
            val remainingDegree = left(1).asInstanceOf[IntWritable].get -
              right(1).asInstanceOf[IntWritable].get
            Seq((key, Array[Any](left(0), new IntWritable(remainingDegree)))).iterator
          }
        }, p => p)
        // TODO: opt the following filter's position
        .filter{ case (key: GraphKey, row: Array[Any]) =>
          row(1).asInstanceOf[IntWritable].get <= minDegree
        }
        // drop vertices already in the current set
        .join(Seq(tmpVertexRdd), (key, values) => {
          // Anti-join with the current set, so only vertices not yet collected count as new.
          if(values(1).length == 0) {
            values(0).map((key, _)).iterator
          }else {
            Seq.empty.iterator
          }
        }, p => p)
      // tmp_vertex_rdd其实是当前需要移除的顶点集合
      tmpVertexRdd = newVertexRdd
        // merge with the current set
        .join(Seq(tmpVertexRdd), (key, values) => {
          // Union of the new and current vertices: a vertex takes its newVertexRdd row when one
          // exists, otherwise the set's own row.
          if(values(0).length == 0) {
            values(1).iterator.map((key, _))
          }else {
            values(0).iterator.map((key, _))
          }
        }, p => p)
      // The loop stops when a round adds no vertex, which means the set has stopped growing.
      remaining = newVertexRdd.mapPartitionsWithIndex((index, part) => {
        Seq(Array(new LongWritable(part.size))).iterator
      }, p => {
        GraphOperatorUtilities.createStandardStructOIFromInceptorType(Seq(PrimitiveCategory.LONG))
      }).makeKVGraphRdd(Seq())
        .groupByKey(1, () => new GraphCommonUtils.CountLongAggrBuffer).makeGraphRdd().rdd
        .mapPartitionsWithIndex((index, part) => {
          part.map(row => row.asInstanceOf[Array[_]](0).asInstanceOf[LongWritable].get)
        }).first()
      i += 1
      if( i % checkPointFrequency == 0) {
        tmpVertexRdd.persist(clearDependency = true)
      }else {
        tmpVertexRdd.persist()
      }
    }
    // Rows are keyed by vertex, and operatorExecute uses only those keys for its anti-joins and
    // core assignment.
    tmpVertexRdd
  }
}

object GraphKCoresOperator {
  /**
   * Keeps the element with the strictly largest count seen, so on a tie the first one merged wins.
   * If no count is above 0, elem stays null and size stays 0.
   */
  class MaxLongAggrBuffer extends GraphAggrBuffer {
    var elem: Any = _
    var size: Long = 0L

    override def merge(o: scala.Any): Unit = {
      val items = o.asInstanceOf[Array[Any]]
      val newSize = items(1).asInstanceOf[LongWritable].get
      if(newSize > size) {
        elem = items(0)
        size = newSize
      }
    }

    override def finishedAndGetResult(): scala.Any = {
      Array(elem, new LongWritable(size))
    }
  }

  /**
   * Starts at Int.MaxValue so the first merged degree always replaces it; with no input it reports
   * Int.MaxValue.
   */
  class MinimumDegreeAggrBuffer extends GraphAggrBuffer {
    var min: Int = Int.MaxValue

    override def merge(o: scala.Any): Unit = {
      val t = o.asInstanceOf[Array[Any]](0).asInstanceOf[IntWritable].get
      min = math.min(min, t)
    }

    override def finishedAndGetResult(): scala.Any = {
      Array(new IntWritable(min))
    }
  }
}
