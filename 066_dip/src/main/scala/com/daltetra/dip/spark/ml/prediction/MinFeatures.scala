/*
 * Shared nFeatures param, giving how many features a selector keeps. It has no default, so it must
 * be set.
 */
package com.daltetra.dip.spark.ml.prediction

import org.apache.spark.ml.param._

trait MinFeatures extends Params {
    private val nFeatures = new Param[Int](this, "nFeatures", "Number of features to keep")
    def getNFeatures: Int = $(nFeatures)
    def setNFeatures(n: Int): this.type = set(nFeatures, n)
}
