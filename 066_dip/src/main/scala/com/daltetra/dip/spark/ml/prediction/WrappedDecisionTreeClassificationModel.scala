/*
 * Wraps a Spark decision tree classifier: fitting is delegated to it, but transforming computes
 * per-row class probabilities from the tree's impurity stats and derives predictions from them.
 * The estimator copies its params, including the shared threshold, onto the model it returns.
 * Binary models compare the class-1 probability with that threshold; multiclass models take the
 * highest probability.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.compat._
import org.apache.spark.ml.classification._
import org.apache.spark.ml.{Estimator, Model, daltetra}
import org.apache.spark.ml.param.{Param, ParamMap, Params}
import org.apache.spark.ml.tree.Node
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}

class WrappedDecisionTreeClassifier(val classifier: DecisionTreeClassifier) extends Estimator[WrappedDecisionTreeClassificationModel] with DTCParams {
  override val uid = classifier.uid

  override def fit(dataset: DataFrameLike): WrappedDecisionTreeClassificationModel = {
    val model = classifier.fit(dataset)
    // copyValues carries a threshold set on the estimator over to the model, so the wrapped model
    // predicts with it.
    copyValues(new WrappedDecisionTreeClassificationModel(model, model.uid).setParent(this))
  }

  override def copy(extra: ParamMap): Estimator[WrappedDecisionTreeClassificationModel] = defaultCopy(extra)
}

class WrappedDecisionTreeClassificationModel(val treeModel: DecisionTreeClassificationModel, override val uid: String) extends Model[WrappedDecisionTreeClassificationModel] with DTCParams {
  override def copy(extra: ParamMap): WrappedDecisionTreeClassificationModel = defaultCopy(extra)

  override def transform(dataset: DataFrameLike): DataFrame = {
    val root : Node = treeModel.rootNode
    // Normalizes the impurity stats of the reached leaf into class probabilities
    val probaUdf = udf { (f: MLVector) => {
      val stats = daltetra.getImpurityStats(root, f)
      val norm = stats.sum
      MLVectors.dense(stats.map(_ / norm))
    }}

    val predictUdf = {
      if (treeModel.numClasses == 2) {
        val t = getThreshold
        // Strict comparison: probabilities [0.4, 0.6] with threshold 0.5 give 1.0, but [0.5, 0.5]
        // give 0.0.
        udf { (p: MLVector) => if (p(1) > t) 1.0 else 0.0 }
      } else {
        udf { (p: MLVector) => {
          val u = p.toDense
          var argmax = 0
          var t = u(0)
          for (i <- 1 until u.size) {
            // Strict ">" makes ties resolve to the lowest class index, e.g. [0.4, 0.4, 0.2] gives
            // 0.0.
            if (u(i) > t) {
              t = u(i)
              argmax = i
            }
          }
          argmax.toDouble
        }}
      }
    }

    // The probability column must be added first because the prediction column is computed from
    // it.
    val withProbas = dataset.withColumn("probability", probaUdf(dataset(treeModel.getFeaturesCol)))

    withProbas.withColumn("prediction", predictUdf(withProbas("probability")))
  }
}

trait DTCParams extends Params {
  private val threshold: Param[Double] = new Param[Double](this, "threshold", "threshold")
  setDefault(threshold, 0.5)
  def setThreshold(d: Double) = set(threshold, d)
  def getThreshold = $(threshold)

  /**
   * Appends the two columns in the same order transform adds them.
   */
  def transformSchema(schema: StructType): StructType = {
    StructType(schema.fields ++ Array(
      StructField("probability", mlVectorType),
      StructField("prediction", DoubleType)))
  }
}
