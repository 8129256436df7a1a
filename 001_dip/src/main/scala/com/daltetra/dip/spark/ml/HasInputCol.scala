/*
 * Adds an input-column name parameter with no default, so getInputCol throws until setInputCol is
 * called.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.ml.param.{Param, Params}

trait HasInputCol extends Params {
  val inputCol = new Param[String](this, "inputCol", "Input column name")
  def setInputCol(value: String): this.type = set(inputCol, value)
  def getInputCol: String = $(inputCol)
}
