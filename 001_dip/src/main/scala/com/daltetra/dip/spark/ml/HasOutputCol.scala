/*
 * Adds an output-column name parameter with no default; getOutputCol throws until setOutputCol is
 * called.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.ml.param.{Param, Params}

trait HasOutputCol extends Params {
  val outputCol = new Param[String](this, "outputCol", "Output column name")
  def setOutputCol(value: String): this.type = set(outputCol, value)
  def getOutputCol: String = $(outputCol)
}
