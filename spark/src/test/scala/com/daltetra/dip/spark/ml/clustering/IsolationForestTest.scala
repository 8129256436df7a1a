package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.SparkLocal
import com.daltetra.dip.spark.ml.prediction.ModelUIData
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Anomaly detection of the clustering jobs on Spark: the isolated point falls in cluster 0, and is exported with its profiling values */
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

  @Test def anomalyWithAnEmptyProfilingValueIsReported(): Unit = {
    SparkLocal.configure()
    val ss = SparkSession.builder().getOrCreate()
    try {
      val points = (0 until 60).map(i => (i, Vectors.dense(i % 6 * 0.1, i / 6 * 0.1), "shop" + i % 3)) :+ ((60, Vectors.dense(50.0, 50.0), null))
      val df = ss.createDataFrame(points).toDF("id", "f", "shop")
      val model = new IsolationForest().setNTrees(50).setNSamples(32).setMaxDepth(8).setAnomalyProportion(0.02)
        .setSeed(7L).setFeaturesColumn("f").fit(df).setProfilingColumns(Array("shop"))
      val anomalies = ModelUIData.getAnomalies(model, df, Array("x", "y"), None)
      assertEquals(50.0, anomalies.data(0)(0))
      assertNull(anomalies.extra_profiling_data(0)(0))
      assertEquals(anomalies.scores(0).toString, anomalies.extra_profiling_data(0)(1))
    } finally {
      ss.stop()
    }
  }
}
