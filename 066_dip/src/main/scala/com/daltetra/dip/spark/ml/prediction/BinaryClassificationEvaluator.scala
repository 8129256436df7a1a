/*
 * Scores binary classifiers from an RDD of (score, label) pairs. The evaluator either hands ROC
 * AUC to Spark's own evaluator or builds a BinaryClassificationPerf from the second entry of the
 * raw prediction vector and the label, then reads the chosen metric from it.
 * BinaryClassificationPerf counts confusion cells at every cut threshold in one pass over the
 * pairs and derives per-cut precision, recall, accuracy, F1, cost gain and an optimal threshold.
 * BinaryClassificationFixedPerf does the same counting for a single threshold. Both share lift and
 * log loss through the trait, and every result is a lazy val, so no Spark job runs until a metric
 * is read.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.analysis.model.prediction.MetricParams.{EvaluationMetric, ThresholdOptimizationMetric}
import com.daltetra.dip.spark.compat
import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.Calibration
import org.apache.spark.ml.daltetra.defaultUid
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.param._
import org.apache.spark.mllib.evaluation.BinaryClassificationMetrics
import org.apache.spark.rdd.RDD

/**
 * Evaluator for binary classification, which reads the raw prediction and label columns.
 */
class BinaryClassificationEvaluator(val gainMatrix: Map[BinaryPredictionAssessment.Value, Double],
                                    val liftPoint: Double,
                                    uid: String = defaultUid("BinaryClassificationEvaluator"))
    extends org.apache.spark.ml.evaluation.BinaryClassificationEvaluator(uid) {

  /**
   * Selects the branch taken in evaluate; defaults to ROC_AUC.
   */
  val evaluationMetric: Param[EvaluationMetric] = new Param(this,
    "evaluationMetric", "Evaluation metric to optimize model")

  setDefault(evaluationMetric, EvaluationMetric.ROC_AUC)

  /**
   * Rebuilds with the same gain matrix, lift point and uid, then copies this instance's param
   * values onto the new one.
   */
  override def copy(extra: ParamMap): BinaryClassificationEvaluator = {
    copyValues(new BinaryClassificationEvaluator(gainMatrix, liftPoint, uid))
  }

  /**
   * ROC_AUC sets the parent's metric name and delegates to it; every other metric goes through
   * BinaryClassificationPerf.
   */
  override def evaluate(dataset: DataFrameLike): Double = {
    $(evaluationMetric) match {
      case EvaluationMetric.ROC_AUC =>
        setMetricName("areaUnderROC")
        super.evaluate(dataset)
      case m =>
        // Index 1 of the raw prediction vector is used as the positive-class score, so the vector
        // needs at least two entries.
        val rdd = dataset.select(dataset($(rawPredictionCol)), dataset($(labelCol)))
            .rdd.map(r => (r.getAs[Vector](0)(1), r.getDouble(1)))
        // Only these three metrics request threshold optimisation, so optimalThreshold is Some
        // exactly for the cases that call .get on it below.
        val optimize = m match {
          case EvaluationMetric.ACCURACY => Some(ThresholdOptimizationMetric.ACCURACY)
          case EvaluationMetric.F1 => Some(ThresholdOptimizationMetric.F1)
          case EvaluationMetric.COST_MATRIX => Some(ThresholdOptimizationMetric.COST_MATRIX)
          case _ => None
        }
        val perf = new BinaryClassificationPerf(rdd,
          gainMatrix = gainMatrix, liftPoint = liftPoint, optimizeThreshold = optimize)
        m match {
          // Since cuts ascend, looking up the optimal threshold returns the value at that very
          // cut. Precision and recall take the first cut at or above 0.5, e.g. cuts 0.1, 0.4, 0.6
          // give 0.6; with no such cut, get throws NoSuchElementException.
          case EvaluationMetric.ACCURACY => get(perf.accuracy, perf.optimalThreshold.get)
          case EvaluationMetric.F1 => get(perf.f1, perf.optimalThreshold.get)
          case EvaluationMetric.COST_MATRIX => get(perf.costMatrixGain, perf.optimalThreshold.get)
          case EvaluationMetric.PRECISION => get(perf.precision, 0.5)
          case EvaluationMetric.RECALL => get(perf.recall, 0.5)
          case EvaluationMetric.CUMULATIVE_LIFT => perf.lift
          case EvaluationMetric.LOG_LOSS => perf.logLoss
          case EvaluationMetric.ROC_AUC => perf.areaUnderROC
          case m => throw new UnsupportedOperationException(s"$m model optim not supported")
        }
    }
  }

  // value of the first (threshold, value) pair whose threshold is at least min
  protected def get(pairs: IndexedSeq[(Double, Double)], min: Double): Double = pairs.find(_._1 >= min).get._2
}

/**
 * Passes 40 bins to Spark's metrics when scores are probabilities, otherwise 1, so the parent's
 * thresholds, and therefore the cuts, are downsampled.
 */
class BinaryClassificationPerf(override val scoreAndLabels: RDD[(Double, Double)],
                               salLen: Option[Long] = None, val gainMatrix: Map[BinaryPredictionAssessment.Value, Double],
                               val liftPoint: Double, val optimizeThreshold: Option[ThresholdOptimizationMetric],
                               val hasProbas: Boolean = true)
    extends BinaryClassificationMetrics(scoreAndLabels, if (hasProbas) BinaryClassificationPerf.CUT_BINS else 1) with BinaryClassificationThresholdIndependentPerf {

  // we want to share pass on the rdd

  import BinaryClassificationPerf._
  import BinaryPredictionAssessment._

  /* util */
  lazy val len = salLen.getOrElse(scoreAndLabels.count())
  /**
   * The parent's thresholds come in descending order; cuts reverses them to ascending, which get
   * and maxBy rely on.
   */
  lazy val desCuts = thresholds.collect
  lazy val cuts = desCuts.reverse

  /* confmat */
  private lazy val counts = {
    // local copy, so that the closure sent to the executors does not capture this
    val localCuts = cuts
    // One long accumulator per assessment and cut, four times the number of cuts, keyed by
    // assessment and then by cut.
    val accs = BinaryPredictionAssessment.values.toList
        .map(a => (a, localCuts.map(c => (c, compat.makeLongAccumulator(a + "-" + c, scoreAndLabels.context)))
            .toMap))
        .toMap
    // Each pair is classed against every cut: label 1.0 is positive and anything else negative,
    // and a score strictly above the cut counts as predicted positive. Score 0.6 with label 1 is
    // TP at cut 0.5 but FN at cut 0.6.
    scoreAndLabels.foreach { sl =>
      localCuts foreach { th =>
        val value = (sl._2 == 1.0d, sl._1 > th) match {
          case (false, false) => TRUE_NEGATIVE
          case (false, true) => FALSE_POSITIVE
          case (true, false) => FALSE_NEGATIVE
          case (true, true) => TRUE_POSITIVE
        }
        accs(value)(th).add(1)
      }
    }
    (Seq(TRUE_NEGATIVE, FALSE_POSITIVE, FALSE_NEGATIVE, TRUE_POSITIVE)
        .map(a => cuts.map(accs(a)).map(_.value.toInt)): @unchecked) match {
          case Seq(a, b, c, d) => (a, b, c, d)
        }
  }
  lazy val tn = counts._1
  lazy val fp = counts._2
  lazy val fn = counts._3
  lazy val tp = counts._4

  /* scores - simple */
  lazy val hammingLoss = accuracy.map(1d - _._2)
  /**
   * Long products keep the numerator from overflowing Int and BigInt builds the denominator. A
   * zero marginal gives NaN or infinity, which becomes 0.
   */
  lazy val mcc = cuts.indices
    .map(i => (tp(i).toLong * tn(i) - fp(i).toLong * fn(i)) /
      math.sqrt(((BigInt(tp(i)) + BigInt(fp(i))) * (BigInt(tp(i)) + BigInt(fn(i))) *
        (BigInt(tn(i)) + BigInt(fp(i))) * (BigInt(tn(i)) + BigInt(fn(i)))).toDouble))
    .map(x => if (x.isInfinite || x.isNaN) 0d else x)
    .toArray

  /* scores - curves */
  private lazy val curves = cuts.indices.map { i =>
    val c = cuts(i)
    // With nothing predicted positive, 0/0 precision becomes 0 rather than NaN.
    val p = zeroIfNaN(tp(i).toDouble / (tp(i).toLong + fp(i)))
    val r = zeroIfNaN(tp(i).toDouble / (tp(i).toLong + fn(i)))
    // Accuracy divides by len, which is the supplied salLen when given, not a fresh count.
    val a = zeroIfNaN((tp(i).toLong + tn(i)).toDouble / len)
    ((c, p), (c, r), (c, a))
  }.unzip3

  lazy val precision = curves._1
  lazy val recall = curves._2
  lazy val accuracy = curves._3
  lazy val f1 = precision.indices.map({ i =>
    val p = precision(i)._2
    val r = recall(i)._2
    (cuts(i), zeroIfNaN(2 * p * r / (p + r)))
  })
  /**
   * Weighted sum of the four cells per cut; gainMatrix needs all four keys or Map.apply throws.
   */
  lazy val costMatrixGain = cuts.zipWithIndex.map { case (cut, i) =>
    (cut, tn(i) * gainMatrix(TRUE_NEGATIVE) + fp(i) * gainMatrix(FALSE_POSITIVE) +
        fn(i) * gainMatrix(FALSE_NEGATIVE) + tp(i) * gainMatrix(TRUE_POSITIVE))
  }
  /**
   * maxBy returns the first maximum, so ties resolve to the lowest cut.
   */
  lazy val optimalThreshold = optimizeThreshold.map {
    case ThresholdOptimizationMetric.ACCURACY => accuracy
    case ThresholdOptimizationMetric.F1 => f1
    case ThresholdOptimizationMetric.COST_MATRIX => costMatrixGain.toIndexedSeq
    case m => throw new UnsupportedOperationException(s"$m threshold optim not supported")
  }.map(threshVal => threshVal.maxBy(_._2)._1)
}

/**
 * Implementers supply the pairs, the lift fraction and the row count.
 */
trait BinaryClassificationThresholdIndependentPerf {

  def scoreAndLabels: RDD[(Double, Double)]
  def liftPoint: Double
  def len: Long

  lazy val lift: Double = getLift
  lazy val logLoss: Double = getLogLoss

  import BinaryClassificationPerf._

  def getLift = {
    // Collects every pair to the driver and sorts by descending score. With len 100 and liftPoint
    // 0.1 the top 10 are taken; 5 of 20 positives there gives 0.25 / 0.1 = 2.5.
    val descData = scoreAndLabels.collect.sortBy(-_._1).map(_._2 == 1d).toIndexedSeq
    val positives = descData.count(_ == true)
    val posRatio = zeroIfNaN(positives.toDouble / len)
    val liftPointPop = (liftPoint * len).toInt
    val positivesAtLifPoint = descData.view.take(liftPointPop).count(_ == true)
    val posRatioAtLifPoint = zeroIfNaN(positivesAtLifPoint.toDouble / positives.toDouble)
    zeroIfNaN(posRatioAtLifPoint / liftPoint)
  }

  def getLogLoss: Double = {
    // Label 0 uses log(1 - score) and any other label uses log(score). The sum is divided by -len
    // to give the mean.
    val rawLl = scoreAndLabels.map(sl => math.log(if (sl._2 == 0.0) 1.0 - sl._1 else sl._1)).sum() / -len
    val ll = if (rawLl.isNaN) 0d else rawLl
    // A zero probability on the true class gives infinite loss, reported as Float.MaxValue; NaN is
    // reported as 0.
    if (ll.isInfinity) Float.MaxValue else ll
  }

  def getRawCalibrationCurve = Calibration.rawCurve(scoreAndLabels)
  def getCalibrationLoss = Calibration.calibrationLoss(getRawCalibrationCurve)
}

object BinaryClassificationPerf {

  /**
   * 40 bins.
   */
  val CUT_BINS = 1000 / 25
  /**
   * Infinities are mapped to 0 as well as NaN.
   */
  def zeroIfNaN(d: Double) = if (d.isNaN || d.isInfinite) 0d else d

}

/**
 * Compute all the scores that we can compute for a specific threshold
 */
class BinaryClassificationFixedPerf(val scoreAndLabels: RDD[(Double, Double)],
    salLen: Option[Long], val threshold: Double, val liftPoint: Double,
    val hasProbas: Boolean)
    extends BinaryClassificationThresholdIndependentPerf {
  // we want to share pass on the rdd

  import BinaryClassificationPerf._

  /**
   * For hard predictions: hasProbas is false, the threshold is pinned to 0.5, and lift, log loss,
   * calibration and AUC report 0.
   */
  def this(predAndLabels: RDD[(Double, Double)]) = this(predAndLabels, None, 0.5, 0.5, false)

  def this(scoreAndLabels: RDD[(Double, Double)], threshold: Double, liftPoint: Double) =
    this(scoreAndLabels, None, threshold, liftPoint, true)

  lazy val len = salLen.getOrElse(scoreAndLabels.count())

  /* confmat */
  private lazy val counts = {
    // One aggregate pass builds Long counts in (tn, fp, fn, tp) order, merging partition tuples
    // field by field.
    val th = if (hasProbas) threshold else 0.5
    scoreAndLabels.aggregate(0l, 0l, 0l, 0l)({ (agg, sl) =>
      (sl._2 == 1.0d, sl._1 > th) match {
        case (false, false) => (agg._1 + 1, agg._2, agg._3, agg._4)
        case (false, true) => (agg._1, agg._2 + 1, agg._3, agg._4)
        case (true, false) => (agg._1, agg._2, agg._3 + 1, agg._4)
        case (true, true) => (agg._1, agg._2, agg._3, agg._4 + 1)
      }
    }, { (agg1, agg2) =>
      (agg1._1 + agg2._1, agg1._2 + agg2._2, agg1._3 + agg2._3, agg1._4 + agg2._4)
    })
  }
  lazy val tn = counts._1
  lazy val fp = counts._2
  lazy val fn = counts._3
  lazy val tp = counts._4

  /* scores - simple */
  private lazy val rates = {
    (zeroIfNaN(tp.toDouble / (tp + fp)), zeroIfNaN(tp.toDouble / (tp + fn)),
      zeroIfNaN((tp + tn).toDouble / len))
  }

  lazy val precision = rates._1
  lazy val recall = rates._2
  lazy val accuracy = rates._3
  lazy val f1 = zeroIfNaN(2 * precision * recall / (precision + recall))

  lazy val hammingLoss = 1d - accuracy
  /**
   * No zeroIfNaN here, so a zero marginal yields NaN or infinity.
   */
  lazy val mcc = (tp * tn - fp * fn) / math.sqrt(((BigInt(tp) + BigInt(fp)) * (BigInt(tp) + BigInt(fn)) *
    (BigInt(tn) + BigInt(fp)) * (BigInt(tn) + BigInt(fn))).toDouble)

  /**
   * 0 bins means Spark keeps every distinct threshold for AUC and average precision.
   */
  lazy val binClassMetric = if (!hasProbas) None else Some(new BinaryClassificationMetrics(scoreAndLabels, 0))
  lazy val auc = binClassMetric.map { _.areaUnderROC }.getOrElse(0.0)
  lazy val averagePrecision = binClassMetric.map { fullBinaryMetrics =>
    ModelScorer.averagePrecisionScore(fullBinaryMetrics)
  }.getOrElse(0.0)

  /**
   * Overrides the trait's lazy vals so that their computation is skipped without probabilities.
   */
  override lazy val lift = if (!hasProbas) 0.0 else super.getLift
  override lazy val logLoss = if (!hasProbas) 0.0 else super.getLogLoss
  lazy val calibrationLoss = if (!hasProbas) 0.0 else super.getCalibrationLoss
}

/**
 * Used as map keys for accumulators and gain weights.
 */
object BinaryPredictionAssessment extends Enumeration {
  val TRUE_NEGATIVE, FALSE_POSITIVE, FALSE_NEGATIVE, TRUE_POSITIVE = Value

}
