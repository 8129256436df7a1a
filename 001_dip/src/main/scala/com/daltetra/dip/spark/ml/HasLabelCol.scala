/*
 * Adds a label-column name parameter that defaults to "label"; its validator rejects an empty name
 * when one is set.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.ml.param.{Param, Params}

trait HasLabelCol extends Params {
  val labelCol = new Param[String](this, "labelCol", "Label column name", (s: String) => !s.isEmpty)
  setDefault(labelCol, "label")

  def setLabelCol(v: String): this.type = set(labelCol, v)
  def getLabelCol: String = $(labelCol)
}
