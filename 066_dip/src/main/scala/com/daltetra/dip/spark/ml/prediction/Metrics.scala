/*
 * Builds a scoring function that runs a Spark ML model over a DataFrame and reduces the result to
 * one Double for a chosen evaluation metric. The scorer pairs the target column with either the
 * prediction or the class-probability vector and sends those pairs to a regression, binary or
 * multiclass scorer according to the prediction type. getScorer also records whether larger scores
 * are better, and computeMetric builds a scorer and applies it in one call.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.analysis.model.prediction.MetricParams.EvaluationMetric._
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.analysis.model.prediction.{MetricParams, ResolvedClassicalPredictionCoreParams}
import org.apache.spark.ml.Model
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame

object Metrics {

  /**
   * Carries the metric direction beside the function so that code comparing models knows whether
   * to keep the highest or the lowest score.
   */
  case class Scorer(scorer: (Model[_], DataFrame) => Double, largerIsBetter: Boolean) {
    def apply(m: Model[_], df: DataFrame) = scorer(m, df)
  }

  def getScorer(metricParams: MetricParams, coreParams: ResolvedClassicalPredictionCoreParams): Scorer = {
    val target = coreParams.target_variable
    val predictionType = coreParams.prediction_type
    val metric = metricParams.evaluationMetric
    // The direction is resolved when the scorer is built, so CUSTOM throws here, before any model
    // is transformed; error and loss metrics map to false.
    val largerIsBetter = metric match {
      case LOG_LOSS | MAPE | MAE | MSE | RMSE | RMSLE => false
      case CUSTOM =>
        throw new IllegalArgumentException("unsupported")
      case ACCURACY | RECALL | PRECISION | F1 | COST_MATRIX | CUMULATIVE_LIFT | ROC_AUC | AVERAGE_PRECISION | EVS | R2 => true
    }
    // The prediction type is matched inside the closure, so an unsupported type only throws when
    // the scorer is applied.
    Scorer((m, d) => predictionType match {
      case PredictionType.REGRESSION =>
        scoreRegression(transform[Double]("prediction", m, d, target), metric)
      case PredictionType.BINARY_CLASSIFICATION =>
        // Keeps only the probability at index 1, so each probability vector must have at least two
        // entries.
        scoreBinaryClassification(transform[Vector]("probability", m, d, target).map { case (t, p) => (t, p(1)) }, metricParams, metric)
      case PredictionType.MULTICLASS =>
        scoreMulticlass(
          transform[Vector]("probability", m, d, target).map { case (t, p) =>
            val arr = p.toArray
            (t, arr.view.zipWithIndex.maxBy(_._1)._2.toDouble, arr) // for each tuple, return (truth, predicted, probabilities)
          }, metric)
      case _ => throw new IllegalArgumentException(s"Unsupported prediction type: $predictionType")
    }, largerIsBetter)
  }

  def computeMetric(
    metricParams: MetricParams,
    coreParams: ResolvedClassicalPredictionCoreParams,
    model: Model[_],
    data: DataFrame) = getScorer(metricParams, coreParams).apply(model, data)

  // pairs the target column with the given output column of the transformed data
  private def transform[T](outColumn: String, model: Model[_], dataFrame: DataFrame, target: String): RDD[(Double, T)] = {
    // Both columns are read by name with getAs, so the target column must hold Double values.
    model.transform(dataFrame).rdd.map[(Double, T)](row => row.getAs[Double](target) -> row.getAs[T](outColumn))
  }

  private def scoreRegression(rdd: RDD[(Double, Double)], metric: MetricParams.EvaluationMetric): Double = {
    val metrics = new ModelScorer.AdvancedRegressionMetrics(rdd)
      metric match {
        case MSE => metrics.meanSquaredError
        case RMSE => metrics.rootMeanSquaredError
        // Explained variance is 1 minus the residual variance over the truth variance: truths 1,
        // 2, 3 with predictions 2, 3, 4 leave residuals all -1, whose variance is 0, giving 1.0.
        case EVS => 1.0 - rdd.map { case (t, p) => t - p }.variance() / rdd.map(_._1).variance()
        case R2 => metrics.r2
        case MAE => metrics.meanAbsoluteError
        case RMSLE => metrics.rmsle
        case MAPE => metrics.mape
        case other => throw new IllegalArgumentException(s"Metric ${other} unsupported for regression")
      }

  }

  private def scoreBinaryClassification(
    rdd: RDD[(Double, Double)],
    metricParams: MetricParams,
    metric: MetricParams.EvaluationMetric): Double = {
    // work with class 1 proba
    val perf = new BinaryClassificationPerf(
      rdd,
      None,
      ModelScorer.gainMatrix(metricParams.costMatrixWeights),
      metricParams.liftPoint,
      None
    )

    metric match {
      // Each of these returns pairs, and the score is the largest second value among them.
      case ACCURACY => perf.accuracy.map(_._2).max
      case RECALL => perf.recall.map(_._2).max
      case PRECISION => perf.precision.map(_._2).max
      case F1 => perf.f1.map(_._2).max
      case COST_MATRIX => perf.costMatrixGain.map(_._2).max
      case CUMULATIVE_LIFT => perf.lift
      case LOG_LOSS => perf.logLoss
      case ROC_AUC => perf.areaUnderROC
      case AVERAGE_PRECISION => ModelScorer.averagePrecisionScore(rdd)
      case other => throw new IllegalArgumentException(s"Metric ${other} unsupported for binary classification")
    }
  }

  private def scoreMulticlass(rdd: RDD[(Double, Double, Array[Double])], metric: MetricParams.EvaluationMetric): Double = {
    val perf = new ModelScorer.ProbabilisticMulticlassMetrics(42, rdd)
    metric match {
      case ACCURACY => perf.accuracy_
      case RECALL => perf.averageRecall
      case PRECISION => perf.averagePrecision
      case F1 => perf.f1
      case LOG_LOSS => perf.logLoss
      case ROC_AUC => perf.mrocAUC
      case AVERAGE_PRECISION => perf.maveragePrecision
      case other => throw new IllegalArgumentException(s"Metric ${other} unsupported for binary classification")
    }
  }

}
