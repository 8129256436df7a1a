/*
 * Holds a global block plus one block per cluster, each a size with categorical or numerical
 * facts, and renders the tree as JSON through scala.util.parsing.json; toJSON calls cascade from
 * ClusterFacts to each Facts and then to each Fact.
 */
package com.daltetra.dip.spark.ml.clustering

import scala.util.parsing.json.{JSONObject, JSONArray}

case class ClusterFacts(global: ClusterFacts.Facts, clusters: List[ClusterFacts.Facts]) {
  def toJSON = JSONObject(Map(
    "global" -> global.toJSON,
    "clusters" -> JSONArray(clusters.map(_.toJSON))
  ))
}
object ClusterFacts {
  case class Facts(cluster: Option[String], size: Long, facts: List[Fact]) {
    /**
     * A None cluster leaves out the "cluster" key rather than writing a null, while size and facts
     * are always present.
     */
    def toJSON = JSONObject(
      cluster.map("cluster" -> _).toMap
          ++
          Map(
        "size" -> size,
        "facts" -> JSONArray(facts.map(_.toJSON))
      )
    )
  }

  /**
   * Both subclasses define interest as the absolute diff, so diffs of -0.3 and 0.3 both give 0.3.
   */
  abstract class Fact {
    def toJSON : JSONObject
    def interest : Double
    val cluster_label : String
  }

  case class CategoricalFact(
      feature_label: String, category_value: String, override val cluster_label: String,
      global_ratio: Double, current_ratio: Double, current_impact: Double, diff: Double) extends Fact {
    /**
     * The "type" entry tells the two fact shapes apart in the output, since their other keys
     * differ.
     */
    override def toJSON = JSONObject(Map(
        "feature_label" -> feature_label,
        "category_value" -> category_value,
        "cluster_label" -> cluster_label,
        "global_ratio" -> global_ratio,
        "current_ratio" -> current_ratio,
        "current_impact" -> current_impact,
        "diff" -> diff,
        "type" -> "categorical"
        ))

    override def interest = math.abs(diff)
  }

  case class NumericalFact(
      feature_label: String, override val cluster_label: String,
      global_mean: Double, global_std: Double, mean: Double, std: Double, diff: Double) extends Fact {
    override def toJSON = JSONObject(Map(
        "feature_label" -> feature_label,
        "cluster_label" -> cluster_label,
        "global_mean" -> global_mean,
        "global_std" -> global_std,
        "mean" -> mean,
        "std" -> std,
        "diff" -> diff, 
        "type" -> "numerical"
        ))

    override def interest = math.abs(diff)
  }
}
