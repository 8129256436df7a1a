/*
 * Re-scores a saved clustering model as a Spark job. The constructor reads the preprocessing set,
 * modeling params, shaker script, resource mapping, split description and user metadata from the
 * three folders, prepares the input DataFrame, applies the deserialized model and writes metric
 * files back into the model folder. All the work happens during construction, so the vals run in
 * declaration order and the inherited overrides must be assigned before prepare() reads them. The
 * companion object starts the job by building one instance and forwards cleanup to it.
 */
package com.daltetra.dip.spark

import java.io.File

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc
import com.daltetra.dip.analysis.model.clustering.{PreTrainClusteringModelingParams, ResolvedClusteringPreprocessingParams}
import com.daltetra.dip.analysis.model.core.WorkSet.PreprocessingSet
import com.daltetra.dip.analysis.model.core._
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams
import com.daltetra.dip.analysis.model.ModelTrainInfo
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.spark.ml.prediction.ModelUIData
import com.daltetra.dip.spark.ml.preprocessing.Features
import com.daltetra.dip.utils.{DKUtils, JSON, JsonConverters}
import org.apache.log4j.Logger
import org.apache.spark.ml.Model

import scala.collection.JavaConverters._
import com.daltetra.dip.spark.ml.Interpretable._
import com.daltetra.dip.spark.MLLibJob._

object ClusteringRescoringDoctorJob extends SparkSuicidalApp {
  protected val logger = Logger.getLogger("dku.spark.mllib")

  /**
   * Creating the instance runs the whole job, since the job's work lives in the class body.
   */
  val instance = new ClusteringRescoringDoctorJob(args, executionStart)
  override def cleanup(): Unit = instance.cleanup()
}

class ClusteringRescoringDoctorJob(args: Array[String], executionStart: Long) extends MLLibClusteringJob {
  DKUtils.forceInit(classOf[ResolvedPreprocessingParams])
  DKUtils.forceInit(classOf[PreTrainModelingParams])
  DKUtils.forceInit(classOf[FeaturePreprocessingParams])

  // Any argument count other than four fails here with IllegalArgumentException before any file is
  // read.
  require(args.length == 4, "usage: \nproject_key\tsession_folder\tpps_folder\tmodel_folder")
  override val projectKey = args(0)
  val sessionFolder = args(1)
  val ppsFolder = args(2)
  val modelFolder = args(3)

  val pps = JSON.parseFile(s"$ppsFolder/preprocessing_set.json", classOf[PreprocessingSet])
  /**
   * Throws ClassCastException when the stored preprocessing params are not the clustering kind.
   */
  override val rcpp = pps.preprocessing_params.asInstanceOf[ResolvedClusteringPreprocessingParams]
  val rcmp = JSON.parseFile(s"$modelFolder/rmodeling_params.json", classOf[PreTrainClusteringModelingParams])

  override val script = JSON.parseFile(sessionFolder + "/escript.json", classOf[SerializedShakerScript])

  override val resourceMapping = JSON.parseFile(sessionFolder + "/resource_mapping.json", classOf[java.util.Map[String,String]]).asScala.toMap

  /**
   * Only a missing file triggers the fallback to split/split.json; any other parse error
   * propagates.
   */
  override val splitDesc : SplitDesc = try {
    JSON.parseFile(s"$sessionFolder/split_desc.json", classOf[SplitDesc])
  } catch {
    case _: java.io.FileNotFoundException =>
      logger.info("'split_desc.json' not found, looking for 'split.json'")
      JSON.parseFile(s"$sessionFolder/split/split.json", classOf[SplitDesc])
  }

  val userMeta = JSON.parseFile(s"$modelFolder/user_meta.json", classOf[ModelUserMeta])

  override def updatePreprocessingStep(modelId: String = null, state: ModelTrainInfo.ModelTrainState = null, preprocessingTime: Long = 0L, trainingTime: Long = 0L): Nothing = ???

  val (inputDf, time) = prepare()

  /**
   * The deserialized model is post-processed with the user metadata before it transforms inputDf.
   */
  val model = postProcessed(deserializeModel(modelFolder), userMeta)

  val transformed = model.transform(inputDf)

  val featuresMap = preprocessingPipeline(rcpp, coreParams = None)._2

  /**
   * Folds the preprocessing feature map against the model and returns the features for colName, or
   * an empty ListFeatures when the column has no entry.
   */
  def interpretFunc(colName: String) : Features = {
    val iv = fold(featuresMap, model)
    iv.getOrElse(colName, new com.daltetra.dip.spark.ml.preprocessing.ListFeatures(List.empty))
  }

  val metrics = makeMetrics(transformed, rcpp, rcmp, interpretFunc, model.stages.toList)

  // Each entry becomes a file named after its key, e.g. "profiling" writes
  // $modelFolder/profiling.json, serialized without NaN values.
  Map(
    "profiling" -> metrics.profile.toJSON,
    "facts" -> metrics.facts.toJSON,
    "results" -> metrics.results.toJSON
  ) foreach {case (path, json) => printToFile(new File(s"$modelFolder/$path.json"))(_.write(JsonConverters.toJsonNoNan(json)))}

  printToFile(new File(s"$modelFolder/heatmap.json"))(_.write(JSON.prettyNoNaN(metrics.heatMap)))

  metrics.scatterSample.toZipArchive(modelFolder)

  // The last pipeline stage is cast to the fitted model, and its feature names come from the
  // "__dku_features" entry.
  ModelUIData.write(model.stages.last.asInstanceOf[Model[_]], transformed, interpretFunc("__dku_features").toArray, model.stages.toList, rcmp, new File(modelFolder))
}
