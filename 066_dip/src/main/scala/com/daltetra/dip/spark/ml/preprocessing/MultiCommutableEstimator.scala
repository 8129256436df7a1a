/*
 * Combines several estimators of the same model type into one estimator. Fitting never feeds one
 * estimator's output to another, but transform and schema changes are applied in sequence order.
 * Results therefore match a normal pipeline only when each step's input columns are unaffected by
 * the steps before it.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat.{DataFrameLike, dataset2DataFrame}
import com.daltetra.dip.spark.ml.Interpretable
import org.apache.spark.ml._
import org.apache.spark.ml.daltetra._
import org.apache.spark.ml.param._
import org.apache.spark.sql.types.StructType

// Fits every estimator on the same input dataset and chains the resulting models
class MultiCommutableEstimator[M <: Model[M]](
  val estimators: Seq[Estimator[M]],
  override val uid: String = defaultUid("MultiCommutableEstimator")
) extends Estimator[MultiCommutableModel[M]] {

  def this(estimators: Estimator[M]*) = this(estimators)

  /**
   * Copies every wrapped estimator with the extra params and keeps this uid.
   */
  override def copy(extra: ParamMap): MultiCommutableEstimator[M] = new MultiCommutableEstimator[M](estimators.map(_.copy(extra)), uid)

  /**
   * Every estimator receives the original dataset, unlike transform, where each model sees the
   * previous model's output.
   */
  override def fit(dataset: DataFrameLike): MultiCommutableModel[M] = new MultiCommutableModel(
      estimators.map(_.fit(dataset)))
    .setParent(this)

  override def transformSchema(schema: StructType): StructType =
    // The schema is threaded through the estimators in order, so later steps see the columns that
    // earlier steps added.
    estimators.foldLeft(schema) { (s, estimator) =>
      estimator.transformSchema(s)
    }

  override def toString() = {
    estimators.mkString("MultiCommutableEstimator[", ", ", "]")
  }
}

class MultiCommutableModel[M <: Model[M]](
  val models: Seq[Model[M]],
  override val uid: String = defaultUid("MultiCommutableModel")
) extends Model[MultiCommutableModel[M]] with Interpretable {

  override def copy(extra: ParamMap): MultiCommutableModel[M] =
    new MultiCommutableModel[M](
      models.map(_.copy(extra)),
      uid).setParent(parent)

  override def transform(dataset: DataFrameLike): org.apache.spark.sql.DataFrame = {
    // With no models, this returns the input converted to a DataFrame.
    models.foldLeft(dataset.toDF) { (dataset, transformer) =>
      transformer.transform(dataset)
    }
  }

  override def transformSchema(schema: StructType): StructType = {
    models.foldLeft(schema) { (schema, transformer) =>
      transformer.transformSchema(schema)
    }
  }

  /**
   * Feature reporting is delegated to Interpretable.fold over the fitted models.
   */
  override def reportFeatures(features: FeaturesMap) = Interpretable.fold(features, models)

  override def toString() = {
    models.mkString("MultiCommutableModel[", ", ", "]")
  }
}
