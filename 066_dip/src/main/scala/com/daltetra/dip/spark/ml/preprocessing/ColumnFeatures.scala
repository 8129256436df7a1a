/*
 * Wraps one column name as a feature list of length one, and any index other than 0 throws.
 */
package com.daltetra.dip.spark.ml.preprocessing

case class ColumnFeatures(column: String) extends Features {
  override val length = 1
  override def apply(i: Int) = if (i == 0) column else throw new ArrayIndexOutOfBoundsException()
}
