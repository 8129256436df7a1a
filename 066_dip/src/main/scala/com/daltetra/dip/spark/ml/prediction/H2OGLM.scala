/*
 * Wraps H2O's GLM as two Spark ML learners, a regressor and a probabilistic one, which share one
 * params mixin. The mixin holds an H2OGLMGridParams in a Spark ML Param, and buildParams turns its
 * fields into a fresh GLMParameters that getLearner passes to a new GLM. setParams must run first,
 * since reading an unset Param with no default throws.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.ml.h2o._
import org.apache.spark.ml.param._
import hex.glm.GLMModel.GLMParameters.Family
import hex.glm.GLMModel.{GLMParameters, GLMOutput}
import hex.glm.{GLMModel, GLM}
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams._

class H2OGLMRegressor extends H2ORegressor[GLMParameters, GLMOutput, GLMModel] with H2OGLMParams {
  override def getLearner(params: GLMParameters) = new GLM(params)
}

class H2OGLMProbabilistic extends H2OProbabilistic[GLMParameters, GLMOutput, GLMModel] with H2OGLMParams {
  override def getLearner(params: GLMParameters) = new GLM(params)
}

/*
 * Params mixin
 */
trait H2OGLMParams extends H2OParams[GLMParameters]{
    val glmParams = new Param[H2OGLMGridParams](this, "h2o_glm_params", "Parameters for H2O GLM")

    def setParams(p: H2OGLMGridParams): H2OGLMParams = set(glmParams, p)

    def getParams: H2OGLMGridParams = $(glmParams)

    override def buildParams = {
        val conf = $(glmParams)
        val par = new GLMParameters()
        // Family.valueOf throws IllegalArgumentException unless conf.family matches a constant
        // name exactly.
        par._family = Family.valueOf(conf.family)
        // Regularization (alpha & lambda), a single value each
        par._alpha = Array(conf.alpha.toDouble)
        par._lambda = Array(conf.lambda.toDouble)
        par._max_iterations = conf.max_iter.toInt
        par._beta_epsilon = conf.beta_epsilon.toDouble
        par._tweedie_variance_power = conf.tweedie_variance_power.toDouble

        par
    }
}
