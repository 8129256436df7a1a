/*
 * Wraps any Spark estimator so that its fitted model's output can pass through an optional outlier
 * detector. fit delegates to the wrapped estimator. transform runs the fitted model, counts its
 * clusters and hands both to the detector.
 */
package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.compat.DataFrameLike
import org.apache.spark.ml.{Estimator, Model, Transformer}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StructType

class CustomEstimator(udEstimator : Estimator[_], outlierModel: Option[ClusterOutliersDetection]) extends Estimator[CustomModel]  {
    /**
     * Reuses the wrapped estimator's uid, and fit passes it on to the model.
     */
    override val uid = udEstimator.uid

    override def fit(dataset: DataFrameLike): CustomModel = {
        val udModel = udEstimator.fit(dataset).asInstanceOf[Transformer]
        return new CustomModel(udModel, uid, outlierModel)
    }

    override def copy(extra: ParamMap): Estimator[CustomModel] = defaultCopy(extra)

    override def transformSchema(schema: StructType): StructType =  udEstimator.transformSchema(schema)
}

class CustomModel(udModel: Transformer, override val uid: String, outlierModel: Option[ClusterOutliersDetection]) extends Model[CustomModel] {
  override def copy(extra: ParamMap): CustomModel = defaultCopy(extra)

  var nClusters = 0

  override def transform(dataset: DataFrameLike): DataFrame = {
    val fitted = udModel.transform(dataset)
    // Counts the distinct values of the "cluster" column, which runs a Spark job on every call.
    // Under the CLUSTER method, this count becomes the outliers' label.
    this.nClusters = fitted.rdd.map(_.getAs[Int]("cluster")).distinct().count().toInt
    this.outlierModel match {
      case None => fitted
      case Some(om) => om.apply(fitted, nClusters)
    }
  }

  override def transformSchema(schema: StructType): StructType = udModel.transformSchema(schema)
}
