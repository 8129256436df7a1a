/*
 * Trains a naive Bayes classifier: it turns each row's label and ml feature vector into an mllib
 * LabeledPoint, runs the mllib trainer with the lambda smoothing param, and wraps the result in a
 * NaiveBayesModel that gets this estimator's params.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.compat
import com.daltetra.dip.spark.compat._
import org.apache.spark.ml.daltetra._
import org.apache.spark.ml.linalg.Vector

import com.daltetra.dip.spark.ml._
import org.apache.spark.ml._
import org.apache.spark.ml.param._
import org.apache.spark.mllib.classification.{NaiveBayes=>MLlibNaiveBayes}
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.StructType
import org.apache.spark.storage.StorageLevel

/**
 * NaiveBayes estimator working on ml vectors, trained with mllib NaiveBayes
 */
class NaiveBayes (override val uid: String = defaultUid("NaiveBayes")) extends Estimator[NaiveBayesModel] with NaiveBayesParams {

  override def fit(dataset: DataFrameLike): NaiveBayesModel = {
    val oldDataset = dataset.select($(labelCol), $(featuresCol)).rdd.map {
      // A label that isn't a Double or features that aren't a Vector fail with a MatchError once
      // the RDD is evaluated.
      case Row(label: Double, features: Vector) => LabeledPoint(label, compat.ml2mllibVector(features))
    }

    // Caches the converted RDD only when the input is not already persisted, and frees it after
    // training.
    val handlePersistence = dataset.rdd.getStorageLevel == StorageLevel.NONE

    if (handlePersistence) {
      oldDataset.persist(StorageLevel.MEMORY_AND_DISK)
    }

    val nb = MLlibNaiveBayes.train(oldDataset, $(lambda))

    if (handlePersistence) {
      oldDataset.unpersist()
    }
    // copyValues hands the column names and lambda to the model, whose transform reads
    // featuresCol.
    val model = copyValues(new NaiveBayesModel(nb, uid))
    model.setParent(this)
    model
  }

  override def copy(extra: ParamMap): Estimator[NaiveBayesModel] = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    addOutputColumns(schema, "prediction" -> DoubleType, "probability" -> compat.mlVectorType)
  }
}
