/*
 * Fits a two-step clustering model: a KMeans precluster over the features column, then Ward
 * clustering that merges those preclusters into getNClusters final clusters. For each precluster,
 * StatAggregator gathers the feature sums, sums of squares and the vector count. These become the
 * centroids, squares and weights that Ward clustering works on. The training frame is held
 * persisted while this runs, and the model combines the KMeans and Ward results.
 */
package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.compat.{DataFrameLike, MLVector}
import com.daltetra.dip.spark.ml.{ClusteringSchema, HasFeaturesCol, withPersisted}
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.param.{Param, ParamMap, Params}
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.ml.linalg.Vector

object TwoStepClustering extends Serializable {
  // Per-feature running sums and sums of squares, with the number of vectors seen
  class StatAggregator(var count: Long, val sum: Array[Double], val squareSum: Array[Double]) extends Serializable {
    def this(n: Int) = this(0L, Array.fill[Double](n)(0.0), Array.fill[Double](n)(0.0))

    val size = sum.size

    /**
     * Mutates and returns this, as the aggregateByKey seqOp allows; e.g. vector (1,2) on a fresh
     * aggregator gives sum (1,2), squareSum (1,4), count 1.
     */
    def accept(v: MLVector): StatAggregator = {
      var i = 0
      while (i < size) {
        val x = v(i)
        squareSum(i) += x * x
        sum(i) += x
        i += 1
      }
      count += 1
      this
    }

    /**
     * Adds the other aggregator's totals into this one; other must have at least size entries.
     */
    def merge(other: StatAggregator): StatAggregator = {
      var i = 0
      while (i < size) {
        squareSum(i) += other.squareSum(i)
        sum(i) += other.sum(i)
        i += 1
      }
      count += other.count
      this
    }
  }
}

trait TwoStepParameters extends Params {

  private val kmeansClusters: Param[Int] = new Param[Int](this, "kmeans_clusters", "Number of clusters for KMeans preclustering")
  def getKMeansClusters: Int = $(kmeansClusters)
  def setKMeansClusters(k: Int): this.type = set(kmeansClusters, k)

  private val nIterations: Param[Int] = new Param[Int](this, "n_iterations", "Number of iterations for KMeans preclustering")
  def getNIterations: Int = $(nIterations)
  def setNIterations(n: Int): this.type = set(nIterations, n)

  private val nClusters: Param[Int] = new Param[Int](this, "n_clusters", "Actual number of clusters in the final hierarchy")
  def getNClusters: Int = $(nClusters)
  def setNClusters(n: Int): this.type = set(nClusters, n)

}

class TwoStepClustering(private[this] val outlierModel:Option[ClusterOutliersDetection], private[this] val seed: Long = 1337L, override val uid: String = Identifiable.randomUID("two_step_clustering"))
  extends Estimator[TwoStepClusteringModel] with TwoStepParameters with ClusteringSchema with HasFeaturesCol {

  import TwoStepClustering._

  override def fit(dataset: DataFrameLike): TwoStepClusteringModel = {

    withPersisted(dataset.toDF) { train =>
      val kmeans = new KMeans(getKMeansClusters, getNIterations, $(featuresCol), outlierModel, seed).fit(train)
      // Feature count comes from the first row, so every vector must share that size, and first()
      // fails on an empty dataset.
      val nVar = train.first().getAs[Vector]($(featuresCol)).size
      // Sorting by cluster id keeps centroids, squares and weights aligned index by index for the
      // Ward step.
      val statsByCluster = kmeans.transform(train).rdd
        .map { r =>
          (r.getAs[Int]("cluster"), r.getAs[Vector]($(featuresCol)))
        }.aggregateByKey(new StatAggregator(nVar))({ case (u, v) => u.accept(v) }, { case (u1, u2) => u1.merge(u2) })
        .collectAsMap().toIndexedSeq.sortBy(_._1).map(_._2)

      train.unpersist()

      // Centroid is the per-feature mean: sum (4,6) over count 2 gives (2,3).
      val centroids = statsByCluster.map(s => s.sum.map(_ / s.count).toIndexedSeq)
      val weights = statsByCluster.map(_.count.toDouble)
      val squares = statsByCluster.map(_.squareSum.toIndexedSeq)
      val ward = new WardClustering(centroids, squares, weights, getNClusters).fit
      new TwoStepClusteringModel(uid, kmeans, ward).setParent(this)
    }

  }

  override def copy(extra: ParamMap): Estimator[TwoStepClusteringModel] = defaultCopy(extra)
}
