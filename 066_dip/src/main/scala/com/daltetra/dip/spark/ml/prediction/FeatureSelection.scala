/*
 * Builds the optional Spark feature-selection estimator that the preprocessing parameters choose,
 * and supplies a UDF that shrinks feature vectors to a chosen subset of indices.
 * getFeatureSelector maps each method to a configured selector that reads the "__dku_features"
 * column. vectorReductionUdf builds an index map once, and reduceVector applies it to dense or
 * sparse vectors.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams.FeatureSelectionMethod
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams.FeatureSelectionParams
import com.daltetra.dip.spark.compat.{MLVector, MLVectors}
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.linalg.{DenseVector, SparseVector}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

object FeatureSelection {

    /**
     * Returns None for NONE, and throws IllegalArgumentException for any method without its own
     * case. Only CORRELATION and RANDOM_FOREST are given the target column; PCA works on the
     * features alone.
     */
    def getFeatureSelector(params: FeatureSelectionParams, rpcp: ResolvedClassicalPredictionCoreParams): Option[Estimator[_]] = {
        val predictionType = rpcp.prediction_type
        val target = rpcp.target_variable

        params.method match {
            case FeatureSelectionMethod.NONE => {
                None
            }
            case FeatureSelectionMethod.CORRELATION => {
                Some(new CorrelationSelector(predictionType)
                    .setMinAbsCorrelation(params.correlation_params.min_abs_correlation)
                    .setMaxAbsCorrelation(params.correlation_params.max_abs_correlation)
                    .setNFeatures(params.correlation_params.n_features)
                    .setLabelCol(target)
                    .setFeaturesColumn("__dku_features"))
            }
            case FeatureSelectionMethod.RANDOM_FOREST => {
                val par = params.random_forest_params
                Some(new RandomForestSelector(predictionType)
                    .setFeaturesColumn("__dku_features")
                    .setLabelCol(target)
                    .setNFeatures(par.n_features)
                    .setDepth(par.depth)
                    .setNTrees(par.n_trees))
            }
            case FeatureSelectionMethod.PCA => {
                Some(new PCASelector()
                    .setFeaturesColumn("__dku_features")
                    .setNFeatures(params.pca_params.n_features))
            }
            case _ => {
                throw new IllegalArgumentException(s"Method ${params.method} is unsupported for Spark feature selection")
            }
        }
    }

    /**
     * Keeps features in the order given by indices. For a dense vector [a,b,c,d,e] with indices
     * [4,1], the result is [e,b]. For a sparse vector the size is indexMap.size, and each stored
     * entry whose index is selected moves to its new position: with [4,1], an entry at 4 goes to 0
     * and one at 1 stays at 1, while all others are dropped.
     */
    private[prediction] def reduceVector(d: MLVector, indices: Array[Int], indexMap: Map[Int, Int]): MLVector = {
        d match {
            case dv: DenseVector => MLVectors.dense(indices.map(i => dv(i)))
            case sv: SparseVector => MLVectors.sparse(indexMap.size, sv.indices.collect { case i if indexMap.contains(i) => (indexMap(i), sv(i)) }.toSeq)
        }
    }

    /**
     * Builds indexMap once, outside the UDF closure, so the per-row calls reuse it instead of
     * rebuilding it for every vector.
     */
    private[prediction] def vectorReductionUdf(indices: Array[Int]): UserDefinedFunction = {
        // original feature index -> position in the reduced vector
        val indexMap = indices.zipWithIndex.toMap
        udf { (v: MLVector) => reduceVector(v, indices, indexMap)}
    }
}
