package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.ClusteringSchema
import org.apache.spark.ml.{Estimator, Model, clustering => sparkml}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.DataFrame

/**
 * Gaussian mixture of the clustering jobs: Spark ML's mixture on the features column, whose most
 * likely component is the "cluster" column. The outliers found before training are then dropped or
 * given their own cluster, as the outlier model says.
 */
class GaussianMixture(k: Int, maxIterations: Int, outlierModel: Option[ClusterOutliersDetection], featuresCol: String, seed: Long,
                      override val uid: String = Identifiable.randomUID("gaussian_mixture")) extends Estimator[GaussianMixtureModel] with ClusteringSchema {

  override def fit(dataset: DataFrameLike): GaussianMixtureModel = {
    val model = new sparkml.GaussianMixture().setK(k).setMaxIter(maxIterations).setSeed(seed)
      .setFeaturesCol(featuresCol).setPredictionCol("cluster").fit(dataset)
    new GaussianMixtureModel(uid, model, k, outlierModel).setParent(this)
  }

  override def copy(extra: ParamMap): GaussianMixture = copyValues(new GaussianMixture(k, maxIterations, outlierModel, featuresCol, seed, uid), extra)
}

class GaussianMixtureModel(override val uid: String, val model: sparkml.GaussianMixtureModel, k: Int, outlierModel: Option[ClusterOutliersDetection])
  extends Model[GaussianMixtureModel] with ClusteringSchema {

  override def transform(dataset: DataFrameLike): DataFrame = {
    val clustered = model.transform(dataset)
    outlierModel.fold(clustered)(_.apply(clustered, k))
  }

  override def copy(extra: ParamMap): GaussianMixtureModel = copyValues(new GaussianMixtureModel(uid, model, k, outlierModel), extra).setParent(parent)
}
