/*
 * Adds prediction-specific helpers on top of MLLibLikeJob, with the core and preprocessing params,
 * script, resource mapping and project key supplied by the concrete job. It builds an
 * index-to-label table from the target remapping and applies the decision threshold to a fitted
 * classifier through reflection. It also qualifies dataset names with the project key.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.analysis.model.core.ModelUserMeta
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.analysis.model.prediction.{PreTrainPredictionModelingParams, ResolvedClassicalPredictionCoreParams, ResolvedClassicalPredictionPreprocessingParams}
import com.daltetra.dip.shaker.model.SerializedShakerScript
import org.apache.spark.ml.{Model, PipelineModel}
import scala.collection.JavaConverters._

trait MLLibLikePredictionJob extends MLLibLikeJob {

  val coreParams: ResolvedClassicalPredictionCoreParams
  val rppp: ResolvedClassicalPredictionPreprocessingParams
  val script: SerializedShakerScript
  val resourceMapping: Map[String, String]
  val projectKey: String

  lazy val targetRemapping = {
    val tr = rppp.target_remapping
    // Position i holds the source value mapped to i, so the mapped values must be exactly 0 to
    // size-1; for example, {0->"no", 1->"yes"} gives ("no", "yes"), and a gap makes the map lookup
    // throw.
    IndexedSeq.tabulate(tr.size())(tr.asScala.map( mv=> (mv.mappedValue, mv.sourceValue)).toMap)
  }

  /*
   * Classifier-related
   */

  def hasProbabilities(rpmp: PreTrainPredictionModelingParams) = rpmp.algorithm.meta.hasProbabilities(rpmp)

  /**
   * The threshold is applied only for binary classification with probabilities; in every other
   * case 0.5 is returned and the model is left untouched.
   */
  def setThreshold(extractModel: PipelineModel, userMeta: ModelUserMeta, rpmp: PreTrainPredictionModelingParams, overrideThreshold: Boolean =false,  forcedThreshold: Double = 0.5) ={
    val model = extractModel.stages.last.asInstanceOf[Model[_]]
    coreParams.prediction_type match {
      case PredictionType.BINARY_CLASSIFICATION if rpmp.algorithm.meta.hasProbabilities(rpmp) =>
        val th = if (overrideThreshold) {
          logger.info(s"Threshold forced to $forcedThreshold")
          forcedThreshold
        } else {
          logger.info(s"Using model threshold: ${userMeta.activeClassifierThreshold}")
          userMeta.activeClassifierThreshold
        }
        // The per-class setThresholds is preferred, so a threshold of 0.3 is passed as Array(0.7,
        // 0.3); if neither setter exists, th is still returned after the warning.
        if (model.getClass.getMethods.exists(_.getName == "setThresholds")) {
          model.getClass.getMethod("setThresholds", classOf[Array[Double]]).invoke(model, Array(1 - th, th))
        } else if (model.getClass.getMethods.exists(_.getName == "setThreshold")) {
          model.getClass.getMethod("setThreshold", classOf[Double]).invoke(model, th.asInstanceOf[java.lang.Double])
        } else {
          logger.warn("Failed to set a threshold on the model.")
        }
        th
      case _ => 0.5
    }
  }

  def prefix(datasetSmartName: String) = {
    // A name containing a dot is treated as already qualified; for example, "sales" under project
    // "P" becomes "P.sales".
    if (datasetSmartName.contains(".")) datasetSmartName
    else s"$projectKey.$datasetSmartName"
  }
}
