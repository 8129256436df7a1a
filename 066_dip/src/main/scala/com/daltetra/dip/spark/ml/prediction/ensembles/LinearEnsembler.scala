/*
 * Fits a Spark linear regression of the target on the per-model predictions, which are packed into
 * one vector in numeric suffix order.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import com.daltetra.dip.spark.ml.preprocessing.VectorAssembler
import org.apache.spark.ml.regression
import org.apache.spark.sql._

class LinearEnsembler() extends Ensembler[LinearEnsemblerModel] {
  override def fit(df: DataFrame, target: String): LinearEnsemblerModel = {
    val predCols = Ensembler.extractPredColumns(df)

    val assembled = new VectorAssembler().setInputCols(predCols)
      .setOutputCol(Ensembler.ENSEMBLE_FEATURES)
      .transform(df)

    val t = new regression.LinearRegression()
        .setLabelCol(target)
        .setFeaturesCol(Ensembler.ENSEMBLE_FEATURES)
        .fit(assembled)

    // The returned model must assemble its columns in the same order, so the coefficients line up.
    return new LinearEnsemblerModel(target, t)
  }
}
