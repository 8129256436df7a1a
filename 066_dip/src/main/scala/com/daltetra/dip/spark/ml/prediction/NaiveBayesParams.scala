package com.daltetra.dip.spark.ml.prediction

import org.apache.spark.ml.param._

trait NaiveBayesParams extends Params {
   /**
    * Param for features column name.
    * @group param
    */
  val featuresCol: Param[String] = new Param[String](this, "featuresCol", "Features column name", (s: String) => !s.isEmpty)
  // Empty column names are rejected when set; "features" and "label" apply when unset.
  setDefault(featuresCol, "features")


  /** @group setParam */
  def setFeaturesCol(v: String): this.type = set(featuresCol, v)

  /** @group getParam */
  def getFeaturesCol: String = $(featuresCol)

  /**
   * Param for label column name.
   * @group param
   */
  val labelCol: Param[String] = new Param[String](this, "labelCol", "Label column name", (s: String) => !s.isEmpty)
  setDefault(labelCol, "label")

  /** @group setParam */
  def setLabelCol(v: String): this.type = set(labelCol, v)

  /** @group getParam */
  def getLabelCol: String = $(labelCol)


  /**
   * Param for lambda. must be >=0. Default is 0.1.
   * @group param
   */
  val lambda: Param[Double] = new Param[Double](this, "lambda", "Smoothing parameter", ParamValidators.gtEq(0.0))
  // Values below 0 are rejected when set. 0 disables additive smoothing.
  setDefault(lambda, 0.1)

  /** @group setParam */
  def setLambda(v: Double): this.type = set(lambda, v)

  /** @group getParam */
  def getLambda: Double = $(lambda)
}
