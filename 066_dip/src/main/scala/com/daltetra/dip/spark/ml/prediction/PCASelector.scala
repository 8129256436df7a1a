/*
 * Fits PCA on the features column and returns a PCASelection holding the projection matrix.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.compat._
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.param._
import org.apache.spark.mllib.linalg.distributed.RowMatrix
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql._

class PCASelector(override val uid: String = Identifiable.randomUID("pca_selector"))
        extends Estimator[PCASelection] with SelectionParams with MinFeatures {
    override def copy(extra: ParamMap): Estimator[PCASelection] = defaultCopy(extra)
    
    override def fit(dataset: DataFrameLike): PCASelection = {
        val rm = new RowMatrix(dataset.rdd.map(x => x.asInstanceOf[Row].getAs[MLVector](getFeaturesColumn): org.apache.spark.mllib.linalg.Vector))
        // computePrincipalComponents returns an n×k matrix with components as columns. Transposing
        // it to k×n lets PCASelection multiply it by each row, and copyValues then hands the
        // features column and nFeatures to the model.
        val rot = rm.computePrincipalComponents(getNFeatures).transpose
        copyValues(new PCASelection(uid, rot)).setParent(this)
    }
}
