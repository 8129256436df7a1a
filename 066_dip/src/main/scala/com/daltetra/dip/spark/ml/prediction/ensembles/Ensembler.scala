/*
 * Shared helpers that find the per-model prediction and probability columns by name prefix and
 * order them by numeric suffix, plus the fitting contract that every ensembler implements.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import org.apache.spark.sql._

object Ensembler {

  val ENSEMBLE_FEATURES = "__ensemble_features"

  // Sort such as _pred_2 comes before _pred_11
  def extractPredColumns(s: DataFrame) = s.schema.fields
    .map(_.name)
    .collect {
      // The text after the prefix must parse as an integer, or toInt throws NumberFormatException.
      case name if name.startsWith(Ensemble.PRED_PREFIX) =>
        (name, name.drop(Ensemble.PRED_PREFIX.length).toInt)
    }.sortBy(_._2).map(_._1)

  def extractProbaColumns(s: DataFrame) = s.schema.fields
    .map(_.name)
    .collect {
      case name if name.startsWith(Ensemble.PROBA_PREFIX) =>
        (name, name.drop(Ensemble.PROBA_PREFIX.length).toInt)
    }.sortBy(_._2).map(_._1)

  val logger = org.apache.log4j.Logger.getLogger("dku.spark.mllib")

}

trait Ensembler[T <: EnsemblerModel] {
  def fit(df: DataFrame, target: String): T
}
