/*
 * A fitted combiner that merges per-model output columns into one result.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import org.apache.spark.sql._

trait EnsemblerModel extends Serializable {
  def ensemble(df: DataFrame, nModels: Int) : DataFrame
  val probaInputs : Boolean
}
