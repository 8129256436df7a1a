package com.daltetra.dip.spark.ml.clustering

import java.util.Random

import scala.collection.immutable.IndexedSeq
import scala.collection.mutable
import scala.reflect.ClassTag

import org.apache.spark.ml.Estimator
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.rdd.RDD

import com.daltetra.dip.spark.compat.{DataFrameLike, MLVector}
import com.daltetra.dip.spark.ml.TDigest
import com.daltetra.dip.spark.ml.clustering.IsolationForest.{Leaf, Node, Tree}

/**
 * Isolation Forest for anomaly detection.
 */
class IsolationForest(override val uid: String = Identifiable.randomUID("isolation_forest")) extends Estimator[IsolationForestModel]
  with IsolationForestParams {

  /** Creates samples of the input data for growing the isolation tree.
    * Sampling is done without replacement, with one reservoir per sample in each partition.
  */
  def createSamples[T: ClassTag](data: RDD[T], nSamples: Int, seed: Random): IndexedSeq[IndexedSeq[T]] = {

    def createPartitionSampleSizes(total: Int, partitionCounts: Map[Int, Int]) = {
      var remainingPopulation = total
      var samplesTaken = 0
      var remainingSamples = getNSamples
      val sampleMap = new mutable.HashMap[Int, Int]()
      for {i <- partitionCounts.keys} {
        val partitionSize = partitionCounts(i)
        // samples from this partition are drawn from a hypergeometric distribution parameterized by:
        // - the number of samples left
        // - the size of this partition
        // - the size of the remaining population
        // This way, the sum of samples across all partitions is exactly equal to getNSamples
        val taken = new breeze.stats.distributions.HypergeometricDistribution(remainingPopulation, remainingSamples, partitionSize).draw()
        samplesTaken = samplesTaken + taken
        remainingSamples = remainingSamples - taken
        remainingPopulation = remainingPopulation - partitionSize
        sampleMap.put(i, taken)
      }
      sampleMap.toMap
    }

    // Use at most [Integer.MaxValue] items. That should be plenty.
    val count = data.count()
    val dataToSample = if (count > Integer.MAX_VALUE) {
      data.sample(false, 0.15 * Integer.MAX_VALUE / count, getSeed)
    } else {
      data
    }
    val partitionCounts = dataToSample.mapPartitionsWithIndex { case (i, it) =>
      Iterator((i, it.size))
    }.collect().toMap
    val total = dataToSample.count().toInt
    val sampleSizes = (0 until nSamples).map { _ => createPartitionSampleSizes(total, partitionCounts) }
    // Regroups the sizes from per-sample maps into one size list per partition, with sample j at
    // index j.
    val sampleSizes1 = partitionCounts.keys.map { i => (i, sampleSizes.map { x => x(i) }) }.toMap
    dataToSample.mapPartitionsWithIndex { case (i, it) =>
      val sizes = sampleSizes1(i)
      // Each partition keeps one reservoir per sample, so every partition emits the same number of
      // reservoirs.
      val reservoirs = sizes.map { case s => Array.ofDim[T](s) }
      var ct = 0
      for (t <- it) {
        for (j <- sizes.indices) {
          if (ct < sizes(j)) {
            reservoirs(j)(ct) = t
          } else {
            // Reservoir sampling: the item ct + 1 replaces a random slot with probability size /
            // (ct + 1). Each reservoir draws its own index.
            val index = seed.nextInt(ct + 1)
            if (index < sizes(j)) {
              reservoirs(j)(index) = t
            }
          }
        }
        ct = ct + 1
      }
      // The transpose gathers reservoir j from every partition, and the flatten joins them into
      // sample j.
      Iterator(reservoirs.map { case r => r.toIndexedSeq })
    }.collect().toIndexedSeq.transpose.map { x => x.flatten }
  }

  /** Builds one isolation tree on a sample of input data. */
  private def buildTree(data: IndexedSeq[IndexedSeq[Double]], seed: Random): Tree = {

    /** Selects a feature and split point for each node to split. */
    def sampleSplits(points: IndexedSeq[(IndexedSeq[Double], Long)]): scala.collection.immutable.Map[Long, (Int, Double)] = points.groupBy(_._2).flatMap {
      case (id, points) =>
        // filter out constant features
        val validFeatures = points.map(_._1).transpose.map(_.distinct).zipWithIndex.filter(_._1.size > 1)
        if (validFeatures.isEmpty) {
          None
        } else {
          val ft = validFeatures(seed.nextInt(validFeatures.size))._2
          val values = points.map { case (v, node) => v(ft) }
          val max = values.max
          val min = values.min
          if (max == min) {
            None
          } else {
            val th = min + seed.nextDouble() * (max - min)
            Some(id -> (ft, th))
          }
        }
    }

    /** Average path length for an unsuccessful BST search. */
    def c(n: Long) = {
      2 * (math.log(n - 1) + 0.5772156649) - 2.0 * (n - 1.0) / n
    }

    /** Recursive function that converts the tree encoded in Maps to a Tree datastructure */
    def nodify(i: Long, labels: Map[Long, Double], allSplits: Map[Long, (Int, Double)]): Tree = {
      // Labels hold only the final node ids, and every other id reached here was split.
      if (labels.contains(i)) {
        Leaf(labels(i))
      } else {
        val (f, s) = allSplits(i)
        Node(f, s, nodify(2 * i + 1, labels, allSplits), nodify(2 * i + 2, labels, allSplits))
      }
    }

    // Initialize one big cluster containing the entire sample
    var allSplits = Map[Long, (Int, Double)]()
    var counts = Map[Long, Long](0L -> data.size.toLong)
    var withNode = data.map(_ -> 0L)
    // ids are assigned such as id(children) = 2 * id(parent) + {1, 2}
    var i = 0
    // We split only as many times as necessary to isolate every point in the sample.
    while (i < getMaxDepth && counts.values.max > 1) {
      val splits = sampleSplits(withNode)
      allSplits ++= splits
      withNode = withNode.map {
        case (v, id) if splits.contains(id) =>
          val (f, s) = splits(id)
          val newId = if (v(f) <= s) 2 * id + 1 else 2 * id + 2
          v -> newId
        case a => a
      }
      // Only ids that still hold points are kept. These become the leaves.
      counts = withNode.map(_._2).view.groupBy(identity).mapValues(_.size.toLong)
      i = i + 1
    }

    val norm = c(counts.values.sum)
    val labels = counts.map {
      case (id, ct) =>
        // This is the level of the id in the heap numbering. Example: id 0 gives 0, ids 1-2 give
        // 1, and ids 3-6 give 2.
        val depth = math.floor(math.log(id + 1) / math.log(2))
        val h = if (ct == 1) { // external node
          depth
        } else { // several points left in this node
          // Adds the expected remaining depth for the points that were never separated.
          depth + c(ct)
        }
        // h is the average depth if the point was isolated
        // score = 0.5 - 2.0 ^ (- average(h(v)) / c(sample size))
        id -> (h / norm)
    }

    nodify(0L, labels, allSplits)

  }

  def computeThreshold(rdd: RDD[MLVector], trees: IndexedSeq[Tree]): Double = {
    val scores = rdd
      .map { v => 0.5 - math.pow(2.0, -trees.map(_.predict(v)).sum / trees.length) }
    // Use the TDigest algorithm for approximate quantiles
    val td = TDigest(scores, 100)
    // Example: a proportion of 0.1 puts roughly 10% of the training rows below the threshold.
    td.quantile(getAnomalyProportion)
  }

  override def fit(dataset: DataFrameLike): IsolationForestModel = {
    val data = dataset.toDF
      .rdd
      .map { row => row.getAs[MLVector](getFeaturesColumn) }
      .cache()

    // One Random drives both sampling and every tree, so the result depends on getSeed and on the
    // tree order.
    val seed = new Random(getSeed)
    val trees = createSamples(data, getNTrees, seed).map { d =>
      buildTree(d.map(_.toArray.toIndexedSeq), seed)
    }

    val threshold = computeThreshold(data, trees)
    data.unpersist()

    copyValues(new IsolationForestModel(uid, trees, threshold)).setParent(this)

  }

  override def copy(extra: ParamMap): Estimator[IsolationForestModel] = defaultCopy(extra)

}

object IsolationForest extends Serializable {

  sealed trait Tree {

    def predict(v: IndexedSeq[Double]): Double = this match {
      case Leaf(c) => c
      case t: Node =>
        if (t.goesLeft(v)) {
          t.left.predict(v)
        } else {
          t.right.predict(v)
        }
    }

    def predict(v: MLVector): Double = this match {
      case Leaf(c) => c
      case t: Node =>
        if (t.goesLeft(v)) {
          t.left.predict(v)
        } else {
          t.right.predict(v)
        }
    }

    def toIndexedList(d: Int): List[(Int, String)] = this match {
      case Leaf(v) =>
        List((d, s"Leaf($v)"))
      case t: Node =>
        List((d, s"Node(${t.feature}, ${t.value})")) ++
          t.left.toIndexedList(d + 1) ++
          t.right.toIndexedList(d + 1)
    }

    override def toString = {
      val lines = toIndexedList(0).map { case (i, s) => ("\t" * i) + s }
      lines.mkString("\n")
    }

  }

  case class Node(feature: Int, value: Double, left: Tree, right: Tree) extends Tree {
    def goesLeft(v: MLVector): Boolean = {
      v(feature) < value
    }
    def goesLeft(v: IndexedSeq[Double]): Boolean = {
      v(feature) < value
    }
  }

  case class Leaf(label: Double) extends Tree

}
