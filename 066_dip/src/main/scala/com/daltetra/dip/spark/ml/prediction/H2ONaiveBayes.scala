/*
 * Wraps H2O's Naive Bayes learner as a probabilistic Spark ML stage: the class builds the H2O
 * learner from a parameter object, and the trait keeps a grid-params configuration in a Spark
 * Param and copies its Laplace smoothing and minimum standard deviation into fresh H2O parameters.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.ml.h2o.H2OProbabilistic
import com.daltetra.dip.spark.ml.h2o._
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.H2ONaiveBayesGridParams
import org.apache.spark.ml.param.Param

class H2ONaiveBayesProbabilistic extends H2OProbabilistic[hex.naivebayes.NaiveBayesModel.NaiveBayesParameters, hex.naivebayes.NaiveBayesModel.NaiveBayesOutput, hex.naivebayes.NaiveBayesModel] with H2ONaiveBayesParams {
  override def getLearner(params: hex.naivebayes.NaiveBayesModel.NaiveBayesParameters): hex.naivebayes.NaiveBayes = new hex.naivebayes.NaiveBayes(params)
}

trait H2ONaiveBayesParams extends H2OParams[hex.naivebayes.NaiveBayesModel.NaiveBayesParameters] {
  val nbParams = new Param[H2ONaiveBayesGridParams](this, "h2o_nb", "H2O Naive Bayes params")
  def setParams(par: H2ONaiveBayesGridParams): H2ONaiveBayesParams = set(nbParams, par).asInstanceOf[this.type]
  def getParams: H2ONaiveBayesGridParams = $(nbParams)

  def buildParams = {
    var par = new hex.naivebayes.NaiveBayesModel.NaiveBayesParameters
    // No default is declared for this param, so $ throws unless setParams ran first.
    val conf = $(nbParams)
    par._laplace = conf.laplace
    par._min_sdev = conf.min_std_dev
    par
  }
}
