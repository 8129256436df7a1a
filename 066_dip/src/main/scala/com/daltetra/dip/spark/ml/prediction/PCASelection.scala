/*
 * Projects each features vector onto principal components. rot has one row per component, so
 * multiplying it by an n-long vector gives a dense vector with one entry per component, and that
 * vector replaces the features column.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.compat._
import com.daltetra.dip.spark.ml.Interpretable
import org.apache.spark.ml.Model
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.mllib.linalg.Matrix
import com.daltetra.dip.spark.ml.preprocessing._
import org.apache.spark.sql.functions._

class PCASelection(override val uid: String, val rot: Matrix)
        extends Model[PCASelection] with SelectionParams with MinFeatures with Interpretable {
    override def copy(extra: ParamMap): PCASelection = defaultCopy(extra)

    /**
     * One name per row of rot, from principal_component:0 to principal_component:k-1.
     */
    val names = (0 until rot.numRows).map(x => "principal_component:" + x)  
    
    val rotUdf = udf {
        v: MLVector =>
            rot.multiply(v: org.apache.spark.mllib.linalg.Vector): org.apache.spark.mllib.linalg.DenseVector
    }
    
    override def transform(dataset: DataFrameLike) = {
         dataset.withColumn(getFeaturesColumn, rotUdf(dataset(getFeaturesColumn)).as(getFeaturesColumn))
    }
    
    override def reportFeatures(features: FeaturesMap): FeaturesMap = {
        features.map{
            // Original names are all replaced, because output positions no longer match input
            // columns.
            case ("__dku_features", features: ListFeatures) => ("__dku_features", ListFeatures(names.toList))
            case other => other
        }
    }
}
