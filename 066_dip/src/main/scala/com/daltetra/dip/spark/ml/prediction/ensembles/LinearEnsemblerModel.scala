/*
 * Scores a frame with the fitted regression after packing its prediction columns the same way
 * fitting did.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import com.daltetra.dip.spark.ml.preprocessing.VectorAssembler
import org.apache.spark.ml.regression
import org.apache.spark.sql._

class LinearEnsemblerModel(target: String, linearRegressionModel : regression.LinearRegressionModel) extends EnsemblerModel {
  val probaInputs = false

  override def ensemble(df: DataFrame, nModels: Int): DataFrame = {
    val predCols = Ensembler.extractPredColumns(df)

    val assembled = new VectorAssembler().setInputCols(predCols)
        .setOutputCol(Ensembler.ENSEMBLE_FEATURES)
        .transform(df)

    // The output keeps all input columns and adds the assembled features and the regression's
    // prediction.
    linearRegressionModel.transform(assembled)
  }
}
