/*
 * Builds each feature name on demand by calling the given function, while the length is supplied
 * separately.
 */
package com.daltetra.dip.spark.ml.preprocessing

case class SparseFeatures(override val length: Int, get: Int => String) extends Features {
  override def apply(i: Int) = get(i)
}
