/*
 * Helpers that build and inspect Spark ML models from inside Spark's own ml package, so they can
 * call package-private constructors and tree methods. createPipelineModel and linearRegression
 * build models directly. getModel later finds a fitted model through its parent estimator.
 * interpret passes a column-to-features map through one pipeline stage at a time.
 */
package org.apache.spark.ml

import com.daltetra.dip.spark.ml.Interpretable
import com.daltetra.dip.spark.ml.preprocessing.{Features, SparseFeatures}
import com.daltetra.dip.spark.compat._
import org.apache.spark.ml.feature.HashingTF
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.regression.LinearRegressionModel
import org.apache.spark.mllib
import org.apache.spark.ml.tree.Node
import org.apache.spark.ml.regression.LinearRegression
import org.apache.spark.ml.util.Identifiable

package object daltetra {

    def createPipelineModel(stages: Seq[Transformer]): PipelineModel ={
        // Each call gets a fresh random uid, so two pipelines built from the same stages still
        // have different uids.
        new PipelineModel(defaultUid("pipeline_model"), stages.toArray)
    }

    def defaultUid(prefix: String): String = {
        Identifiable.randomUID(prefix)
    }

    // Finds the model that was fitted by the given estimator (same instance, or same class and uid)
    def getModel[M <: Model[M]](transformers : Iterable[Transformer], e:Estimator[M]):M = {
        // The first match wins, and get throws NoSuchElementException when no transformer's parent
        // matches.
        transformers.find(t => t match {
            case m:Model[M] => m.parent != null && (m.parent == e || (m.parent.getClass == e.getClass && m.parent.uid == e.uid))
            case _ => false
        }).get.asInstanceOf[M]
    }

    def interpret(prev: Interpretable.FeaturesMap, stage: Transformer): Map[String, Features] = stage match {
        case is: Interpretable =>
            is.reportFeatures(prev)
        // This case must stay above the generic case below, because HashingTF also has input and
        // output columns; with numFeatures 3 and name text it yields hvect:text:0 to hvect:text:2.
        case tf: HashingTF if prev.contains(tf.getInputCol) =>
            val name = prev(tf.getInputCol)(0)
            val fcor = new SparseFeatures(tf.getNumFeatures, i => s"hvect:${name}:${i}")
            prev + (tf.getOutputCol -> fcor)
        case st: HasInputCol with HasOutputCol if prev.contains(st.getInputCol) =>
            // The output column reuses the input column's features unchanged, and a stage whose
            // input column is unknown leaves the map as it was.
            prev + (st.getOutputCol -> prev(st.getInputCol))
        case _ => prev
    }

    def linearRegression(estimator:LinearRegression, linreg:mllib.regression.LinearRegressionModel):LinearRegressionModel={
        new LinearRegressionModel(
            uid = estimator.uid,
            coefficients = linreg.weights,
            intercept = linreg.intercept
        ).setParent(estimator)
    }

    def getImpurityStats(n : Node, v : MLVector) = {
        n.predictImpl(v).impurityStats.stats
    }

    def getTreePrediction(n : Node , v : MLVector) = {
        n.predictImpl(v).prediction
    }
}
