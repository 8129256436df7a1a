/*
 * Flags outliers by over-clustering the data with Spark k-means and marking points whose nearest
 * centroid belongs to one of the smallest clusters. All fitting happens once, in the constructor.
 * The companion object supplies the nearest-centroid lookup and two Transformers that apply the
 * flag to each row. apply then drops flagged rows or relabels them, depending on method.
 */
package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams.OutliersHandlingMethod
import com.daltetra.dip.spark.compat._
import com.daltetra.dip.spark.ml.NoSchemaChange
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.clustering.{KMeans => SparkKMeans}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame}

class ClusterOutliersDetection(@transient private val data: DataFrame, featuresColumn: String, clusteringColumn: String, val method: OutliersHandlingMethod, minSize: Int, minPercent: Double) extends Serializable {

  // Over-cluster the data into many small clusters; the smallest ones are considered outliers
  private val (excluded, centroids) = {
    val n = data.count()
    // The cluster count is the row count's cube root, truncated: 1000 rows give 1000^0.333 ≈ 9.98,
    // so k = 9.
    val nSmallClusters = math.pow(n, 0.333).toInt
    val crowdedModel = new SparkKMeans().setK(nSmallClusters).setFeaturesCol(featuresColumn).setMaxIter(50).fit(data)
    // Each row's k-means prediction is counted per cluster, giving a map from cluster id to row
    // count that is collected on the driver.
    val countPerCluster = crowdedModel.transform(data).groupBy("prediction").count().collect().map(r => r.getAs[Int]("prediction") -> r.getAs[Long]("count")).toMap
    // Any cluster with fewer than minSize rows is excluded outright.
    val excludedBySize = countPerCluster.filter(_._2 < minSize).keySet
    val toExcludeCumulative = (minPercent * countPerCluster.values.sum).toLong
    // Smallest clusters first, as long as their cumulative size stays below the threshold
    val excludedCumulative = countPerCluster.toList.sortBy(_._2).scanLeft((-1, 0L))((x0, x1) => (x1._1, x0._2 + x1._2)).drop(1).takeWhile(_._2 < toExcludeCumulative).map(_._1).toSet
    (excludedBySize ++ excludedCumulative, crowdedModel.clusterCenters)
  }

  val foundOutliers = excluded.nonEmpty

  val flagger = {
    // The function holds the two values, not this detector: a detector holding a function that
    // holds the detector does not come back from Java serialization on the executors.
    val (excludedClusters, crowdedCentroids) = (excluded, centroids)
    (v: MLVector) => excludedClusters.contains(ClusterOutliersDetection.nearestCluster(v, crowdedCentroids))
  }

  /**
   * NONE returns the input unchanged; the other two methods run the matching Transformer.
   */
  def apply(dataset: DataFrameLike, nClusters: Int): DataFrame = this.method match {
    case OutliersHandlingMethod.NONE => dataset
    case OutliersHandlingMethod.DROP => filterOutliers(dataset)
    case OutliersHandlingMethod.CLUSTER => remapOutliers(dataset, nClusters)
  }

  def filterOutliers(d: DataFrame): DataFrame = filtering.transform(d)

  def remapOutliers(d: DataFrame, nClusters: Int): DataFrame = remapping(nClusters).transform(d)

  /**
   * Built once, on first use, and then reused; remapping builds a new Transformer on each call
   * because nClusters varies.
   */
  lazy val filtering: Transformer = new ClusterOutliersDetection.ClusterOutlierFiltering(flagger, featuresColumn)

  def remapping(nClusters: Int): Transformer = new ClusterOutliersDetection.ClusterOutlierRemapping(flagger, nClusters, featuresColumn, clusteringColumn)
}

object ClusterOutliersDetection extends Serializable {

  def nearestCluster(v: MLVector, centroids: Array[MLVector]): Int = {
    // Returns the index of the centroid with the smallest squared Euclidean distance; on a tie,
    // minBy keeps the earliest index.
    centroids.zipWithIndex.minBy { x => MLVectors.sqdist(v, x._1) }._2
  }

  // Flagged rows get the extra label nClusters
  private[ClusterOutliersDetection] class ClusterOutlierRemapping(flag: MLVector => Boolean, nClusters: Int, featuresColumn: String, clusteringColumn: String) extends Transformer with NoSchemaChange {
    val remapLabel = udf { (v: MLVector, l: Int) => if (flag(v)) nClusters else l }

    override def transform(dataset: DataFrameLike): DataFrame = {
      // Every column is kept in its original order and only the clustering column is replaced, so
      // names and order stay unchanged.
      dataset.select(dataset.columns.map {
        case label if label == clusteringColumn => remapLabel(dataset(featuresColumn), dataset(clusteringColumn)).as(clusteringColumn)
        case other => dataset(other)
      } : _*)
    }

    override def copy(extra: ParamMap): Transformer = defaultCopy(extra)

    override val uid: String = Identifiable.randomUID("outlier_remapping")
  }

  // Flagged rows are dropped
  private[ClusterOutliersDetection] class ClusterOutlierFiltering(flag: MLVector => Boolean, featuresColumn: String) extends Transformer with NoSchemaChange {
    override def transform(dataset: DataFrameLike): DataFrame = {
      // The UDF negates the flag, so where keeps only the rows that are not outliers.
      val filter = udf { v: MLVector => !flag(v) }
      dataset.where(filter(dataset(featuresColumn)))
    }

    override def copy(extra: ParamMap): Transformer = defaultCopy(extra)

    override val uid: String = Identifiable.randomUID("outlier_filtering")
  }

}
