/*
 * Ranks features by the importances of a random forest trained on the label, using a regressor for
 * regression and a classifier for binary or multiclass tasks. It returns a DropSelection holding
 * the top nFeatures indices. Depth and tree count go straight to the forest, and neither has a
 * default here, so both must be set before fit.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.compat._
import com.daltetra.dip.spark.ml.HasLabelCol
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType._
import org.apache.spark.ml.classification.RandomForestClassifier
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.param.{Param, _}
import org.apache.spark.ml.regression._
import org.apache.spark.ml.util.Identifiable

class RandomForestSelector(predictionType: PredictionType, override val uid: String = Identifiable.randomUID("rf_selector"))
        extends Estimator[DropSelection] with SelectionParams with MinFeatures with HasLabelCol {
    override def copy(extra: ParamMap): Estimator[DropSelection] = defaultCopy(extra)
    
    val nTrees = new Param[Int](this, "n_trees", "number of trees")
    def getNTrees: Int = $(nTrees)
    def setNTrees(n: Int): RandomForestSelector = set(nTrees, n)
    
    val depth = new Param[Int](this, "depth", "tree depth")
    def getDepth: Int = $(depth)
    def setDepth(n: Int): RandomForestSelector = set(depth, n)
    
    /**
     * The forest is trained on the whole dataset only to read its importances. The trained forest
     * itself is not kept.
     */
    override def fit(dataset: DataFrameLike): DropSelection = {
        
        val importances = if (predictionType == REGRESSION) {
            new RandomForestRegressor()
                .setLabelCol(getLabelCol)
                .setFeaturesCol(getFeaturesColumn)
                .setMaxDepth(getDepth)
                .setNumTrees(getNTrees)
                .fit(dataset)
                .featureImportances
        } else if (predictionType == BINARY_CLASSIFICATION || predictionType == MULTICLASS) {
            new RandomForestClassifier()
                .setLabelCol(getLabelCol)
                .setFeaturesCol(getFeaturesColumn)
                .setMaxDepth(getDepth)
                .setNumTrees(getNTrees)
                .fit(dataset)
                .featureImportances
        } else {
            // Any other prediction type is rejected before any training starts.
            throw new IllegalArgumentException("Unsupported prediction type: " + this.predictionType)
        }
        // Example: importances (0.1, 0.6, 0.3) with nFeatures 2 give indices 1 then 2.
        val indices = importances.toArray.zipWithIndex.sortBy(-_._1).take(getNFeatures).map{
            case (coef, index) => index
        }
        // The model shares this estimator's uid and features column. No other params are copied.
        new DropSelection(uid, indices).setFeaturesColumn(getFeaturesColumn).setParent(this)
    }
}
