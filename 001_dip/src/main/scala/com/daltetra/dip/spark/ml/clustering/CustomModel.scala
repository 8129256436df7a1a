/*
 * Wraps any Spark estimator so that fitting returns a CustomModel carrying the fitted transformer
 * and an optional outlier setting. On transform, the model checks the input vectors for NaN and
 * runs the fitted transformer. It records how many distinct "cluster" labels came out in the
 * mutable nClusters, then may rewrite the predictions through DBScanCluster according to the
 * outlier method.
 */
package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.compat.DataFrameLike
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.types.StructType
import org.apache.spark.ml.{Transformer, Estimator, Model}
import org.apache.spark.ml.param.shared.HasInputCol
import org.apache.spark.ml.functions.checkNonNanVectors

class CustomEstimator(udEstimator : Estimator[_], outlierModel: Option[ClusterOutliersDetection]) extends Estimator[CustomModel]  {
    /**
     * The wrapped estimator's uid is reused here, and fit passes it on, so estimator and model
     * share one uid.
     */
    override val uid = udEstimator.uid

    override def fit(dataset: DataFrameLike): CustomModel = {
        val udModel = udEstimator.fit(dataset)
        return new CustomModel(udModel, uid, outlierModel)
    }

    override def copy(extra: ParamMap): Estimator[CustomModel] = defaultCopy(extra)

    override def transformSchema(schema: StructType): StructType =  udEstimator.transformSchema(schema)
}

class CustomModel(udModel : Transformer, override val uid: String, outlierModel: Option[ClusterOutliersDetection]) extends Model[CustomModel]{
    var nClusters = 0

    override def transform(dataset: DataFrameLike): DataFrameLike = {
    // The fitted transformer must mix in HasInputCol, or this cast throws ClassCastException
    // before any work is done.
    checkNonNanVectors(dataset.select(udModel.asInstanceOf[HasInputCol].getInputCol))
        var predictions = udModel.transform(dataset)
        // This runs a Spark job over the predictions, so nClusters stays 0 until transform has
        // been called; labels 0, 1, 1, 2 give 3.
        this.nClusters = predictions.rdd.map(_.getAs[Int]("cluster")).distinct().count().toInt

        outlierModel match {
            case Some(om) => {
              // The method name must match exactly; any other value, including different letter
              // case, reaches the exception below.
              if (om.method == "SCORE") {
                  predictions = DBScanCluster.applyOutlierScore(udModel, dataset, predictions, om)
              } else if (om.method == "DISTANCE_TO_CENTROID"){
                  predictions = DBScanCluster.applyOutlierDistanceToCentroid(udModel, dataset, predictions, om)
              } else {
                  throw new Exception("Unknown outliers handling method: " + om.method)
              }

              predictions
            }
            case _ => predictions
        }
    }

    override def copy(extra: ParamMap): CustomModel = defaultCopy(extra)

    override def transformSchema(schema: StructType): StructType = udModel.transformSchema(schema)
}
