package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams.OutliersHandlingMethod
import com.daltetra.dip.spark.SparkLocal
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The clustering jobs' k-means and Gaussian mixture: the far point found before training is given its own cluster k, or dropped */
class KMeansTest {
  @Test def outliersGetTheirOwnClusterOrAreDropped(): Unit = {
    SparkLocal.configure()
    val ss = SparkSession.builder().getOrCreate()
    try {
      val points = (0 until 30).map(i => (i, Vectors.dense(i % 2 * 10 + i % 5 * 0.1, i % 2 * 10 + i / 5 * 0.1))) :+ ((30, Vectors.dense(500.0, -500.0)))
      val df = ss.createDataFrame(ss.sparkContext.parallelize(points, 2)).toDF("id", "f")
      def outliers(method: OutliersHandlingMethod) = Some(new ClusterOutliersDetection(df, "f", "cluster", method, 2, 0.0))
      val train = outliers(OutliersHandlingMethod.DROP).get.filterOutliers(df)
      assertEquals(30, train.count())
      def clusters(transformed: org.apache.spark.sql.DataFrame) = transformed.select("id", "cluster").collect().map(r => r.getInt(0) -> r.getInt(1)).toMap

      val kmeans = clusters(new KMeans(2, 20, "f", outliers(OutliersHandlingMethod.CLUSTER), 7L).fit(train).transform(df))
      assertEquals(2, kmeans(30))
      assertEquals(Set(0, 1), (0 until 30).map(i => kmeans(i)).toSet)
      assertTrue((0 until 30).forall(i => kmeans(i) == kmeans(i % 2)))

      val mixture = clusters(new GaussianMixture(2, 50, outliers(OutliersHandlingMethod.DROP), "f", 7L).fit(train).transform(df))
      assertEquals((0 until 30).toSet, mixture.keySet)
      assertTrue((0 until 30).forall(i => mixture(i) == mixture(i % 2)) && mixture(0) != mixture(1))
    } finally {
      ss.stop()
    }
  }
}
