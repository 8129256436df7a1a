package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.analysis.model.prediction.{MetricParams, ResolvedClassicalPredictionCoreParams}
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.spark.SparkLocal
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.regression.LinearRegression
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The Spark lab's performance metrics: lift, log loss, probability densities and the regression scorer */
class PredictionMetricsTest {
  // (label, class-1 probability) by descending probability: 4 positives of 10, both top 2 rows positive
  private val scored = Seq(1 -> 0.9, 1 -> 0.8, 0 -> 0.7, 1 -> 0.6, 0 -> 0.5, 0 -> 0.4, 1 -> 0.3, 0 -> 0.2, 0 -> 0.1, 0 -> 0.05)

  private def withSpark(test: SparkSession => Unit): Unit = {
    SparkLocal.configure()
    val ss = SparkSession.builder().getOrCreate()
    try test(ss) finally ss.stop()
  }

  /** Lift at 20% is the top share's positive rate over the base rate (1 / 0.4), for the report and each lift bin; the
   *  densities of "actual is not this class" hold the other class's rows; a sure miss gives the worst log loss */
  @Test def binaryPerfLiftDensitiesAndLogLoss(): Unit = withSpark { ss =>
    val sc = ss.sparkContext
    val perf = ModelScorer.binaryClassificationPerf(sc.parallelize(scored.map { case (l, p) =>
      (l.toDouble, if (p > 0.5) 1.0 else 0.0, Vectors.dense(1 - p, p)) }), None, new MetricParams.CostMatrixWeights(), 0.2, IndexedSeq("no", "yes"), 0L)
    assertEquals(2.5, perf.tiMetrics.lift, 1e-9)
    assertEquals(2.5, perf.liftVizData.bins.get(1).bin_lift, 1e-9)
    val negatives = scored.filter(_._1 == 0).map(_._2).toSet
    assertTrue(negatives.contains(perf.densityData.get("yes").actualIsNotThisClassMedian), perf.densityData.get("yes").actualIsNotThisClassMedian.toString)

    val fixed = new BinaryClassificationFixedPerf(sc.parallelize(scored.map { case (l, p) => (p, l.toDouble) }), 0.5, 0.2)
    assertEquals(2.5, fixed.lift, 1e-9)
    assertEquals(Float.MaxValue.toDouble, new BinaryClassificationFixedPerf(sc.parallelize(Seq((0.0, 1.0), (0.5, 0.0))), 0.5, 0.5).logLoss, 1e-3)
  }

  /** Explained variance ignores a constant error (R2 here: 0.2): predictions one above the truth explain all its variance */
  @Test def explainedVarianceIgnoresAConstantError(): Unit = withSpark { ss =>
    import ss.implicits._
    val model = new LinearRegression().setRegParam(0.0).fit((1 to 4).map(x => (Vectors.dense(x), x.toDouble)).toDF("features", "label"))
    val data = (1 to 4).map(x => (Vectors.dense(x), x - 1.0)).toDF("features", "truth")
    val core = new ResolvedClassicalPredictionCoreParams()
    core.target_variable = "truth"
    core.prediction_type = PredictionType.REGRESSION
    def metric(m: MetricParams.EvaluationMetric) = {
      val params = new MetricParams()
      params.evaluationMetric = m
      Metrics.computeMetric(params, core, model, data)
    }
    assertEquals(1.0, metric(MetricParams.EvaluationMetric.EVS), 1e-6)
  }

  /** Of two features that split the classes alike, the F-test ranks first the one whose classes spread less: sums of squares
   *  2 in the small class for the first feature, 3 in the large class for the second */
  @Test def featureSelectionRanksTheLessSpreadFeatureFirst(): Unit = withSpark { ss =>
    import ss.implicits._
    val d = math.sqrt(0.15)
    val df = (Seq((Vectors.dense(0.0, 1.0), 0.0), (Vectors.dense(2.0, 1.0), 0.0)) ++
      (0 until 20).map(i => (Vectors.dense(10.0, if (i % 2 == 0) 10 + d else 10 - d), 1.0))).toDF("features", "label")
    val selection = new CorrelationSelector(PredictionType.BINARY_CLASSIFICATION).setNFeatures(1).setFeaturesColumn("features").fit(df)
    assertEquals(Vectors.dense(0.0), selection.transform(df).select("features").head.getAs[Vector](0))
  }
}
