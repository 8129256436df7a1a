/*
 * Adds to any Spark ML Params component a boolean parameter recording whether to act only on
 * strictly null values.
 */
package com.daltetra.dip.spark.ml
package preprocessing

import org.apache.spark.ml.param._

trait NullOnlyParam extends Params {
  val nullOnly = new Param[Boolean](this, "nullOnly",
    "Operate on strictly null values only (e.g. not empty String, NaN or Infinity)")
  // Unless set, getNullOnly returns false.
  setDefault(nullOnly, false)

  /** @group setParam */
  def setNullOnly(value: Boolean): this.type = set(nullOnly, value)

  /** @group getParam */
  def getNullOnly: Boolean = $(nullOnly)
}
