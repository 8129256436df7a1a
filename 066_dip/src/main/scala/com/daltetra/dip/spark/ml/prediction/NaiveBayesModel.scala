/*
 * Applies a trained mllib naive Bayes model to a DataFrame. It converts the features column to
 * mllib vectors inside UDFs and appends a predicted label and a vector of class probabilities,
 * keeping every input column.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.compat
import com.daltetra.dip.spark.compat._
import org.apache.spark.ml.daltetra._
import org.apache.spark.ml.param.ParamMap
import com.daltetra.dip.spark.ml._
import org.apache.spark.ml._
import org.apache.spark.mllib.classification.{NaiveBayesModel=>MLlibNaiveBayesModel}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.StructType

class NaiveBayesModel(
      model: MLlibNaiveBayesModel,
      override val uid: String = defaultUid("NaiveBayesModel"))
    extends Model[NaiveBayesModel] with NaiveBayesParams {

  override def copy(extra: ParamMap): NaiveBayesModel = defaultCopy(extra)

  override def transform(dataset: DataFrameLike): DataFrame = {
    // Each UDF converts the ml vector to mllib per row, because the wrapped model only accepts
    // mllib vectors.
    val predict = udf { features: MLVector => model.predict(compat.ml2mllibVector(features)) }
    val probas = udf { features: MLVector => compat.mllib2mlVector(model.predictProbabilities(compat.ml2mllibVector(features)))  }
    // The output column names are fixed and not taken from params.
    dataset.select(dataset.columns.map(dataset.apply) ++ List(predict(dataset($(featuresCol))).as("prediction"), probas(dataset($(featuresCol))).as("probability")):_*)
  }

  override def transformSchema(schema: StructType): StructType = {
    addOutputColumns(schema, "prediction" -> DoubleType, "probability" -> compat.mlVectorType)
  }
}
