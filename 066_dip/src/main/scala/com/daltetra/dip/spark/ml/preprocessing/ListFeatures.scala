/*
 * Looks feature names up by position in a list, and the list's size gives the length.
 */
package com.daltetra.dip.spark.ml.preprocessing

case class ListFeatures(features: List[String]) extends Features {
  override val length = features.length

  override def apply(i: Int) = features(i)
}
