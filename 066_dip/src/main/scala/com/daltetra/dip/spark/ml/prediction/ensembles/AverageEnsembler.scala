/*
 * Fitting ignores the frame and target and returns a new averaging model.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import org.apache.spark.sql._

class AverageEnsembler() extends Ensembler[AverageEnsemblerModel] {
  override def fit(df: DataFrame, target: String): AverageEnsemblerModel = new AverageEnsemblerModel()
}
