/*
 * Predicates: strings count as present when non-null and non-empty; doubles when finite.
 */
package com.daltetra.dip.spark.ml.preprocessing

// Missing value handlers
object MissingHandler extends Serializable {
  val isNotEmptyString = {s: String => s != null && !s.isEmpty}
  val isNotEmptyDouble = {n: Double => !(n.isNaN || n.isInfinite)}
}
