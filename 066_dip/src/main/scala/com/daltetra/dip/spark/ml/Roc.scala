package com.daltetra.dip.spark.ml

import org.apache.spark.rdd.RDD

/**
 * The ROC curve is a plot of the true positive rate aginst the false positive rate.
 * This object can compute both the curve and the area under the curve (auc)
 */
object Roc {

  /**
   * Compute the area of a trapeze defined by a and b that are the coordinate of its diagonal
   * @param a the coordinates of the first summit
   * @param b the coordinates of the second summit
   */
  private def trapezeArea(a: (Double, Double), b: (Double, Double)): Double = {
    // Mean of the two heights times the width, e.g. (0.2, 0.5) to (0.6, 0.9) gives (0.5 + 0.9) *
    // 0.4 / 2 = 0.28; the area is negative if b lies left of a.
    return (b._2 + a._2) * (b._1 - a._1) / 2.0
  }

  /**
   * Compute the coordinates that sample the ROC curve.
   * @param predLabels an RDD with predictions and labels
   * @return an array with (false positive rate, true positive rate), sorted by false positive rate
   */
  def curve(predLabels: RDD[(Double, Double)]): Array[(Double, Double)] = {

    /* find the threshold centroids to cluster the predictions */
    val centroids = TDigest(predLabels.map(_._1), 10).centroids.reverse

    /* collect the confusion matrices aginst centroids */
    predLabels.aggregate(
        Array.fill(centroids.size) { new ConfusionMatrixAggregator() }
    )(
        { (confusions, t) => {
          var i = 0
          while (i < confusions.size) {
        	// A label counts as positive only when it is exactly 1.0, and a prediction tests
        	// positive only when it is strictly above this centroid.
        	confusions(i).add(t._2 == 1.0, t._1 > centroids(i))  
            i += 1
          }
          confusions
        }},
        { (confA, confB) => 
          var i = 0
          while (i < confA.size) {
        	// Index i must refer to the same centroid in both arrays; merge mutates confA in place
        	// and returns it.
        	confA(i).merge(confB(i))  
            i += 1
          }
          confA
        }
    ).map { _.precisionRecall }
  }

  /**
   * Compute the coordinates that sample the ROC curve.
   * @param predLabels an Iterable with predictions and labels
   * @return an array with (false positive rate, true positive rate), sorted by false positive rate
   */
  def curve(predLabels: Iterable[(Double, Double)]): Array[(Double, Double)] = {

    /* find the threshold centroids to cluster the predictions */
    val centroids = TDigest(predLabels.map(_._1), 10).centroids.reverse

    /* collect the confusion matrices aginst centroids */
    predLabels.par.aggregate(
        Array.fill(centroids.size) { new ConfusionMatrixAggregator() }
    )(
        { (confusions, t) => {
          var i = 0
          while (i < confusions.size) {
        	confusions(i).add(t._2 == 1.0, t._1 > centroids(i))  
            i += 1
          }
          confusions
        }},
        { (confA, confB) => 
          var i = 0
          while (i < confA.size) {
        	confA(i).merge(confB(i))  
            i += 1
          }
          confA
        }
    ).map { _.precisionRecall }
  }

  /**
   * Compute the area under the ROC curve.
   * @param predLabels an RDD with predictions and labels
   */
  def auc(predLabels: RDD[(Double, Double)]): Double = {

    // If c is empty, only the diagonal from (0,0) to (1,1) remains, giving 0.5.
    val c = curve(predLabels)

    /* add the coordinates of the extremes */
    val fullCurve = IndexedSeq((0.0, 0.0)) ++ c ++ IndexedSeq((1.0, 1.0))

    /* and cut the full down to a sum of consectuvite trapezial slices */
    return fullCurve.sliding(2).map { l => trapezeArea(l(0), l(1)) }.sum
  }

  /**
   * Compute the area under the ROC curve.
   * @param predLabels an Iterable with predictions and labels
   */
  def auc(predLabels: Iterable[(Double, Double)]): Double = {

    val c = curve(predLabels)

    /* add the coordinates of the extremes */
    val fullCurve = IndexedSeq((0.0, 0.0)) ++ c ++ IndexedSeq((1.0, 1.0))

    /* and cut the full down to a sum of consectuvite trapezial slices */
    return fullCurve.sliding(2).map { l => trapezeArea(l(0), l(1)) }.sum
  }

  /**
   * Serializable so the aggregators can be shipped between Spark tasks.
   */
  protected class ConfusionMatrixAggregator(var tp: Long, var fn: Long, var fp: Long, var tn: Long) extends Serializable {
    def this() = this(0L, 0L, 0L, 0L)

    def add(y: Boolean, test: Boolean) = {
      if (test) {
        if (y) tp += 1 else fp += 1
      } else {
        if (y) fn += 1 else tn += 1
      }
      this
    }

    def merge(other: ConfusionMatrixAggregator) = {
      tp += other.tp
      fn += other.fn
      fp += other.fp
      tn += other.tn
      this
    }

    def precisionRecall(): (Double, Double) = {
      // The first value is fp / (tn + fp), the false positive rate used as x, and the second is tp
      // / (tp + fn); each falls back to 0.0 when its denominator would be zero, so input with no
      // negatives or no positives gives 0.0 rather than NaN.
      val precision = if (tn == 0 && fp == 0) 0.0 else fp.toDouble / (tn + fp).toDouble
      val recall = if (tp == 0 && fn == 0) 0.0 else tp.toDouble / (tp + fn).toDouble
      (precision, recall)
    }
  }
}
