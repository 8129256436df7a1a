package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.SparkLocal
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Anomaly detection of the clustering jobs on Spark: the isolated point falls in cluster 0 */
class IsolationForestTest {
  @Test def isolatedPointIsTheAnomaly(): Unit = {
    SparkLocal.configure()
    val ss = SparkSession.builder().getOrCreate()
    try {
      val points = (0 until 60).map(i => (i, Vectors.dense(i % 6 * 0.1, i / 6 * 0.1))) :+ ((60, Vectors.dense(50.0, 50.0)))
      val df = ss.createDataFrame(points).toDF("id", "f")
      val model = new IsolationForest().setNTrees(50).setNSamples(32).setMaxDepth(8).setAnomalyProportion(0.02)
        .setSeed(7L).setFeaturesColumn("f").fit(df)
      val clusters = model.transform(df).select("id", "cluster").collect().map(r => r.getInt(0) -> r.getInt(1)).toMap
      assertEquals(0, clusters(60))
      assertTrue(clusters.count(_._2 == 0) <= 3, clusters.toString)
    } finally {
      ss.stop()
    }
  }
}
