/*
 * Mixes into a Spark ML Params class a parameter holding the names of categorical feature columns,
 * which defaults to an empty sequence.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.ml.param.{Param, Params}

trait HasCategoricalFeatures extends Params {
  val categoricalFeaturesCols = new Param[IndexedSeq[String]](this, "categoricalFeaturesCol", "Categorical features names")
  setDefault(categoricalFeaturesCols, IndexedSeq())

  def setCategoricalFeaturesCols(c: IndexedSeq[String]): this.type = set(categoricalFeaturesCols, c)
  def getCategoricalFeaturesCol: IndexedSeq[String] = $(categoricalFeaturesCols)
}
