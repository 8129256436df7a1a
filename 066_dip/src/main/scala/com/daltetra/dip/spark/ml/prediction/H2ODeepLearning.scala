/*
 * Builds the settings for H2O's deep learning trainer from a single Spark ML parameter and exposes
 * that trainer as two Spark estimators, one regressor and one probabilistic. Both estimators mix
 * in the same parameter trait and differ only in their base class, each returning a new
 * DeepLearning learner for the parameters it is given. The trait stores one grid-params object,
 * and buildParams copies its fields into a fresh DeepLearningParameters. That parameter must be
 * set before buildParams runs, since it is read there.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.ml.h2o.{H2OParams, H2OProbabilistic, H2ORegressor}
import hex.deeplearning.{DeepLearning, DeepLearningModel}
import hex.deeplearning.DeepLearningModel.{DeepLearningModelOutput, DeepLearningParameters}
import hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation
import hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation._
import org.apache.spark.ml.param.Param
import com.daltetra.dip.analysis.model.prediction._

/**
  * Spark-ML wrapper around H2O's deep learning algorithm
  */
class H2ODeepLearningRegressor extends H2ORegressor[DeepLearningParameters, DeepLearningModelOutput, DeepLearningModel] with H2ODeepLearningParams {
  override def getLearner(params: DeepLearningParameters) = new DeepLearning(params)
}

class H2ODeepLearningProbabilistic extends H2OProbabilistic[DeepLearningParameters, DeepLearningModelOutput, DeepLearningModel] with H2ODeepLearningParams {
  override def getLearner(params: DeepLearningParameters) = new DeepLearning(params)
}

trait H2ODeepLearningParams extends H2OParams[DeepLearningParameters]{
  import PredictionModelingParams._

  // Parameter grid
  val deepLearningParameters: Param[H2ODeepLearningGridParams] =
    new Param(this, "h2o_deep_learning_params", "Deep learning parameters (H2O)")

  def setDeepLearningParameters(dl:H2ODeepLearningGridParams) = set(deepLearningParameters, dl)

  /**
   * Reading through $ fails with an exception when the parameter was never set and has no default.
   */
  def getDeepLearningParameters = $(deepLearningParameters)

  def buildParams = {
    // Build parameter set
    val conf = getDeepLearningParameters

    val params = new DeepLearningParameters()

    params._l2 = conf.l2
    params._l1 = conf.l1
    params._epochs = conf.epochs
    params._hidden = conf.hidden
    // The activation name and the dropout flag together pick one of eight H2O activations, so
    // ("TANH", true) gives TanhWithDropout. Names match exactly, so "tanh" or any other string
    // throws.
    val activation:Activation = (conf.activation, conf.dropout) match {
      case ("EXP_RECTIFIER", true) => ExpRectifierWithDropout
      case ("EXP_RECTIFIER", false) => ExpRectifier
      case ("MAXOUT", true) => MaxoutWithDropout
      case ("MAXOUT", false) => Maxout
      case ("RECTIFIER", true) => RectifierWithDropout
      case ("RECTIFIER", false) => Rectifier
      case ("TANH", true) => TanhWithDropout
      case ("TANH", false) => Tanh
      case _ => throw new IllegalArgumentException(s"Activation function ${conf.activation} not known.")
    }
    params._activation = activation
    // Dropout ratios are copied only when dropout is on; otherwise the fresh object keeps its own
    // values.
    if (conf.dropout) {
      params._input_dropout_ratio = conf.input_dropout_ratio
      params._hidden_dropout_ratios = conf.hidden_dropout_ratios
    }
    // Adaptive rate and Nesterov momentum are set as opposites, so exactly one of them is enabled.
    params._adaptive_rate = conf.use_adaptative
    params._nesterov_accelerated_gradient = ! conf.use_adaptative
    params._rate = conf.rate
    params._rate_annealing = conf.rate_annealing
    params._rate_decay = conf.rate_decay
    params._momentum_ramp = conf.momentum_ramp
    params._momentum_stable = conf.momentum_stable
    params._momentum_start = conf.momentum_start
    params._epsilon   = conf.epsilon
    params._rho = conf.rho
    // A non-positive max_w2 is stored as NaN; for example, 0 or -1 becomes NaN, while 10 is passed
    // through.
    params._max_w2 = if (conf.max_w2 <= 0) Float.NaN else conf.max_w2

    params
  }
}
