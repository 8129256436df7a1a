package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams._
import com.daltetra.dip.spark.ml.h2o.{H2OParams, H2OProbabilistic, H2ORegressor}
import hex.tree.gbm.{GBM, GBMModel}
import hex.tree.gbm.GBMModel.{GBMParameters, GBMOutput}
import org.apache.spark.ml.param.Param

/**
 * H2O Gradient Boosting learners
 */
class H2OGradientBoostingRegressor extends H2ORegressor[GBMParameters, GBMOutput, GBMModel] with H2OGradientBoostingParameters {
    override def getLearner(params: GBMParameters) = new GBM(params)
}

class H2OGradientBoostingProbabilistic extends H2OProbabilistic[GBMParameters, GBMOutput, GBMModel] with H2OGradientBoostingParameters {
    override def getLearner(params: GBMParameters) = new GBM(params)
}

/**
 * Parameters for H2O GBM
 * Mix-in between H2O's parameters and Spark ML
 */
trait H2OGradientBoostingParameters extends H2OParams[GBMParameters] {

    val gbParams = new Param[H2OGBMGridParams](this, "h2o_gbm_params", "H2O Gradient Boosting parameters")

    /**
     * Returns the trait type, so chained calls only see these parameter members.
     */
    def setParams(p: H2OGBMGridParams): H2OGradientBoostingParameters = set(gbParams, p)

    def getParams: H2OGBMGridParams = $(gbParams)

    def buildParams: GBMParameters = {
        val par = new GBMParameters()
        // Throws if gbParams was never set, since no default is declared.
        val conf = $(gbParams)
        par._learn_rate = conf.learn_rate.toFloat
        par._ntrees = conf.ntrees.toInt
        par._max_depth = conf.max_depth.toInt
        par._min_rows = conf.min_rows.toDouble
        // Family and distribution, set by reflection on the field's enum type
        val field = classOf[GBMParameters].getField("_distribution")
        // The enum class is read from the field at runtime, so conf.family must match one of its
        // constant names exactly or its valueOf throws IllegalArgumentException (in an
        // InvocationTargetException). A missing or non-public field makes getField throw
        // NoSuchFieldException.
        field.set(par, field.getType.getMethod("valueOf", classOf[String]).invoke(null, conf.family))
        par._nbins = conf.nbins.toInt
        par._nbins_cats = conf.nbins_cats.toInt
        // Dealing with class imbalance
        par._balance_classes = conf.balance_classes
        par._max_after_balance_size = conf.max_after_balance_size.toFloat
        // Particular loss functions
        par._tweedie_power = conf.tweedie_power.toDouble

        par
    }
}
