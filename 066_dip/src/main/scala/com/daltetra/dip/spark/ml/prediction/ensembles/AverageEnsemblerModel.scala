/*
 * Averages the per-model prediction columns into one prediction column and keeps all the other
 * columns.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import org.apache.spark.sql.functions._
import org.apache.spark.sql._

class AverageEnsemblerModel() extends EnsemblerModel {
  val probaInputs = false

  override def ensemble(df: DataFrame, nModels: Int): DataFrame = {
    // Divides by nModels, not by the column count: 1, 2 and 6 with nModels 3 give 3.0.
    val sumExpr = Ensembler.extractPredColumns(df).map { colName => df(colName) }.reduce(_+_).divide(lit(nModels)).as("prediction")
    df.select(sumExpr :: df.columns.toList.filter(!_.startsWith("__pred_")).map{x => df(x)}:_*)
  }
}
