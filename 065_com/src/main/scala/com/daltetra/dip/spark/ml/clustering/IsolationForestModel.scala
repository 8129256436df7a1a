/*
 * Scores each row of a dataset with a trained forest and flags anomalies. Each tree's leaf value
 * for the features column is averaged, the average becomes a score through 0.5 - 2^(-mean), and
 * the score is compared with the fixed threshold.
 */
package com.daltetra.dip.spark.ml.clustering

import scala.collection.immutable.IndexedSeq

import org.apache.spark.ml.Model
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import com.daltetra.dip.spark.compat.{DataFrameLike, MLVector}
import com.daltetra.dip.spark.ml.clustering.IsolationForest.Tree

/** Model produced by [[IsolationForest]]. */
class IsolationForestModel(override val uid: String,
                           val trees: IndexedSeq[Tree],
                           val threshold: Double) extends Model[IsolationForestModel] with IsolationForestParams {
  
  override def transform(dataset: DataFrameLike): DataFrame = {
    // The same formula as computeThreshold, so scores are comparable with the threshold; leaf
    // values 1.0 and 0.0 give mean 0.5, score about -0.207.
    val scoreUdf = udf { v: MLVector => 0.5 - math.pow(2.0, -trees.map(_.predict(v)).sum / trees.length) }
    // A score equal to the threshold counts as an anomaly (1).
    val predictUdf = udf { score: Double => if (score < threshold) 0 else 1 }

    val withScore = dataset.withColumn("anomaly_score", scoreUdf(dataset(getFeaturesColumn)))
    withScore.withColumn("cluster", predictUdf(withScore("anomaly_score")))

  }

  override def copy(extra: ParamMap): IsolationForestModel = defaultCopy(extra)

}
