/*
 * Holds an ordered set of feature names that acts as a partial function from position to name, and
 * joins several sets into one, flattening them into a single list when every part allows it.
 */
package com.daltetra.dip.spark.ml.preprocessing

abstract class Features extends PartialFunction[Int,String] {
  val length: Int
  def apply(i: Int): String
  override def isDefinedAt(i: Int) = i >= 0 && i < length
  def toArray = Range(0, length).map(this).toArray
}

object Features {
  def join(from: Features*): Features = {
    // Only list and single-column parts can be merged into one flat list; any other kind keeps the
    // parts composed.
    if (from.forall(l => l.isInstanceOf[ListFeatures] || l.isInstanceOf[ColumnFeatures])) {
      ListFeatures(from.collect{ case l: ListFeatures => l.features; case l: ColumnFeatures => List(l.column) }.flatten.toList)
    } else {
      new CompositeFeatures(from: _*)
    }
  }
  def apply(feature: String, features: String*) = ListFeatures(feature :: features.toList)
}
