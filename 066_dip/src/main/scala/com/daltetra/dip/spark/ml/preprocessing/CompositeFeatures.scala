package com.daltetra.dip.spark.ml.preprocessing

case class CompositeFeatures(override val length: Int, subs: Map[Range, Features]) extends Features {

  /**
   * Shifts i into its owning range, e.g. 3 in 2 until 5 becomes 1; unmatched indexes throw.
   */
  override def apply(i: Int) = subs.find { e => e._1.contains(i) }.map { e =>
    e._2(i - e._1.start)
  }.get

  // Lays the given features out one after another, each over its own index range
  def this(from: Features*) = this(from.map(_.length).sum, from.foldLeft(0 -> Map.empty[Range, Features]) {
    case ((i, map), sub) =>
      val j = i + sub.length
      j -> (map + (Range(i, j) -> sub))
  }._2)
}
