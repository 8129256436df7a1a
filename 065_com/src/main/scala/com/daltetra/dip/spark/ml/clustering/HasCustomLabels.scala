package com.daltetra.dip.spark.ml.clustering

/**
 * A clustering model that names its clusters itself: labels(i) is the name of cluster id i.
 */
trait HasCustomLabels {
  def labels: IndexedSeq[String]
}
