/*
 * Builds model performance reports for Spark ML models: binary classification, multiclass
 * classification and regression, plus intrinsic data such as linear coefficients and forest
 * feature importances. Each scoring entry point counts its input RDD, cuts it to at most
 * SAMPLE_SIZE rows with subSample, persists the sample, fills a mutable perf object step by step,
 * and unpersists the sample before returning. Lift, percentile and error-quantile passes sort the
 * sample into a single partition and then fold it in row order with aggregate. Their combiners
 * throw if two non-empty partial results ever meet. Density, median, calibration and
 * prediction-distribution steps are wrapped in try/catch, so a failure there is logged and the
 * report is returned without that part.
 */
package com.daltetra.dip.spark.ml.prediction

import scala.collection.JavaConverters._
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.Model
import org.apache.spark.ml.classification.LogisticRegressionModel
import org.apache.spark.ml.classification.RandomForestClassificationModel
import org.apache.spark.ml.regression.LinearRegressionModel
import org.apache.spark.mllib.linalg.Vectors
import com.daltetra.dip.spark.ml.preprocessing._
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm
import com.daltetra.dip.analysis.model.prediction.RegressionModelIntrinsicPerf
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf
import com.daltetra.dip.analysis.model.prediction.ClassificationModelPredictionInfos
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf._
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf._
import com.daltetra.dip.analysis.model.prediction.ClassificationModelPredictionInfos._
import com.daltetra.dip.analysis.model.prediction.ClassificationModelIntrinsicPerf
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf._
import com.daltetra.dip.analysis.model.prediction.MetricParams.ThresholdOptimizationMetric
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf
import org.apache.spark.rdd.RDD
import org.apache.spark.mllib.stat.MultivariateOnlineSummarizer
import org.apache.spark.mllib.stat.KernelDensity
import org.apache.spark.mllib.evaluation.RegressionMetrics
import com.daltetra.dip.spark.ml.prediction.BinaryPredictionAssessment._
import org.apache.spark.util.StatCounter
import com.daltetra.dip.analysis.model.prediction.MetricParams.CostMatrixWeights
import org.apache.spark.mllib.evaluation.BinaryClassificationMetrics
import com.daltetra.dip.spark.ml.Roc
import com.daltetra.dip.spark.compat._
import com.daltetra.dip.spark.ml.Calibration
import org.apache.spark.mllib.stat.Statistics
import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession

object ModelScorer {
  /**
   * LIFT_BINS splits the sorted sample into that many equal-population lift bins, and ERROR_BINS
   * splits the error range into that many equal-width histogram bins.
   */
  val LIFT_BINS = 10
  val ERROR_BINS = 10
  /**
   * SAMPLE_SIZE caps rows used for scoring, and PLOT_SAMPLE_SIZE caps the points kept for the
   * regression scatter plot.
   */
  val SAMPLE_SIZE = 1000 * 1000L
  val PLOT_SAMPLE_SIZE = 1000L
  /**
   * MAX_COEFS is the largest coefficient or importance vector still reported. The other two
   * constants bound the local sample used for one-vs-one multiclass AUC.
   */
  val MAX_COEFS = 1000
  val LIMIT_NVAR_FOR_MRAUC = 50
  val FURTHER_SAMPLE_SIZE = 30 * 1000
  protected val logger = Logger.getLogger("dku.spark.mllib")

  /**
   * Reducers over (key, value) pairs; on a tie each returns its first argument.
   */
  def highest[T](a: (T, Double), b: (T, Double)) = if (a._2 >= b._2) a else b
  def lowest[T](a: (T, Double), b: (T, Double)) = if (a._2 <= b._2) a else b
  /**
   * Samples without replacement when the wanted fraction is under 0.9. Otherwise it keeps the
   * whole RDD, so rows up to about 1.11 times max are never sampled. For example, with 4,000,000
   * rows the ratio is 0.25 and the result is (sample, 1000000). The returned length is max itself,
   * not the sampled count. An empty RDD gives an infinite ratio, so it is returned unchanged with
   * length 0.
   */
  def subSample[T](rdd: RDD[T], fullLen: Long, seed: Long, max: Long = SAMPLE_SIZE) = {
    val ratio = max.toDouble / fullLen
    if (ratio < 0.9) (rdd.sample(false, ratio, seed), max) else (rdd, fullLen)
  }

  /**
   * Maps each confusion-matrix outcome to its configured gain, for threshold optimization inside
   * BinaryClassificationPerf.
   */
  def gainMatrix(costMatrixWeight: CostMatrixWeights) = Map(
    TRUE_NEGATIVE -> costMatrixWeight.tnGain,
    FALSE_POSITIVE -> costMatrixWeight.fpGain,
    FALSE_NEGATIVE -> costMatrixWeight.fnGain,
    TRUE_POSITIVE -> costMatrixWeight.tpGain)

  /**
   * Entry point without probabilities. A null extractor makes the generic overload use the (score,
   * label) pairs as they are. No optimization metric is given and liftPoint is 0, so only the
   * per-cut tables and log loss are filled.
   */
  def binaryClassificationPerfNP(predLabel: RDD[(Double, Double)], costMatrixWeight: CostMatrixWeights,
    targetRemapping: IndexedSeq[String], subSamplingSeed: Long): BinaryClassificationModelPerf = {
    binaryClassificationPerf(predLabel, null, None, gainMatrix(costMatrixWeight), 0, targetRemapping, subSamplingSeed, false)
  }

  def binaryClassificationPerf(labelPredProba: RDD[(Double, Double, MLVector)], optimizeFor: Option[ThresholdOptimizationMetric],
    costMatrixWeight: CostMatrixWeights, liftPoint: Double, targetRemapping: IndexedSeq[String], subSamplingSeed: Long): BinaryClassificationModelPerf = {
    // Rows are (label, prediction, probabilities). The extractor turns each into (class-1
    // probability, label), which is the score and label order that BinaryClassificationPerf
    // receives.
    binaryClassificationPerf(labelPredProba, (lpp: (Double, Double, MLVector)) => (lpp._3.apply(1), lpp._1), optimizeFor, gainMatrix(costMatrixWeight), liftPoint, targetRemapping, subSamplingSeed, true)
  }

  def classificationPred(predProba: RDD[(Double, MLVector)], targetRemapping: IndexedSeq[String], subSamplingSeed: Long): ClassificationModelPredictionInfos = {
    classificationPred(predProba, targetRemapping, subSamplingSeed, true)
  }
  def classificationPredNoProba(preds: RDD[Double], targetRemapping: IndexedSeq[String], subSamplingSeed: Long): ClassificationModelPredictionInfos = {
    classificationPred(preds, targetRemapping, subSamplingSeed, false)
  }

  def binaryClassificationPerf[T](labelPredProba: RDD[T], extractScoreProbas: T => (Double, Double),
    optimizeFor: Option[ThresholdOptimizationMetric], gainMatrix: Map[BinaryPredictionAssessment.Value, Double], liftPoint: Double,
    targetRemapping: IndexedSeq[String], subSamplingSeed: Long, hasProbas: Boolean): BinaryClassificationModelPerf = {
    // The sample is persisted because it is read again by the metrics, the sorted lift pass, the
    // density and median jobs and the calibration step.
    val fullLen = labelPredProba.count
    val (sample, len) = subSample(labelPredProba, fullLen, subSamplingSeed)
    sample.persist
    logger.info(s"Sample: ${len} records")
    // With no extractor the rows must already be (score, label) pairs; the cast is unchecked and
    // fails only when elements are used.
    val scoreLabels = if (extractScoreProbas == null) sample.asInstanceOf[RDD[(Double, Double)]] else
      sample.map { r => extractScoreProbas(r) }
    val metrics = new BinaryClassificationPerf(scoreLabels, Some(len), gainMatrix, liftPoint, optimizeFor, hasProbas)
    logger.info(s"${metrics.cuts.length} thresholds (${metrics.cuts(0)}-${metrics.cuts(metrics.cuts.length - 1)})")
    logger.info(s"Optimal threshold for ${optimizeFor}: ${metrics.optimalThreshold}")
    val perf = new BinaryClassificationModelPerf()
    // Without an optimal threshold, 0 is reported as optimal while 0.5 is used as the working
    // threshold.
    perf.optimalThreshold = metrics.optimalThreshold.getOrElse(0)
    perf.usedThreshold = metrics.optimalThreshold.getOrElse(0.5)
    logger.info(s"Used threshold for ${perf.usedThreshold}")
    perf.perCutData = new BinaryClassificationModelPerf.CutData()
    perf.perCutData.cut = metrics.cuts
    perf.perCutData.accuracy = metrics.accuracy.map(_._2).toArray
    perf.perCutData.recall = metrics.recall.map(_._2).toArray
    perf.perCutData.precision = metrics.precision.map(_._2).toArray
    perf.perCutData.f1 = metrics.f1.map(_._2).toArray
    // Confusion counts are stored as floats per cut, aligned index by index with the cut array.
    perf.perCutData.tn = metrics.tn.map(_.toFloat)
    perf.perCutData.fp = metrics.fp.map(_.toFloat)
    perf.perCutData.fn = metrics.fn.map(_.toFloat)
    perf.perCutData.tp = metrics.tp.map(_.toFloat)
    perf.perCutData.mcc = metrics.mcc
    perf.perCutData.hammingLoss = metrics.hammingLoss.toArray
    if (hasProbas) {
      perf.rocVizData = new java.util.ArrayList(1)
      perf.rocVizData.add(rocViz(metrics, metrics.desCuts).toList.asJava)
      perf.prVizData = new java.util.ArrayList(1)
      perf.prVizData.add(prViz(metrics, metrics.desCuts))
      // Sorts by descending class-1 probability into one partition, so aggregate sees rows from
      // most to least confident. The cumulative counts below depend on that order.
      val descData = sample.asInstanceOf[RDD[(Double, Double, MLVector)]].sortBy(r => r._3.apply(1), false, 1)
      // Row rank at which lift is read; liftPoint 0.2 with len 1000 gives 200.
      val liftPointPop = (liftPoint * len).toLong
      // Cumulative populations at each bin boundary; len 1000 gives 100, 200, ..., 1000.
      val liftBinPops = (1L to LIFT_BINS).map(_ * len / LIFT_BINS).toArray;
      val percentilePops = (1L to 99).map(_ * len / 100L).toArray;
      // The accumulator holds rows seen, positives so far, positives at the lift point, positives
      // per bin, cumulative positives at each bin boundary, and the probability at each
      // percentile.
      val (_, positives, Some(lift), liftBins, _, percentiles) =
        descData.aggregate((0L, 0L, None: Option[Long], liftBinPops.map(x => 0L), liftBinPops.map(x => 0L), percentilePops.map(x => 0.0)))({ (acc, lpp) =>
          {
            val idx = acc._1 + 1
            val pos = if (lpp._1 == 1.0) acc._2 + 1 else acc._2
            // Records the positive count the first time the rank reaches liftPointPop, and keeps
            // it fixed afterwards.
            val lift = if (acc._3.isEmpty && idx >= liftPointPop) Some(pos) else acc._3
            val achieved = liftBinPops.indexOf(idx)
            if (achieved >= 0) {
              // Bin positives are the cumulative count at this boundary minus the previous
              // boundary. For example, 30 positives by row 100 and 55 by row 200 give 30 for bin 0
              // and 25 for bin 1.
              acc._4(achieved) = pos - (if (achieved == 0) 0 else acc._5(achieved - 1))
              acc._5(achieved) = pos
            }
            // Rows run from highest probability down, so rank idx from the top is the (len -
            // idx)th row from the bottom. With len 1000, row 990 fills the first percentile slot,
            // and the stored value is its class-1 probability.
            val percentile = percentilePops.indexOf(len - idx)
            if (percentile >= 0) {
              acc._6(percentile) = lpp._3(1)
            }
            (idx, pos, lift, acc._4, acc._5, acc._6)
          }
        }, { (a, b) =>
          // Only one partition holds data after the single-partition sort, so one side is always
          // empty. Two non-empty accumulators mean the order was lost.
          if (a._1 == 0) b else {
            if (b._1 == 0) a else throw new IllegalStateException("Can't parallelize sorted iteration:\t\n" + a + "\t\n" + b)
          }
        })
      val targetDensity: Double = positives.toDouble / len
      val liftBinList = ((liftBins, liftBins.indices, liftBinPops).zipped.map { (bin, i, max_pop) =>
        {
          val liftBin = new BinaryClassificationModelPerf.LiftBin()
          liftBin.percentile_idx = i
          liftBin.cum_size = max_pop.toDouble / len
          // Bin lift is the positive rate in the bin divided by the overall positive rate. For
          // example, 30 positives among 100 rows with density 0.1 gives 3.
          liftBin.bin_lift = bin.toDouble / (max_pop - (if (i == 0) 0L else liftBinPops(i - 1))) / targetDensity
          // Starts as this bin's share of all positives; the sliding pass below turns it into a
          // running total.
          liftBin.cum_lift = bin.toDouble / positives
          liftBin
        }
      }).toList
      // The pairs are visited in order and each cur is mutated after its prev was already updated,
      // so shares 0.3, 0.25, 0.2 become 0.3, 0.55, 0.75.
      for (List(prev, cur) <- liftBinList.sliding(2)) cur.cum_lift += prev.cum_lift
      perf.liftVizData = new BinaryClassificationModelPerf.LiftVizData()
      perf.liftVizData.bins = liftBinList.asJava
      perf.liftVizData.wizard = new BinaryClassificationModelPerf.LiftWizard()
      perf.liftVizData.wizard.positives = positives.toInt
      perf.liftVizData.wizard.total = len.toInt

      perf.tiMetrics.auc = metrics.areaUnderROC()
      // Average precision is computed from the (score, label) pairs at exact thresholds,
      // separately from the binned metrics.
      perf.tiMetrics.averagePrecision = averagePrecisionScore(scoreLabels)
      // Positives in the top liftPoint share, divided by that share's population, divided by target
      // density. For example, 80 positives in the top 200 rows with density 0.1 gives 4.
      perf.tiMetrics.lift = lift.toDouble / liftPointPop / targetDensity
      perf.probaPercentiles = percentiles
    } else {
      // Without probabilities, lift and AUC are reported as 0, while log loss is still taken from
      // the metrics below.
      perf.tiMetrics.lift = 0
      perf.tiMetrics.auc = 0
    }
    perf.tiMetrics.logLoss = metrics.logLoss
    // The metrics cache is released here; the sample itself stays persisted for the density and
    // calibration work.
    metrics.unpersist()

    if (hasProbas) {
      val probaSample = sample.asInstanceOf[RDD[(Double, Double, MLVector)]]
      try {
        Seq(0.0, 1.0).map { c =>
          // r._1 is the actual label. Rows are split by whether the actual label matches each
          // class, always using the class-1 probability. Failures are only logged, and perf
          // is still returned without density data.
          c -> probaSample
        }.foreach {
          case (c, cRdd) =>
            val densityData = new BinaryClassificationModelPerf.PerClassPredictedProbabilityDensityData()
            // The same class-1 probability column is split twice: once by rows whose label equals
            // c, once by all other rows.
            val probasWhenActualIsThisClass = cRdd.filter { x => x._1 == c }.map(_._3(1))
            val probasWhenActualIsNotThisClass = cRdd.filter { x => x._1 != c }.map(_._3(1))
            densityData.actualIsThisClass = probaDensity(probasWhenActualIsThisClass)
            densityData.actualIsNotThisClass = probaDensity(probasWhenActualIsNotThisClass)
            densityData.actualIsThisClassMedian = approxMedian(probasWhenActualIsThisClass)
            densityData.actualIsNotThisClassMedian = approxMedian(probasWhenActualIsNotThisClass)
            // Results are keyed by the class name, taken from targetRemapping at index c.
            perf.densityData.put(targetRemapping(c.toInt), densityData)
        }
      } catch {
        case e: Exception => logger.error("Couldn't compute density data", e)
      }
      // Kept apart from the density block, so a calibration failure does not discard density data
      // that was already stored.
      try {
        perf.calibrationData = ModelScorer.calibrationCurve(metrics.getRawCalibrationCurve).toList.asJava
        perf.tiMetrics.calibrationLoss = metrics.getCalibrationLoss
      } catch {
        case e: Exception => logger.error("Couldn't compute calibration data", e)
      }
    }

    sample.unpersist()
    perf
  }

  /**
   * numBins 0 keeps every distinct score as a threshold, so the PR curve is not down-sampled.
   */
  def averagePrecisionScore(rdd: RDD[(Double, Double)]): Double = {
    val metrics = new BinaryClassificationMetrics(rdd, 0)
    averagePrecisionScore(metrics)
  }

  def averagePrecisionScore(fullBinaryMetrics: BinaryClassificationMetrics): Double = {
    // Convert the PR curve into a step function
    // PR curve has exactly one y value per x value => step function P(r)
    // average precision is exactly Av_p = integral from 0 to 1 of P(r) dr 
    // This is not the interpolated AUPRC (which takes the max y value)
    val prCurve = fullBinaryMetrics.pr()
    // Each partition sums its own step areas and also reports its first and last curve point. The
    // area across the seam between two partitions is then added on the driver.
    val localAreas = prCurve.mapPartitions { iter =>
      if (iter.nonEmpty) {
        var localArea = 0.0
        var isFirst = true
        var firstPoint = (Double.NaN, Double.NaN)
        var lastPoint = (Double.NaN, Double.NaN)
        // A one-point partition yields a single window of length 1. That sets its first and last
        // point but adds no area.
        iter.sliding(2).foreach { points =>
          if (isFirst) {
            firstPoint = points.head
            isFirst = false
          }
          lastPoint = points.last
          if (points.length == 2) localArea += weightedPrecision(points)
        }
        Iterator.single((localArea, (firstPoint, lastPoint)))
      } else {
        Iterator.empty
      }
    }.collect()
    // Adds the area of the step that crosses each seam, from the previous partition's last point
    // to the next partition's first point.
    localAreas.map(_._1).sum + localAreas.iterator.map(_._2).sliding(2).withPartial(false).map { case Seq(x, y) => weightedPrecision(Seq(x._2, y._1)) }.sum
  }

  /**
   * Area of one step of the precision-recall step function. Recall going from 0.2 to 0.5 at
   * precision 0.8 gives 0.24.
   */
  private def weightedPrecision(points: Seq[(Double, Double)]): Double = {
    require(points.length == 2)
    val prevRecall = points.head._1
    val recall = points.last._1
    val precision = points.last._2
    (recall - prevRecall) * precision
  }

  /**
   * Records prediction counts, and per-class probability densities only when hasProbas is set. The
   * generic sample is cast inside the helpers to (prediction, probabilities) or to bare
   * predictions.
   */
  def classificationPred[T](labelPredProba: RDD[T], targetRemapping: IndexedSeq[String], subSamplingSeed: Long, hasProbas: Boolean): ClassificationModelPredictionInfos = {
    val fullLen = labelPredProba.count
    val (sample, len) = subSample(labelPredProba, fullLen, subSamplingSeed)
    sample.persist
    logger.info(s"Sample: ${len} records")
    val pred = new ClassificationModelPredictionInfos()
    if (hasProbas) {
      computePredictionInfos(targetRemapping, sample, pred)
    } else {
      computePredictionInfosNoProba(targetRemapping, sample, pred)
    }
    sample.unpersist()
    pred
  }

  /**
   * On failure, the error is logged and predictedClassCount is left as the
   * ClassificationModelPredictionInfos constructor set it.
   */
  private def computePredictionInfosNoProba[T](targetRemapping: IndexedSeq[String], sample: RDD[T], pred: ClassificationModelPredictionInfos) = {
    val predsRDD = sample.asInstanceOf[RDD[Double]]
    try {
      pred.predictedClassCount = getPredictionDistributionFromPreds(predsRDD, targetRemapping)
    } catch {
      case e: Exception => logger.error("Couldn't compute prediction distribution", e)
    }
  }

  private def computePredictionInfos[T](targetRemapping: IndexedSeq[String], sample: RDD[T], pred: ClassificationModelPredictionInfos) = {
    val predsAndProbasRDD = sample.asInstanceOf[RDD[(Double, MLVector)]]
    try {
      pred.predictedClassCount = getPredictionDistributionFromPreds(predsAndProbasRDD.map(r => r._1), targetRemapping)
      val nClasses = targetRemapping.length
      // Each class index in targetRemapping gets a density over its probability column and an
      // approximate median, keyed by class name.
      for (c <- 0 to nClasses - 1) {
        val density = new ClassProbabilityDensity()
        density.density = ModelScorer.probaDensityOrEmptyArray(predsAndProbasRDD.map { x => x._2.apply(c) })
        density.median = ModelScorer.approxMedian(predsAndProbasRDD.map { x => x._2.apply(c) })
        pred.probabilityDensities.put(targetRemapping(c), density)
      }
    } catch {
      case e: Exception => logger.error("Couldn't compute prediction distribution and density data", e)
    }
  }

  def getPredictionDistributionFromPreds(predsRDD: RDD[Double], targetRemapping: IndexedSeq[String]): java.util.Map[String, java.lang.Long] = {
    // countByValue brings the counts to the driver. Predictions are class indices, truncated with
    // toInt to look up names, so an index outside targetRemapping throws.
    predsRDD.countByValue.map(kv => targetRemapping(kv._1.toInt) -> java.lang.Long.valueOf(kv._2)).asJava
  }

  def rocViz(metrics: BinaryClassificationMetrics, desCuts: Array[Double]): Array[BinaryClassificationModelPerf.RocVizBin] = {
    // Pairs each collected ROC point with a cut, in order; zip stops at the shorter of the two
    // arrays.
    metrics.roc.collect.zip(desCuts).map {
      case (point, cut) =>
        val rocBin = new BinaryClassificationModelPerf.RocVizBin()
        rocBin.p = cut
        rocBin.x = point._1
        rocBin.y = point._2
        rocBin
    }
  }

  def prViz(metrics: BinaryClassificationMetrics, desCuts: Array[Double]): BinaryClassificationModelPerf.PrVizData = {
    // PR points are paired with cuts in order, and the list is then reversed.
    val prVizBins = metrics.pr.collect.zip(desCuts).map {
      case (point, cut) => new BinaryClassificationModelPerf.PrVizBin(cut, point._1, point._2)
    }.reverse

    // Counts rows whose label field equals 1. The positive rate is the baseline precision of a
    // random classifier, and an empty RDD makes it 0/0, which is NaN.
    val actualPositivesCount: Long = metrics.scoreAndLabels.filter { scoreAndLabel =>
      scoreAndLabel.productElement(1) == 1.0.toFloat
    }.count()

    val totalCount = metrics.scoreAndLabels.count()
    val positiveRate = actualPositivesCount.toDouble / totalCount.toDouble

    new BinaryClassificationModelPerf.PrVizData(prVizBins.toList.asJava, positiveRate)
  }

  // Empty data gives an empty density
  def probaDensityOrEmptyArray(data: RDD[Double]): Array[Double] = {
    // isEmpty runs a small job first, so no bandwidth or kernel estimate is attempted on empty
    // data.
    if (data.isEmpty) Array() else probaDensity(data)
  }
  def probaDensity(data: RDD[Double]): Array[Double] = {
    val stats = data.map(d => Vectors.dense(Array(d))).treeAggregate(new MultivariateOnlineSummarizer())(
      (agg, vec) => agg.add(vec),
      (agg, agg2) => agg.merge(agg2))
    // Rule-of-thumb bandwidth 1.06 times the standard deviation times n to the power -1/5. A
    // standard deviation of 0.2 with n = 100000 gives 1.06 × 0.2 × 0.1 = 0.0212.
    val bandwidth = 1.06 * math.sqrt(stats.variance(0)) * math.pow(stats.count, -0.2)
    new KernelDensity()
      .setSample(data)
      .setBandwidth(if (bandwidth > 0) bandwidth else 0.06)
      .estimate((0 to 100).map { _ / 100.0 }.toArray)
  }

  def calibrationCurve(rawCalibrationCurve: Array[(Double, Double, Double)]): Array[BinaryClassificationModelPerf.CalibrationBin] = {
    rawCalibrationCurve.map {
      case (n, x, y) =>
        new BinaryClassificationModelPerf.CalibrationBin(n, x, y)
    }.sortBy(_.x)
  }

  def approxMedian(probaRDD: RDD[Double]) = {
    // getOrCreate reuses an active session if there is one, and only then converts the RDD to a
    // DataFrame for approxQuantile.
    val spark = SparkSession.builder().config(probaRDD.sparkContext.getConf).getOrCreate()
    import spark.implicits._

    val probaDF = probaRDD.toDF("proba")
    // Median with relative error 0.001; head takes the single requested quantile.
    probaDF.stat.approxQuantile("proba", Array(0.5), 0.001).head
  }

  /**
   * Fills coefficients for logistic regression and importances for random forests. Any other model
   * returns an object with only probaAware set.
   */
  def binaryClassificationIntrinsicPerf(algorithm: Algorithm, model: Model[_], features: Features, probaAware: Boolean): ClassificationModelIntrinsicPerf = {
    val iperf = new ClassificationModelIntrinsicPerf()
    iperf.probaAware = probaAware
    model match {
      case model: LogisticRegressionModel =>
        val weightSize = getLogitCoefficients(model).size
        // A size mismatch is only logged; the coefficients are still reported against the feature
        // names.
        if (weightSize != features.length) {
          logger.warn(s"Variable length (${features.length}) != coefs length (${weightSize})")
        }
        iperf.lmCoefficients = new Coefficients()
        iperf.lmCoefficients.interceptCoef = model.intercept
        // Up to MAX_COEFS coefficients are reported; above that, empty arrays and a reason string
        // are stored instead, while the intercept is still kept.
        if (weightSize <= MAX_COEFS) {
          iperf.lmCoefficients.coefs = getLogitCoefficients(model).toArray
          iperf.lmCoefficients.variables = features match {
            case lf: ListFeatures => lf.features.toArray
            // Features that are not a ListFeatures are read by applying them to each index from 0
            // to length - 1.
            case _ => (0 until features.length).map(features).toArray
          }
        } else {
          logger.warn(s"Coefs length = $weightSize > $MAX_COEFS, not reported")
          iperf.lmCoefficients.unavailableReason = "Too many coefficients ( " + weightSize + " )"
          iperf.lmCoefficients.coefs = Array()
          iperf.lmCoefficients.variables = Array()
        }
      case model: RandomForestClassificationModel =>
        // featureImportances is called by reflection on the model class, and its result is cast to
        // an ml Vector.
        val importances = classOf[RandomForestClassificationModel].getDeclaredMethod("featureImportances").invoke(model).asInstanceOf[Vector]
        val impSize = importances.size
        if (impSize != features.length) {
          logger.warn(s"Variable length (${features.length}) != importance length (${impSize}})")
        }
        iperf.rawImportance = new VariablesImportance()
        if (impSize <= MAX_COEFS) {
          iperf.rawImportance.importances = importances.toArray
          iperf.rawImportance.variables = features match {
            case lf: ListFeatures => lf.features.toArray
            case _ => (0 until features.length).map(features).toArray
          }
        } else {
          logger.warn(s"Importance length = $impSize > $MAX_COEFS, not reported")
          iperf.rawImportance.unavailableReason = "Too many coefficients ( " + impSize + " )"
          iperf.rawImportance.importances = Array()
          iperf.rawImportance.variables = Array()
        }
      case _ =>
    }
    iperf
  }

  /**
   * Confusion and averaged scores come from AdvancedMulticlassMetrics. Each actual class row sums
   * its predicted counts into actualClassCount, while totalRows is the len passed in, not a
   * recount.
   */
  def multiclassClassificationPerfNP(labelPred: RDD[(Double, Double)], len: Long, targetRemapping: IndexedSeq[String]): MulticlassModelPerf = {
    val metrics = new AdvancedMulticlassMetrics(labelPred)
    val perf = new MulticlassModelPerf()
    perf.classes = targetRemapping.toArray
    perf.metrics.f1 = metrics.f1
    perf.metrics.recall = metrics.averageRecall
    perf.metrics.precision = metrics.averagePrecision
    perf.metrics.accuracy = metrics.accuracy_
    perf.metrics.hammingLoss = metrics.hammingLoss_
    perf.confusion = new MulticlassConfusion()
    for ((actual, m) <- metrics.confusion(targetRemapping)) {
      val mac = new MulticlassActualClassConfusion()
      var acc = 0
      for ((predicted, count) <- m) {
        // Counts are truncated to Int before being stored as doubles.
        mac.perPredicted.put(predicted, count.toInt.toDouble)
        acc += count.toInt
      }
      mac.actualClassCount = acc
      perf.confusion.perActual.put(actual, mac)
    }
    perf.confusion.totalRows = len
    perf
  }
  /**
   * Variant without probabilities. Log loss is set to 0 and multiclass AUC to 0.5, the value of a
   * random ranking.
   */
  def multiclassClassificationPerfNP(labelPred: RDD[(Double, Double)], targetRemapping: IndexedSeq[String], subSamplingSeed: Long): MulticlassModelPerf = {
    val fullLen = labelPred.count
    val (sample, len) = subSample(labelPred, fullLen, subSamplingSeed)
    sample.persist
    val perf = multiclassClassificationPerfNP(sample, len, targetRemapping)
    perf.metrics.logLoss = 0.0
    perf.metrics.mrocAUC = 0.5
    sample.unpersist()
    perf
  }

  def multiclassClassificationPerf(predLabelScores: RDD[(Double, Double, Array[Double])], targetRemapping: IndexedSeq[String], subSamplingSeed: Long): MulticlassModelPerf = {
    // Rows are (prediction, label, probabilities). The confusion matrix uses every row, while the
    // lazy probability metrics draw their own sample with the given seed.
    val metrics = new ProbabilisticMulticlassMetrics(subSamplingSeed, predLabelScores)
    val perf = multiclassClassificationPerfNP(predLabelScores.map(r => (r._1, r._2)), predLabelScores.count, targetRemapping)
    perf.metrics.mrocAUC = metrics.mrocAUC
    perf.metrics.logLoss = metrics.logLoss
    perf.metrics.averagePrecision = metrics.maveragePrecision

    for ((klass, i) <- targetRemapping.zipWithIndex) {
      val di = i.toDouble
      // One-vs-all: the score is the class-i probability, and the label is 1 when the actual class
      // is i.
      val binRDD = predLabelScores.map(pls => (pls._3(i), if (pls._2 == di) 1.0 else 0.0))
      val binMetrics = new BinaryClassificationMetrics(binRDD, BinaryClassificationPerf.CUT_BINS)

      perf.oneVsAllRocAUC.put(klass, binMetrics.areaUnderROC())
      // Thresholds are reversed before being paired with ROC and PR points.
      perf.oneVsAllRocCurves.put(klass, rocViz(binMetrics, binMetrics.thresholds.collect.reverse).toList.asJava)
      perf.oneVsAllAveragePrecision.put(klass, averagePrecisionScore(binRDD))
      perf.oneVsAllPrCurves.put(klass, prViz(binMetrics, binMetrics.thresholds.collect.reverse))
      val rawCalibrationCurve = Calibration.rawCurve(binRDD)
      perf.oneVsAllCalibrationCurves.put(klass, ModelScorer.calibrationCurve(rawCalibrationCurve).toList.asJava)
      val calibrationLoss = Calibration.calibrationLoss(rawCalibrationCurve)
      perf.oneVsAllCalibrationLoss.put(klass, calibrationLoss)
    }
    // Mean calibration loss over classes, dividing the summed per-class losses by the class count.
    perf.metrics.mcalibrationLoss = perf.oneVsAllCalibrationLoss.values.asScala.map(_.doubleValue()).sum / perf.classes.length
    perf
  }

  /**
   * Accumulates absolute relative error for MAPE. Predicting 110 for an actual 100 adds 0.1 and
   * counts the row. An actual 0 counts the row with no error only if the prediction is also 0;
   * otherwise the row is skipped.
   */
  def cumError(predicted: Double, actual: Double, cumErrR: Double, count: Int) = {
    if (actual == 0) {
      if (predicted == 0) {
        (cumErrR, count + 1)
      } else {
        (cumErrR, count)
      }
    } else {
      (cumErrR + math.abs((predicted - actual) / actual), count + 1)
    }
  }

  def regressionMetrics(sample: RDD[(Double, Double)]): RegressionModelPerf.RegressionMetrics = {
    val metrics = new AdvancedRegressionMetrics(sample)
    val result = new RegressionModelPerf.RegressionMetrics();
    result.r2 = metrics.r2
    result.mse = metrics.meanSquaredError
    result.rmse = metrics.rootMeanSquaredError
    result.evs = metrics.evs
    result.mae = metrics.meanAbsoluteError
    result.mape = metrics.mape
    result.rmsle = metrics.rmsle
    result.pearson = metrics.pearson
    result
  }

  /**
   * exactLen is the real sample count, while len is the cap from subSample. Quantile positions use
   * exactLen.
   */
  def regressionPerf(predObs: RDD[(Double, Double)], subSamplingSeed: Long): RegressionModelPerf = {
    val fullLen = predObs.count
    val (sample, len) = subSample(predObs, fullLen, subSamplingSeed)
    sample.persist
    val exactLen = sample.count

    val perf = new RegressionModelPerf()

    perf.metrics = regressionMetrics(sample)

    // A second subsample of about PLOT_SAMPLE_SIZE points, taken from the already sampled rows, is
    // collected for the scatter plot; y holds predictions and x holds observations.
    val plot = subSample(sample, len, subSamplingSeed, PLOT_SAMPLE_SIZE)._1.collect
    perf.scatterPlotData = new RegressionModelPerf.ScatterplotData();
    perf.scatterPlotData.y = plot.map(_._1)
    perf.scatterPlotData.x = plot.map(_._2)

    perf.regression_performance = new RegressionModelPerf.RegressionPerformance()

    // Errors are observed minus predicted, sorted ascending into one partition for the ordered
    // pass below.
    val ascErrData = sample.map { case (pred, obs) => obs - pred }.sortBy(a => a, true, 1)

    val errStats = ascErrData.aggregate(StatCounter())({ (counter, err) => counter.merge(err) }, { (c1, c2) => c1.merge(c2) })
    val errMin = errStats.min
    val errMax = errStats.max
    perf.regression_performance.min_error = errMin
    perf.regression_performance.max_error = errMax
    perf.regression_performance.average_error = errStats.mean
    perf.regression_performance.std_error = errStats.sampleStdev

    // One-based row positions of the 25th, 50th, 75th and 90th percentiles; exactLen 1000 gives
    // 250, 500, 750 and 900.
    val errQuantiles: Array[Long] = Array(exactLen / 4, exactLen / 2, exactLen * 3 / 4, exactLen * 9 / 10)
    // Equal-width bins over the error range. When every error is equal the width is 0, and all
    // rows fall into the last bin.
    val errBinWidth = (errMax - errMin) / ERROR_BINS

    val errBinMin = for (i <- 0 to ERROR_BINS - 1) yield errMin + i * errBinWidth

    val (_, quantiles, bins) = ascErrData.aggregate((0L, errQuantiles.map(_ => 0.0), Array.fill(errBinMin.length) { 0 }))({ (agg, err) =>
      val pop = agg._1 + 1
      val qi = errQuantiles.indexOf(pop)
      if (qi >= 0) agg._2(qi) = err
      for ((min, bin) <- errBinMin.zipWithIndex) {
        // Bins are half-open, except the last, which also takes errMax. With errors from -5 to 5
        // and width 1, an error of 5 lands in bin 9.
        if (err >= min && (err < min + errBinWidth || bin == agg._3.length - 1)) agg._3(bin) += 1
      }
      (pop, agg._2, agg._3)
    }, { (a, b) =>
      // The same single-partition guard as the lift pass, since the quantiles depend on row order.
      if (a._1 == 0) b else {
        if (b._1 == 0) a else throw new IllegalStateException("Can't parallelize sorted iteration:\t\n" + a + "\t\n" + b)
      }
    })
    perf.regression_performance.p25_error = quantiles(0)
    perf.regression_performance.median_error = quantiles(1)
    perf.regression_performance.p75_error = quantiles(2)
    perf.regression_performance.p90_error = quantiles(3)

    perf.regression_performance.error_distribution = (for ((i, min, pop) <- (errBinMin.indices, errBinMin, bins).zipped) yield {
      val hb = new HistogramBin
      hb.bin_id = i
      hb.bin_min = min
      hb.bin_max = min + errBinWidth
      hb.count = pop
      hb
    }).toList.asJava

    sample.unpersist()

    perf
  }

  /**
   * Reports coefficients only for linear regression, with the same MAX_COEFS cut-off as
   * classification; other models return an empty result.
   */
  def regressionIntrinsicPerf(algorithm: Algorithm, model: Model[_], features: Features): RegressionModelIntrinsicPerf = {
    val iperf = new RegressionModelIntrinsicPerf()

    model match {
      case model: LinearRegressionModel =>
        val weightSize = getLinregCoefficients(model).size
        if (weightSize != features.length) {
          logger.warn(s"Variable length (${features.length}) != coefs length (${weightSize})")
        }
        iperf.lmCoefficients = new Coefficients()
        iperf.lmCoefficients.interceptCoef = model.intercept
        if (weightSize <= MAX_COEFS) {
          iperf.lmCoefficients.coefs = getLinregCoefficients(model).toArray
          iperf.lmCoefficients.variables = features match {
            case lf: ListFeatures => lf.features.toArray
            case _ => (0 until features.length).map(features).toArray
          }
        } else {
          logger.warn(s"Coefs length = $weightSize > $MAX_COEFS, not reported")
          iperf.lmCoefficients.unavailableReason = "Too many coefficients ( " + weightSize + " )"
          iperf.lmCoefficients.coefs = Array()
          iperf.lmCoefficients.variables = Array()
        }
      case _ =>
    }
    iperf
  }

  /**
   * The superclass gets (prediction, label) pairs from every row. The probability-based values
   * below are lazy, so the sample is drawn only when one of them is first read.
   */
  class ProbabilisticMulticlassMetrics(subSamplingSeed: Long, predLabelProbas: RDD[(Double, Double, Array[Double])]) extends AdvancedMulticlassMetrics(predLabelProbas.map(x => (x._1, x._2))) {

    lazy val fullLen = predLabelProbas.count
    lazy val (sample, len) = subSample(predLabelProbas, fullLen, subSamplingSeed)

    lazy val logLoss = {
      // Mean negative log of the probability given to the actual class, with the label used as the
      // index. Probabilities 0.5 and 0.25 give (0.693 + 1.386) / 2 ≈ 1.04. The divisor is the
      // capped len. A zero probability gives infinity, which is reported as Float.MaxValue.
      val ll = sample.map(p => math.log(p._3(p._2.toInt))).sum() / -len
      if (ll.isPosInfinity) Float.MaxValue.toDouble else ll
    }

    // Local sample for the one-vs-one AUC, truncated when there are many classes
    lazy val collected = if (numClasses < LIMIT_NVAR_FOR_MRAUC) sample.collect.toIndexedSeq else sample.take(FURTHER_SAMPLE_SIZE).toIndexedSeq

    /* One-vs-one ROC AUC averaged over all ordered pairs of classes */
    lazy val mrocAUC = (for {
      // Each ordered pair (i, j) scores rows of classes i and j by the class-i probability, with
      // class i as positive. Three classes give six pairs, and the sum is divided by 6.
      i <- 0 until numClasses
      j <- 0 until numClasses
      if i != j
      di = i.toDouble
      dj = j.toDouble
      sl = for (pls <- collected if pls._2 == di || pls._2 == dj) yield (pls._3(i), if (pls._2 == di) 1.0 else 0.0)
      if sl.nonEmpty
      auc = Roc.auc(sl)
    } yield auc).sum / (numClasses * (numClasses - 1))

    lazy val maveragePrecision = {
      // Area Under the P-R Curve using non-interpolated averaging (aka MAP)
      (0 until numClasses).map { i =>
        val di = i.toDouble
        // Per class, the one-vs-rest average precision at exact thresholds; the mean over classes
        // is returned.
        val binRDD = sample.map(p => (p._3(i), if (p._2 == di) 1.0 else 0.0))
        val binMetrics = new BinaryClassificationMetrics(binRDD, 0)
        averagePrecisionScore(binMetrics)
      }.sum / numClasses
    }
  }

  /**
   * Adds explained variance, Pearson correlation, MAPE and RMSLE to Spark's RegressionMetrics,
   * over (prediction, label) pairs.
   */
  class AdvancedRegressionMetrics(predLabels: RDD[(Double, Double)]) extends RegressionMetrics(predLabels) {
    /* Explained variance */
    lazy val evs = {
      // Explained variance is 1 - Var(label - prediction) / Var(label). A label variance of 4 with
      // residual variance 1 gives 0.75.
      val summary: MultivariateOnlineSummarizer = predLabels.map {
        case (prediction, label) =>
          Vectors.dense(label, label - prediction)
      }.aggregate(new MultivariateOnlineSummarizer())(
        (sumsq, v) => sumsq.add(v),
        (sumsq1, sumsq2) => sumsq1.merge(sumsq2))
      1 - summary.variance(1) / summary.variance(0)
    }
    /**
     * Pearson correlation between the prediction column and the label column.
     */
    lazy val pearson = Statistics.corr(predLabels.map { case (prediction, label) => prediction }, predLabels.map { case (prediction, label) => label }, "pearson")

    /**
     * One pass holds the relative-error sum, its row count, the squared log-error sum and the
     * total row count.
     */
    private lazy val (cumErrRate, cerLen, cumSqLogErr, exactLen) = predLabels.aggregate((0.0, 0, 0.0, 0))(
      (acc, po) => {
        val ce = cumError(po._1, po._2, acc._1, acc._2)
        // Squared difference of log(x + 1); prediction 9 and label 99 give (ln 100 - ln 10)² ≈
        // 5.30. NaN or infinite terms, from values at or below -1, are left out of the sum, but
        // the row still counts.
        val logErr = math.pow(math.log(po._2 + 1) - math.log(po._1 + 1), 2)
        (ce._1, ce._2, if (logErr.isNaN || logErr.isInfinite) acc._3 else acc._3 + logErr, acc._4 + 1)
      },
      (acc1, acc2) => (acc1._1 + acc2._1, acc1._2 + acc2._2, acc1._3 + acc2._3, acc1._4 + acc2._4))

    /**
     * The divisor excludes rows that cumError skipped, those with an actual 0 and a non-zero
     * prediction.
     */
    lazy val mape = cumErrRate / cerLen

    /**
     * Divides by every row, including those whose log error was left out.
     */
    lazy val rmsle = math.sqrt(cumSqLogErr / exactLen)
  }

}
