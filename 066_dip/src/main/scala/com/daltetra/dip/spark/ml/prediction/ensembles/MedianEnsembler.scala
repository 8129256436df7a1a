/*
 * Combines per-model predictions by taking their row-wise median, and acts as its own fitted
 * model, since fit returns itself without learning anything.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import com.daltetra.dip.spark.ml.preprocessing.VectorAssembler
import org.apache.spark.sql.functions._
import com.daltetra.dip.spark.compat._
import org.apache.spark.sql._

class MedianEnsembler() extends Ensembler[MedianEnsembler] with EnsemblerModel {
  val probaInputs = false

  override def fit(df: DataFrame, target: String) = this

  override def ensemble(df: DataFrame, nModels: Int): DataFrame = {
    val predCols = Ensembler.extractPredColumns(df)

    val medianUdf = udf { arr: MLVector =>
      val arrSorted = arr.toArray.sorted
      // An odd count takes the middle value, so [3, 1, 2] gives 2; an even count averages the two
      // middle values, so [4, 1, 3, 2] gives 2.5.
      if (arrSorted.size % 2 == 1) {
        arrSorted(arrSorted.size / 2)
      } else {
        (arrSorted(arrSorted.size / 2 - 1) + arrSorted(arrSorted.size / 2)) / 2.0
      }
    }

    val assembled = new VectorAssembler().setInputCols(predCols)
      .setOutputCol(Ensembler.ENSEMBLE_FEATURES)
      .transform(df)

    // Keeps every original column, prediction columns included, but not the assembled vector.
    val cols = List(medianUdf(assembled(Ensembler.ENSEMBLE_FEATURES)).as("prediction")) ++ df.columns.map { colName => assembled(colName) }
    assembled.select(cols:_*)
  }
}
