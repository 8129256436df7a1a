/*
 * Holds the results of a clustering run as immutable case classes and turns them into nested JSON
 * with scala.util.parsing.json. The results cover metrics, reduced variables, training counts,
 * variable importances and per-variable cluster descriptions. Each nested class builds its own
 * JSONObject, and Results.toJSON embeds those objects, so one call on the top-level value produces
 * the whole tree.
 */
package com.daltetra.dip.spark.ml.clustering

import scala.util.parsing.json._
import com.daltetra.dip.spark.ml.clustering.Results._

/* Json export object */
case class Results(
    metrics: Metrics,
    reduce_vars: List[String],
    train_nb_features: Int,
    train_nb_records: Long,
    train_nb_outliers: Long,
    variables_importance: VariablesImportance,
    cluster_description: List[ClusterDescription]) {
  /**
   * Nested values go through their own toJSON and lists are wrapped in JSONArray so they render as
   * JSON arrays; key order in the output is not fixed.
   */
  def toJSON: JSONObject = new JSONObject(
    Map(
      "metrics" -> metrics.toJSON,
      "reduce_vars" -> new JSONArray(reduce_vars),
      "train_nb_features" -> train_nb_features,
      "train_nb_records" -> train_nb_records,
      "train_nb_outliers" -> train_nb_outliers,
      "variables_importance" -> variables_importance.toJSON,
      "cluster_description" -> new JSONArray(cluster_description.map { _.toJSON })))
}

object Results {
  case class Metrics(
      nbClusters: Int,
      silhouette: Double,
      inertia: Double) {
    def toJSON: JSONObject = new JSONObject(
      Map(
        "nbClusters" -> nbClusters,
        "silhouette" -> silhouette,
        "inertia" -> inertia))
  }
  case class VariablesImportance(
      variables: List[String],
      importances: List[Double]) {
    /**
     * The two lists are exported side by side, and importance i belongs to variable i only if the
     * caller keeps them aligned.
     */
    def toJSON: JSONObject = new JSONObject(
      Map(
        "variables" -> new JSONArray(variables),
        "importances" -> new JSONArray(importances)))
  }
  case class ClusterDescriptionElement(
      cluster: String,
      col: Int,
      value: Double) {
    def toJSON: JSONObject = new JSONObject(
      Map(
        "cluster" -> cluster,
        "col" -> col,
        "value" -> value))
  }
  case class ClusterDescription(
      variable: String,
      _var: Double,
      values: List[ClusterDescriptionElement]) {
    /**
     * The field _var is written under the key "var", so this JSON key differs from the Scala field
     * name.
     */
    def toJSON: JSONObject = new JSONObject(
      Map(
        "variable" -> variable,
        "var" -> _var,
        "values" -> new JSONArray(values.map { _.toJSON })))
  }
}
