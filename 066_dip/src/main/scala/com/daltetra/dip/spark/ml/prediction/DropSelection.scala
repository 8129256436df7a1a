/*
 * Model built by the correlation and random-forest selectors. transform rewrites the features
 * column through a reduction UDF built from the kept indices, and reportFeatures narrows the
 * reported names to the same indices.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.compat._
import com.daltetra.dip.spark.ml.Interpretable
import org.apache.spark.ml.Model
import org.apache.spark.ml.param.ParamMap
import com.daltetra.dip.spark.ml.preprocessing._

class DropSelection(override val uid: String, indices: Array[Int]) extends Model[DropSelection] with SelectionParams with Interpretable {
    override def copy(extra: ParamMap): DropSelection = defaultCopy(extra)
    
    override def transform(dataset: DataFrameLike) = {
        val u = FeatureSelection.vectorReductionUdf(indices)
        dataset.withColumn(getFeaturesColumn, u(dataset(getFeaturesColumn)))
    }
    
    override def reportFeatures(features: FeaturesMap): FeaturesMap = {
    	features.map{
    	    // Only a ListFeatures value under this key is rewritten, taking the name at each kept
    	    // index in indices order. Every other entry passes through unchanged.
    	    case ("__dku_features", features: ListFeatures) =>
    	        ("__dku_features", ListFeatures(indices.map(n => features.features(n)).toList))
    	    case other => other
    	}
    }
}
