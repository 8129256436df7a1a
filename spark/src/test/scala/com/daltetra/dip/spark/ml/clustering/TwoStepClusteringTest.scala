package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.SparkLocal
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The clustering jobs' two-step clustering: k-means preclusters, then the Ward hierarchy keeps the final clusters */
class TwoStepClusteringTest {
  @Test def asManyPreclustersAsClustersKeepsEachOne(): Unit = {
    SparkLocal.configure()
    val ss = SparkSession.builder().getOrCreate()
    try {
      val points = (0 until 20).map(i => (i, Vectors.dense(i % 2 * 10 + i / 2 * 0.1, i % 2 * 10.0)))
      val df = ss.createDataFrame(ss.sparkContext.parallelize(points, 2)).toDF("id", "f")
      val model = new TwoStepClustering(None, 7L).setKMeansClusters(2).setNIterations(20).setNClusters(2).setFeaturesCol("f").fit(df)
      val clusters = model.transform(df).select("id", "cluster").collect().map(r => r.getInt(0) -> r.getInt(1)).toMap
      assertEquals(Set(0, 1), clusters.values.toSet)
      assertTrue((0 until 20).forall(i => clusters(i) == clusters(i % 2)))
    } finally {
      ss.stop()
    }
  }
}
