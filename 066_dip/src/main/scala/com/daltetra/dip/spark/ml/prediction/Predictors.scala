/*
 * Builds the list of Spark ML estimators to train for one prediction task. getPredictors picks a
 * builder by prediction type, and each builder maps the configured algorithm to one of three
 * things: a custom estimator built from initialization code, an Ensemble, or an H2O estimator
 * class wired to the shared features column, the target label and the categorical column names.
 * Any other algorithm goes to ParameterResolution.resolve. Each builder turns its result into a
 * List, and getPredictors then casts every element to Estimator[Nothing] so callers get one static
 * type.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.analysis.model.prediction._
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.spark.compat.MLLibSupportHooks
import com.daltetra.dip.spark.ml.prediction.ensembles.Ensemble
import com.daltetra.dip.spark.ml._
import com.daltetra.dip.spark.ml.Util
import org.apache.spark.ml.Estimator

object Predictors extends MLLibSupportHooks {

  def getRegressionPredictors(
      coreParams: ResolvedClassicalPredictionCoreParams,
      modelingParams: PreTrainPredictionModelingParams,
      prepParams: ResolvedClassicalPredictionPreprocessingParams,
      categoricalFeatures: IndexedSeq[String]
  ): List[Estimator[_]] = {

    // Only the H2O branches use the target directly, as their label column; the Ensemble and
    // resolve branches take coreParams whole.
    val target = coreParams.target_variable

      // A single estimator is wrapped in a list; parameter resolution already yields a list
      (modelingParams.algorithm match {
        // The estimator is created from the initialization code string held in the custom MLlib
        // grid, not from any typed settings.
        case Algorithm.MLLIB_CUSTOM => getCustomEstimator(modelingParams.custom_mllib_grid.initializationCode)
        case Algorithm.SPARK_ENSEMBLE => new Ensemble(modelingParams.ensemble_params, coreParams, prepParams)
        // The deep learning estimator is configured with setDeepLearningParameters, while the
        // other H2O estimators use setParams with their own grid.
        case Algorithm.SPARKLING_DEEP_LEARNING => new H2ODeepLearningRegressor()
          .setDeepLearningParameters(modelingParams.deep_learning_sparkling_grid)
          .setFeaturesCol(Util.FEATURES_COLUMN)
          .setLabelCol(target)
          .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_GBM =>
          new H2OGradientBoostingRegressor()
            .setParams(modelingParams.gbm_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_GLM =>
          new H2OGLMRegressor()
            .setParams(modelingParams.glm_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_RF =>
          new H2ORandomForestRegressor()
            .setParams(modelingParams.rf_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        // This fallback covers every algorithm not listed above; its result may be a single
        // estimator or a list, which the outer match handles.
        case _ => ParameterResolution.resolve(coreParams, prepParams, modelingParams)
      }) match {
        // A List is not an Estimator, so a resolved list skips this case and reaches the next one.
        case estimator: Estimator[_] => List(estimator)
        // The List type argument is erased at runtime, so this case matches any List without
        // checking its elements. A value that is neither an Estimator nor a List throws
        // scala.MatchError.
        case estimators: List[Estimator[_]] => estimators
      }

  }

  /**
   * Mirrors the regression builder but uses the probabilistic H2O classes and adds a naive Bayes
   * branch.
   */
  def getBinaryPredictor(
      coreParams: ResolvedClassicalPredictionCoreParams,
      modelingParams: PreTrainPredictionModelingParams,
      prepParams: ResolvedClassicalPredictionPreprocessingParams,
      categoricalFeatures: IndexedSeq[String]
  ): List[Estimator[_]] = {

    val target = coreParams.target_variable

      (modelingParams.algorithm match {
        case Algorithm.MLLIB_CUSTOM => getCustomEstimator(modelingParams.custom_mllib_grid.initializationCode)
        case Algorithm.SPARK_ENSEMBLE => new Ensemble(modelingParams.ensemble_params, coreParams, prepParams)
        case Algorithm.SPARKLING_DEEP_LEARNING => new H2ODeepLearningProbabilistic()
          .setDeepLearningParameters(modelingParams.deep_learning_sparkling_grid)
          .setFeaturesCol(Util.FEATURES_COLUMN)
          .setLabelCol(target)
          .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_GBM =>
          new H2OGradientBoostingProbabilistic()
            .setParams(modelingParams.gbm_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_GLM =>
          new H2OGLMProbabilistic()
            .setParams(modelingParams.glm_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_RF =>
          new H2ORandomForestProbabilistic()
            .setParams(modelingParams.rf_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        // Naive Bayes appears only in the classification builders; for regression, SPARKLING_NB
        // falls through to ParameterResolution.resolve.
        case Algorithm.SPARKLING_NB =>
          new H2ONaiveBayesProbabilistic()
            .setParams(modelingParams.nb_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        case _ => ParameterResolution.resolve(coreParams, prepParams, modelingParams)
      }) match {
        case estimator: Estimator[_] => List(estimator)
        case estimators: List[Estimator[_]] => estimators
      }

  }

  /**
   * Branch for branch, this builds the same estimator classes as getBinaryPredictor. The binary
   * and multiclass types differ only in which method is called, not in what it returns.
   */
  def getMulticlassPredictor(
      coreParams: ResolvedClassicalPredictionCoreParams,
      modelingParams: PreTrainPredictionModelingParams,
      prepParams: ResolvedClassicalPredictionPreprocessingParams,
      categoricalFeatures: IndexedSeq[String]
  ): List[Estimator[_]] = {

    val target = coreParams.target_variable

      (modelingParams.algorithm match {
        case Algorithm.MLLIB_CUSTOM => getCustomEstimator(modelingParams.custom_mllib_grid.initializationCode)
        case Algorithm.SPARK_ENSEMBLE => new Ensemble(modelingParams.ensemble_params, coreParams, prepParams)
        case Algorithm.SPARKLING_DEEP_LEARNING => new H2ODeepLearningProbabilistic()
          .setDeepLearningParameters(modelingParams.deep_learning_sparkling_grid)
          .setFeaturesCol(Util.FEATURES_COLUMN)
          .setLabelCol(target)
          .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_GBM =>
          new H2OGradientBoostingProbabilistic()
            .setParams(modelingParams.gbm_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_GLM =>
          new H2OGLMProbabilistic()
            .setParams(modelingParams.glm_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_RF =>
          new H2ORandomForestProbabilistic()
            .setParams(modelingParams.rf_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        case Algorithm.SPARKLING_NB =>
          new H2ONaiveBayesProbabilistic()
            .setParams(modelingParams.nb_sparkling_grid)
            .setFeaturesCol(Util.FEATURES_COLUMN)
            .setLabelCol(target)
            .setCategoricalFeaturesCols(categoricalFeatures)
        case _ => ParameterResolution.resolve(coreParams, prepParams, modelingParams)
      }) match {
        case estimator: Estimator[_] => List(estimator)
        case estimators: List[Estimator[_]] => estimators
      }
  }

  /**
   * Entry point that dispatches on coreParams.prediction_type; the other three arguments are
   * passed unchanged to whichever builder is chosen.
   */
  def getPredictors(
      coreParams: ResolvedClassicalPredictionCoreParams,
      modelingParams: PreTrainPredictionModelingParams,
      prepParams: ResolvedClassicalPredictionPreprocessingParams,
      categoricalFeatures: IndexedSeq[String]): List[Estimator[Nothing]] = {

    // Despite its name, this holds the estimators for whichever prediction type matched,
    // classification included.
    val regressionPredictors = coreParams.prediction_type match {

      case PredictionType.REGRESSION =>
        getRegressionPredictors(coreParams, modelingParams, prepParams, categoricalFeatures)

      case PredictionType.BINARY_CLASSIFICATION =>
        getBinaryPredictor(coreParams, modelingParams, prepParams, categoricalFeatures)

      case PredictionType.MULTICLASS =>
        getMulticlassPredictor(coreParams, modelingParams, prepParams, categoricalFeatures)

      // Any prediction type besides the three handled here fails at once, before any estimator is
      // built.
      case _ => throw new IllegalArgumentException(s"Prediction type ${coreParams.prediction_type} not supported.")
    }

    // The cast is unchecked because of type erasure, so it cannot fail at runtime; it only changes
    // the static element type to Estimator[Nothing].
    regressionPredictors.map(_.asInstanceOf[Estimator[Nothing]])

  }

}
