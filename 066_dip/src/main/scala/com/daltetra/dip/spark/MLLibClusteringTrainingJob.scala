/*
 * Trains a Spark MLlib clustering model entirely inside the constructor of
 * MLLibClusteringTrainingJob, which the companion object instantiates with the program arguments
 * and start time. The job resolves a local model folder from the server-side path and loads
 * preprocessing, split, script, modeling and resource-mapping parameters from JSON files in it. It
 * then prepares the training data under a progress listener, builds the preprocessing stages and
 * fits the model. Finally it serializes the model, records completion in train_info.json, writes
 * an empty preprocessing report and sends the folder back zipped. Because these steps are
 * class-body statements, they run in declaration order, and each one depends on values set before
 * it.
 */
package com.daltetra.dip.spark

import java.io.File

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState
import com.daltetra.dip.analysis.model.clustering.{PreTrainClusteringModelingParams, ResolvedClusteringPreprocessingParams}
import com.daltetra.dip.analysis.model.ModelTrainInfo
import ProgressSteps._
import com.daltetra.dip.remoterun.{RemoteRunFileExchangeHelper, RemoteRunLocalFilesHelper}
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.utils.JSON

import scala.collection.JavaConverters._

object MLLibClusteringTrainingJob extends SparkSuicidalApp {
  protected val logger = org.apache.log4j.Logger.getLogger("dku.spark.mllib")

  /**
   * Constructing the instance runs the whole training job, and cleanup forwards to it.
   */
  val instance = new MLLibClusteringTrainingJob(args, executionStart)

  override def cleanup() {
    instance.cleanup()
  }
}

class MLLibClusteringTrainingJob(args: Array[String], executionStart: Long) extends MLLibClusteringJob {

  // Arguments are positional: args(0) is the project key and args(1) is the server-side model
  // folder.
  require(args.length == 2, "Expected 2 arguments (project key, model folder)")

  override val projectKey = args(0)
  val serverSideModelFolder = args(1)

  val modelFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(serverSideModelFolder).getAbsolutePath
  override val rcpp = JSON.parseFile(s"$modelFolder/rpreprocessing_params.json", classOf[ResolvedClusteringPreprocessingParams])
  override val splitDesc = JSON.parseFile(s"$modelFolder/split/split.json", classOf[SplitDesc])
  override val script = JSON.parseFile(s"$modelFolder/script.json", classOf[SerializedShakerScript])
  val rcmp = JSON.parseFile(s"$modelFolder/rmodeling_params.json", classOf[PreTrainClusteringModelingParams])
  override val resourceMapping = JSON.parseFile(s"$modelFolder/resource_mapping.json", classOf[java.util.Map[String, String]]).asScala.toMap

  /**
   * This is declared before prepare so that the listener is initialized when prepare receives it
   * and when updatePreprocessingStep reads its progress.
   */
  val listener = new ProgressListener(CLUSTERING_REGULAR_PREPROCESSING_STEPS ++ ALL_CLUSTERING_TRAIN_STEPS)

  val (train, preprosTime) = prepare(listener = listener)

  val (fStages, initFeat) = MLLibJob.preprocessingPipeline(rcpp, None)

  val (model, trainTime) = fitAndScore(rcmp, modelFolder, Some(listener), fStages, initFeat, train, true)

  objToFile(new File(s"$modelFolder/model.dss"), model)
  updatePreprocessingStep(modelId = "NA", state = ModelTrainInfo.ModelTrainState.DONE,
    preprocessingTime = preprosTime, trainingTime = trainTime)

  // Clustering produces no preprocessing report, write an empty one
  printToFile(new File(s"$modelFolder/preprocessing_report.json")) { pw =>
    pw.write("{}")
  }

  // This runs last so that the zip includes model.dss, train_info.json and the report written
  // above.
  RemoteRunFileExchangeHelper.storeZippedFolder2("trainedModel", new File(modelFolder), serverSideModelFolder + "/trainedModel")

  /**
   * Merges into any existing train_info.json: a null state becomes RUNNING, while a null modelId
   * or zero times leave stored values untouched. endTime is stamped only for DONE, FAILED or
   * ABORTED, so the completion call above with DONE sets it.
   */
  override def updatePreprocessingStep(modelId: String = null, state: ModelTrainInfo.ModelTrainState = null, preprocessingTime: Long = 0, trainingTime: Long = 0): Unit = {
    val fpath = s"$modelFolder/train_info.json"
    val existing = if (new File(fpath).exists()) {
      JSON.parseFile(fpath, classOf[ModelTrainInfo])
    } else {
      new ModelTrainInfo()
    }
    if (state == null) {
      existing.state = ModelTrainState.RUNNING
    } else {
      existing.state = state
    }

    if (modelId != null) {
      existing.modelId = modelId
    }
    if (preprocessingTime != 0) {
      existing.preprocessingTime = preprocessingTime
    }
    if (trainingTime != 0) {
      existing.trainingTime = trainingTime
    }

    existing.startTime = executionStart
    existing.progress = listener.toProgress()
    existing.fullRows = nRows

    if (existing.state == ModelTrainState.DONE || existing.state == ModelTrainState.FAILED || existing.state == ModelTrainState.ABORTED) {
      existing.endTime = java.util.Calendar.getInstance().getTimeInMillis()
    }
    JSON.prettyToFile(existing, new File(fpath))
  }
}
