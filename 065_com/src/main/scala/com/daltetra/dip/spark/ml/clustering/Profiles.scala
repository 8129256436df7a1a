/*
 * Describes the profile of each variable as a nested tree of immutable case classes and turns it
 * into JSON from the scala.util.parsing.json library. Profiles.toJSON emits one JSON object per
 * ProfilingElement, and each element calls toJSON on its global Profiling, its Scale and every
 * per-cluster Profiling. Profiling and Distribution each have a numerical and a categorical
 * variant, chosen when the tree is built; serialization just dispatches on that choice. No state
 * is shared and calls need no order.
 */
package com.daltetra.dip.spark.ml.clustering

import scala.util.parsing.json.JSONArray
import scala.util.parsing.json.JSONObject

case class Profiles(
    elements: IndexedSeq[Profiles.ProfilingElement]
) {
  def toJSON = JSONArray(elements.toList.map(_.toJSON))
}

object Profiles {
  /**
   * max_ratio is only a constructor argument here, so each subclass declares its own field to
   * serialize it.
   */
  abstract class Scale(max_ratio: Double) {
    def toJSON: JSONObject
  }
  case class NumericalScale(max: Double, max_ratio: Double, min: Double) extends Scale(max_ratio) {
    def toJSON = JSONObject(Map(
      "max" -> max,
      "max_ratio" -> max_ratio,
      "min" -> min))
  }

  /**
   * categories is converted to a List because JSONArray wraps a List, and the same is done for
   * every sequence below.
   */
  case class CategoricalScale(max_ratio: Double, categories: IndexedSeq[String]) extends Scale(max_ratio) {
    override def toJSON = JSONObject(Map(
      "max_ratio" -> max_ratio,
      "categories" -> JSONArray(categories.toList)))
  }

  abstract class Profiling {
    def toJSON: JSONObject
  }

  abstract class Distribution {
    def toJSON: JSONArray
  }

  /**
   * The Int values are written as a flat JSON array in sequence order.
   */
  case class NumericalDistribution(distribution: IndexedSeq[Int]) extends Distribution {
    def toJSON = JSONArray(distribution.toList)
  }

  case class CategoricalDistributionElement(label: String, total_no_nan: Int, ratio: Double) {
    def toJSON = JSONObject(Map(
      "label" -> label,
      "total_no_nan" -> total_no_nan,
      "ratio" -> ratio))
  }

  case class CategoricalDistribution(elements: IndexedSeq[CategoricalDistributionElement]) extends Distribution {
    def toJSON = JSONArray(elements.toList.map(_.toJSON))
  }

  case class NumericalProfiling(cluster_name: Option[String],
      max: Double,
      min: Double,
      max_ratio: Double,
      percentile75: Double, percentile25: Double, percentile9: Double, percentile91: Double, median: Double,
      total_no_nan: Long,
      total: Long,
      std: Double,
      distribution: Distribution) extends Profiling {
    /**
     * JSONObject keeps a Map, so the order of keys in the output follows the Map's iteration, not
     * the order written here.
     */
    override def toJSON = {
      // "cluster_name" is only written when a cluster name is set
      val map = (cluster_name.map { "cluster_name" -> _ }.toMap) ++ Map(
        "max" -> max,
        "min" -> min,
        "max_ratio" -> max_ratio,
        "percentile75" -> percentile75, "percentile25" -> percentile25, "percentile9" -> percentile9, "percentile91" -> percentile91, "median" -> median,
        "total_no_nan" -> total_no_nan,
        "total" -> total,
        "std" -> std,
        "distribution" -> distribution.toJSON)
      JSONObject(map)
    }
  }

  case class CategoricalProfiling(cluster_name: Option[String], total: Long, total_no_nan: Long, max_ratio: Double, distribution: Distribution) extends Profiling {
    override def toJSON = {
      // The optional key never collides with the fixed keys, so the ++ only adds to them and
      // overwrites nothing.
      val map = (cluster_name.map { "cluster_name" -> _ }.toMap) ++ Map(
        "total" -> total,
        "total_no_nan" -> total_no_nan,
        "max_ratio" -> max_ratio,
        "distribution" -> distribution.toJSON)
      JSONObject(map)
    }
  }

  /**
   * varType is written under the key "type", and per_cluster becomes an empty array when it has no
   * elements.
   */
  case class ProfilingElement(variable: String, global: Profiling, scale: Scale, varType: String, per_cluster: IndexedSeq[Profiling]) {
    def toJSON = JSONObject(Map(
      "variable" -> variable,
      "global" -> global.toJSON,
      "scale" -> scale.toJSON,
      "type" -> varType,
      "per_cluster" -> JSONArray(per_cluster.toList.map(_.toJSON))))
  }

}
