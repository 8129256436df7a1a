/*
 * Wraps H2O model builders as Spark ML estimators for regression, probabilistic classification and
 * clustering. Each fit turns the dataset into an H2O training frame through H2OSupport and takes
 * H2O parameters from the mixed-in buildParams. It points those parameters at the frame and the
 * label column, trains through the subclass's getLearner, and wraps the result in a serializable
 * Spark model whose parent is this estimator. H2OParams, required by the self-type, supplies the
 * column params and the parameter builder.
 */
package com.daltetra.dip.spark.ml.h2o

import com.daltetra.dip.spark.compat._
import com.daltetra.dip.spark.ml.{ClusteringSchema, HasCategoricalFeatures, MulticlassSchema, PredictionSchema, RegressionParams}
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import hex.{Model, ModelBuilder}

import scala.reflect.ClassTag

/**
 * Concrete subclasses must mix in H2OParams for the same ParamClass and implement getLearner to
 * return the H2O builder for their algorithm.
 */
abstract class H2ORegressor[ParamClass <: Model.Parameters, Output <: Model.Output, ModelClass <: Model[ModelClass, ParamClass, Output] : ClassTag]
    (override val uid : String = Identifiable.randomUID("h2o_regression"))
    extends Estimator[RegressionH2OModel[ModelClass]]
    with PredictionSchema {
  this: H2OParams[ParamClass] =>

  def getLearner(params: ParamClass): ModelBuilder[ModelClass, ParamClass, Output]

  override def fit(dataset: DataFrameLike): RegressionH2OModel[ModelClass] = {
    val imp = H2OSupport.getH2OContext.implicits
    // brings the conversion from H2OFrame to its key
    import imp._
    // The final argument is false here, while the probabilistic and clustering estimators pass
    // true; the label column is passed wrapped in Some.
    val frame = H2OSupport.getTrainingData(dataset, $(featuresCol), $(categoricalFeaturesCols), Some($(labelCol)), false)
    // The training frame and response column are assigned after buildParams, so they replace
    // whatever values it set for those fields.
    val params = buildParams
    params._train = frame
    params._response_column = $(labelCol)
    // trainModel starts an H2O job and get blocks until training finishes, returning the trained
    // model or propagating its failure.
    val dlModel = getLearner(params).trainModel().get()
    val regModel = new RegressionH2OModel(new SerializableH2OModel[ModelClass](dlModel), $(featuresCol), $(categoricalFeaturesCols), uid)
    // Links the fitted model back to this estimator; the model also reuses this estimator's uid.
    regModel.setParent(this)
    regModel
  }

  override def copy(extra: ParamMap): Estimator[RegressionH2OModel[ModelClass]] = defaultCopy(extra)
}


abstract class H2OProbabilistic[ParamClass <: Model.Parameters, Output <: Model.Output, ModelClass <: Model[ModelClass, ParamClass, Output] : ClassTag]
    (override val uid : String = Identifiable.randomUID("h2o_probabilistic"))
    extends Estimator[ProbabilisticH2OModel[ModelClass]]
    with MulticlassSchema {
  this: H2OParams[ParamClass] =>

  def getLearner(params: ParamClass): ModelBuilder[ModelClass, ParamClass, Output]

  override def fit(dataset: DataFrameLike): ProbabilisticH2OModel[ModelClass] = {
    val imp = H2OSupport.getH2OContext.implicits
    // brings the conversion from H2OFrame to its key
    import imp._
    // Same flow as the regressor, but the frame is built with true as the final argument and the
    // result is a probabilistic model.
    val frame = H2OSupport.getTrainingData(dataset, $(featuresCol), $(categoricalFeaturesCols), Some($(labelCol)), true)
    val params = buildParams
    params._train = frame
    params._response_column = $(labelCol)
    val dlModel = getLearner(params).trainModel().get()
    val regModel = new ProbabilisticH2OModel(new SerializableH2OModel[ModelClass](dlModel), $(featuresCol), $(categoricalFeaturesCols), uid)
    regModel.setParent(this)
    regModel
  }

  override def copy(extra: ParamMap): Estimator[ProbabilisticH2OModel[ModelClass]] = defaultCopy(extra)
}


abstract class H2OClustering[ParamClass <: Model.Parameters, Output <: Model.Output, ModelClass <: Model[ModelClass, ParamClass, Output] : ClassTag]
    (override val uid : String = Identifiable.randomUID("h2o_clustering"))
    extends Estimator[ClusteringH2OModel[ModelClass]]
    with ClusteringSchema {
  this: H2OParams[ParamClass] =>

  def getLearner(params: ParamClass): ModelBuilder[ModelClass, ParamClass, Output]

  override def fit(dataset: DataFrameLike): ClusteringH2OModel[ModelClass] = {
    val imp = H2OSupport.getH2OContext.implicits
    // brings the conversion from H2OFrame to its key
    import imp._
    // No label column is handed to the frame builder here, though the response column is still set
    // from labelCol below.
    val frame = H2OSupport.getTrainingData(dataset, $(featuresCol), $(categoricalFeaturesCols), None, true)
    val params = buildParams
    params._train = frame
    params._response_column = $(labelCol)
    val dlModel = getLearner(params).trainModel().get()
    val regModel = new ClusteringH2OModel(new SerializableH2OModel[ModelClass](dlModel), $(featuresCol), $(categoricalFeaturesCols), uid)
    regModel.setParent(this)
    regModel
  }

  override def copy(extra: ParamMap): Estimator[ClusteringH2OModel[ModelClass]] = defaultCopy(extra)
}


/**
 * Combines the regression column params and categorical feature columns with a factory for the H2O
 * parameter object that each fit configures.
 */
trait H2OParams[ParamClass] extends RegressionParams with HasCategoricalFeatures {
  def buildParams: ParamClass
}
