/*
 * Scores a frame with a fitted Spark model over the probability columns, packed in numeric suffix
 * order into one feature vector.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import com.daltetra.dip.spark.ml.preprocessing.VectorAssembler
import org.apache.spark.ml.Model
import org.apache.spark.sql._

class LogisticEnsemblerModel(target: String, override val probaInputs: Boolean, lm : Model[_]) extends EnsemblerModel  {
  override def ensemble(df: DataFrame, nModels: Int): DataFrame = {
    val predCols = Ensembler.extractProbaColumns(df)
    // The frame may first be trimmed by LogisticEnsembler.possiblyDrop, depending on probaInputs.
    val possiblyDropped = LogisticEnsembler.possiblyDrop(df, probaInputs, predCols.toList)
    val assembled = new VectorAssembler().setInputCols(predCols)
        .setOutputCol(Ensembler.ENSEMBLE_FEATURES)
        .transform(possiblyDropped)
    lm.transform(assembled)
  }
}
