package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.SparkLocal
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The clustering model's metrics and profile: two clusters of two points on one variable, and one outlier in the last cluster */
class ClusteringStatisticsTest {
  @Test def metricsAndHistogramOfTwoClustersAndAnOutlier(): Unit = {
    SparkLocal.configure()
    val ss = SparkSession.builder().getOrCreate()
    try {
      val points = ss.sparkContext.parallelize(Seq((0, 0.0), (0, 2.0), (1, 10.0), (1, 12.0), (2, 100.0)), 2)
      val x = (p: (Int, Double)) => Vectors.dense(p._2)
      val stats = new ClusteringStatistics[(Int, Double)](points, x, _ => Array[Int](), x, _ => Vectors.dense(Array[Double]()),
        IndexedSeq("x"), IndexedSeq(), IndexedSeq("x"), IndexedSeq(), IndexedSeq(), _._1, IndexedSeq("cluster_0", "cluster_1", "cluster_outliers"))

      // each point lies 1 from its cluster's mean (1 and 11); the outlier is left out
      assertEquals(4.0, stats.inertia, 1e-9)
      // mean squared distances: 2 to the own cluster, 122 or 82 to the other one
      assertEquals((120.0 / 122 + 80.0 / 82) / 2, stats.silhouette, 1e-9)
      // the outlier is the maximum, counted in the histogram's last bin
      val histogram = stats.profile.elements(0).global.asInstanceOf[Profiles.NumericalProfiling].distribution.asInstanceOf[Profiles.NumericalDistribution]
      assertEquals(Seq(1, 1, 1, 1, 1), histogram.distribution.filter(_ > 0))
      assertEquals(1, histogram.distribution.last)
    } finally {
      ss.stop()
    }
  }
}
