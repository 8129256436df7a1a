/*
 * Exposes H2O's distributed random forest as both a regression and a probabilistic Spark ML stage;
 * the two classes share one parameter trait and differ only in their H2O base class, each making a
 * new DRF learner from the parameters it is given. The trait keeps a grid-params configuration in
 * a Spark Param and turns it into DRF parameters.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.ml.h2o.H2OProbabilistic
import com.daltetra.dip.spark.ml.h2o.H2ORegressor
import com.daltetra.dip.spark.ml.h2o._
import hex.tree.drf.DRFModel.DRFParameters
import hex.tree.drf.{DRFModel, DRF}
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams._
import org.apache.spark.ml.param.Param

class H2ORandomForestRegressor extends H2ORegressor[DRFModel.DRFParameters, DRFModel.DRFOutput, DRFModel] with H2ORandomForestParms {
  override def getLearner(params: DRFModel.DRFParameters): DRF = new DRF(params)
}

class H2ORandomForestProbabilistic extends H2OProbabilistic[DRFModel.DRFParameters, DRFModel.DRFOutput, DRFModel] with H2ORandomForestParms {
  override def getLearner(params: DRFModel.DRFParameters): DRF = new DRF(params)
}

trait H2ORandomForestParms extends H2OParams[DRFModel.DRFParameters] {
  val rfParams = new Param[H2ORandomForestGridParams](this, "h2o_rf_params", "H2O Random Forest parameters")
  def setParams(p: H2ORandomForestGridParams): H2ORandomForestParms = set(rfParams, p).asInstanceOf[this.type]
  def getParams: H2ORandomForestGridParams = $(rfParams)

  def buildParams: DRFParameters = {
    var par = new DRFParameters
    // $ throws unless setParams ran first, as no default is declared; each call fills a new
    // DRFParameters, so results of separate calls share no state.
    val conf = $(rfParams)
    par._ntrees = conf.ntrees
    par._max_depth = conf.max_depth
    par._min_rows = conf.min_rows
    par._mtries = conf.mtries
    par._sample_rate = conf.sample_rate
    par._nbins = conf.nbins
    par._nbins_cats = conf.nbins_cats
    par
  }
}
