/*
 * Trains a stacking model on base-model outputs. It picks prediction or probability columns, trims
 * the first entry of each probability vector, assembles the columns into one feature vector and
 * fits logistic regression on it. Trimming must happen before assembly so the features use the
 * shortened vectors.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import com.daltetra.dip.spark.compat.MLVector
import com.daltetra.dip.spark.compat.MLVectors
import com.daltetra.dip.spark.ml.prediction.MulticlassLogisticRegression
import com.daltetra.dip.spark.ml.preprocessing.VectorAssembler
import org.apache.spark.ml.classification.LogisticRegression
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object LogisticEnsembler {
  def possiblyDrop(df: DataFrame, fromProbas: Boolean, predCols: List[String]) = {
    // Drops element 0 only when a vector has more than one entry: [0.2, 0.8] becomes [0.8], while
    // [0.5] stays unchanged.
    val dropOne = udf {v: MLVector =>
      if (v.size > 1)
        MLVectors.dense(v.toArray.drop(1))
      else v
    }
    if (fromProbas) {
      val predColsSet = predCols.toSet
      // Keeps every column in its original order and name, replacing only the listed prediction
      // columns.
      df.select(df.columns.map {
        case x if predColsSet.contains(x) => dropOne(df(x)).as(x)
        case x => df(x)
      } : _*)
    } else df
  }
}

class LogisticEnsembler(fromProbas: Boolean, numClasses: Int) extends Ensembler[LogisticEnsemblerModel] {
  override def fit(df: DataFrame, target: String) = {
    val predCols = if (fromProbas) Ensembler.extractProbaColumns(df) else Ensembler.extractPredColumns(df)
    val possiblyDropped = LogisticEnsembler.possiblyDrop(df, fromProbas, predCols.toList)
    val assembled = new VectorAssembler().setInputCols(predCols).setOutputCol(Ensembler.ENSEMBLE_FEATURES).transform(possiblyDropped)
    // Above two classes the multiclass trainer is used; otherwise binary logistic regression is
    // used.
    val model = if (numClasses > 2) {
      new MulticlassLogisticRegression()
        .setLabelCol(target)
        .setFeaturesCol(Ensembler.ENSEMBLE_FEATURES)
        .setNumClasses(numClasses)
        .fit(assembled)
    } else {
      new LogisticRegression()
        .setLabelCol(target)
        .setFeaturesCol(Ensembler.ENSEMBLE_FEATURES)
        .fit(assembled)
    }
    new LogisticEnsemblerModel(target, fromProbas, model)
  }
}
