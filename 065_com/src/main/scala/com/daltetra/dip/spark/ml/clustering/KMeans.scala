package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.ClusteringSchema
import org.apache.spark.ml.{Estimator, Model, clustering => sparkml}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.DataFrame

/**
 * K-means of the clustering jobs: Spark ML's k-means on the features column, whose prediction is
 * the "cluster" column. The outliers found before training are then dropped or given their own
 * cluster, as the outlier model says.
 */
class KMeans(k: Int, maxIterations: Int, featuresCol: String, outlierModel: Option[ClusterOutliersDetection], seed: Long,
             override val uid: String = Identifiable.randomUID("kmeans")) extends Estimator[KMeansModel] with ClusteringSchema {

  override def fit(dataset: DataFrameLike): KMeansModel = {
    val model = new sparkml.KMeans().setK(k).setMaxIter(maxIterations).setSeed(seed)
      .setFeaturesCol(featuresCol).setPredictionCol("cluster").fit(dataset)
    new KMeansModel(uid, model, k, outlierModel).setParent(this)
  }

  override def copy(extra: ParamMap): KMeans = copyValues(new KMeans(k, maxIterations, featuresCol, outlierModel, seed, uid), extra)
}

class KMeansModel(override val uid: String, val model: sparkml.KMeansModel, k: Int, outlierModel: Option[ClusterOutliersDetection])
  extends Model[KMeansModel] with ClusteringSchema {

  override def transform(dataset: DataFrameLike): DataFrame = {
    val clustered = model.transform(dataset)
    outlierModel.fold(clustered)(_.apply(clustered, k))
  }

  override def copy(extra: ParamMap): KMeansModel = copyValues(new KMeansModel(uid, model, k, outlierModel), extra).setParent(parent)
}
