/*
 * Adds a features-column name parameter with no default, so getInputCol throws until
 * setFeaturesCol is called.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.ml.param.{Param, Params}

trait HasFeaturesCol extends Params {
  val featuresCol = new Param[String](this, "featuresCol", "Features column name")
  def setFeaturesCol(value: String): this.type = set(featuresCol, value)
  def getInputCol: String = $(featuresCol)
}
