/*
 * Wraps a Spark gradient-boosted tree classifier so that the fitted model computes class
 * probabilities itself from the trees and their weights, then applies a configurable threshold.
 * The estimator fits the wrapped classifier and copies its own threshold onto the resulting model.
 * The model's transform adds "probability" and "prediction" columns, which are the same columns
 * transformSchema declares.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.compat._
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.ml.classification.{GBTClassificationModel, GBTClassifier}
import org.apache.spark.ml.param.{Param, ParamMap, Params}
import org.apache.spark.sql.functions._
import org.apache.spark.ml.daltetra.{getTreePrediction}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}

class WrappedGBTClassifier(val classifier: GBTClassifier)
    extends Estimator[WrappedGBTClassificationModel] with GBTParams {

    /**
     * Reuses the wrapped classifier's uid, so the estimator and the inner classifier share one
     * identity.
     */
    override val uid: String = classifier.uid

    override def fit(dataset: DataFrameLike): WrappedGBTClassificationModel = {
        val tree = classifier.fit(dataset)
        // copyValues carries the estimator's threshold, whether set or default, over to the new
        // model.
        copyValues(new WrappedGBTClassificationModel(tree, tree.uid).setParent(this))
    }

    override def copy(extra: ParamMap): Estimator[WrappedGBTClassificationModel] = defaultCopy(extra)
}

class WrappedGBTClassificationModel(
        val gbtModel: GBTClassificationModel,
        override val uid: String)
    extends Model[WrappedGBTClassificationModel] with GBTParams {

    override def copy(extra: ParamMap): WrappedGBTClassificationModel = {
        defaultCopy(extra)
    }

    override def transform(dataset: DataFrameLike): DataFrame = {

        val gbt = this.gbtModel
        // This is a regular binary logistic classifier: the probability is the
        // sigmoid of twice the weighted sum of the tree predictions
        val probaUdf = udf({f: MLVector =>
            var pred = 0.0
            val wts = gbt.treeWeights
            val trees = gbt.trees
            // Indexes trees by treeWeights, so both arrays must have the same length. For example,
            // one tree with weight 1.0 predicting 0.5 gives pred 0.5, and the sigmoid of 1.0 is
            // about 0.731.
            for (i <- 0 to wts.size - 1) pred += (wts(i) * getTreePrediction(trees(i).rootNode, f))
            pred = 1.0/(1.0+Math.exp(-2.0*pred))
            MLVectors.dense(1-pred, pred)
        })

        // The threshold is read once here, and that value is captured in the UDF closure.
        val t = getThreshold
        // The comparison is strict, so a probability exactly equal to the threshold predicts 0.0.
        val predictUdf = udf({ p: MLVector => if (p(1) > t) 1.0 else 0.0 })

        // withColumn replaces any existing "probability" column rather than failing.
        val withProbas = dataset.withColumn("probability", probaUdf(dataset(gbtModel.getFeaturesCol)))
        withProbas.withColumn("prediction", predictUdf(withProbas("probability")))
    }

}

trait GBTParams extends Params {

    private val threshold: Param[Double] = new Param[Double](this, "threshold", "threshold")
    // The default of 0.5 applies whenever setThreshold is never called.
    setDefault(threshold, 0.5)

    /** @group setParam */
    def setThreshold(d : Double) = {
        set(threshold, d)
    }

    /** @group getParam */
    def getThreshold = $(threshold)

    def transformSchema(schema: StructType): StructType = {
        new StructType(schema.fields ++ Array(
            StructField("probability", mlVectorType),
            StructField("prediction", DoubleType)))
    }
}
