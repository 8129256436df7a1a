/*
 * Trains a Spark MLlib prediction model as a standalone run, with the whole job carried out by the
 * class constructor in the order of its statements. It turns the server-side model folder into a
 * local folder and reads the core, preprocessing, split, script, modeling and resource-mapping
 * JSON files from it. It then prepares train and test data, builds the feature pipeline, fits and
 * scores, writes model.dss and train_info.json, and zips the folder back to the server side. Each
 * value feeds later statements, so reordering them would read fields before they are set. The
 * companion object is the entry point and delegates cleanup to the job.
 */
package com.daltetra.dip.spark

import java.io.File
import java.util.Calendar

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc
import com.daltetra.dip.analysis.model.prediction._
import com.daltetra.dip.analysis.model.ModelTrainInfo
import com.daltetra.dip.remoterun.{RemoteRunFileExchangeHelper, RemoteRunLocalFilesHelper}
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.utils.JSON
import org.apache.log4j.Logger

import scala.collection.JavaConverters._

class MLLibPredictionTrainingJob(args:Array[String], executionStart: Long) extends MLLibPredictionJob {
  // Only the first two arguments are read; any extra ones are ignored.
  require(args.length >= 2, "Expected 2 arguments (project key, model folder)")
  com.daltetra.dip.utils.initializeApplication()
  override val projectKey = args(0)

  val serverSideModelFolder = args(1)
  /**
   * Every file below is read from and written to this local path, while serverSideModelFolder is
   * kept only for the final upload.
   */
  val modelFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(serverSideModelFolder).getAbsolutePath

  override val coreParams = JSON.parseFile(s"$modelFolder/core_params.json", classOf[ResolvedClassicalPredictionCoreParams])
  override val rppp = JSON.parseFile(s"$modelFolder/rpreprocessing_params.json", classOf[ResolvedClassicalPredictionPreprocessingParams])
  override val splitDesc = JSON.parseFile(s"$modelFolder/split/split.json", classOf[SplitDesc])
  override val script = JSON.parseFile(s"$modelFolder/script.json", classOf[SerializedShakerScript])
  val rpmp = JSON.parseFile(s"$modelFolder/rmodeling_params.json", classOf[PreTrainPredictionModelingParams])

  override val resourceMapping = {
    // expect json map
    JSON.parseFile(s"$modelFolder/resource_mapping.json", classOf[java.util.Map[String, String]]).asScala.toMap
  }
  /**
   * The hyperparameter-search step sits between preprocessing and training steps only when
   * rpmp.gridLength exceeds 1; with exactly 1 the list is preprocessing steps followed by train
   * steps.
   */
  val listener = new ProgressListener(if (rpmp.gridLength > 1) ProgressSteps.PRED_REGULAR_PREPROCESSING_STEPS ++ (ProgressSteps.STEP_HYPERPARAMETER_SEARCHING :: ProgressSteps.PRED_REGULAR_TRAIN_STEPS) else ProgressSteps.PRED_REGULAR_PREPROCESSING_STEPS ++ ProgressSteps.PRED_REGULAR_TRAIN_STEPS)

  val (train, test, preprosTime) = prepare(listener, splitDesc.params.splitBeforePrepare)

  val (fStages, initFeat) = MLLibJob.preprocessingPipeline(rppp, Some(coreParams))

  val (model, trainTime) = fitAndScore(rpmp, modelFolder, listener, fStages, initFeat, MLLibPredictionJob.getTarget(rppp), train, test)

  objToFile(new File(s"$modelFolder/model.dss"), model)

  // With state DONE the merge stamps endTime, and the two measured durations are stored unless
  // either is 0.
  updatePreprocessingStep("NA", ModelTrainInfo.ModelTrainState.DONE, preprosTime, trainTime)
  printToFile(new File(s"$modelFolder/preprocessing_report.json")) { w =>
    w.write("{}")
  }

  // Runs last so the zipped upload includes model.dss, train_info.json and the preprocessing
  // report.
  RemoteRunFileExchangeHelper.storeZippedFolder2("trainedModel", new File(modelFolder), s"$serverSideModelFolder/trainedModel")

  /**
   * Merges into train_info.json, where null and 0 mean keep the stored value. A null state instead
   * resets it to RUNNING, so a call with only trainingTime = 500 marks the run RUNNING and keeps
   * the stored preprocessingTime.
   */
  override def updatePreprocessingStep(modelId: String = null, state: ModelTrainInfo.ModelTrainState = null, preprocessingTime: Long = 0L, trainingTime: Long = 0L): Unit = {
    val fpath = s"$modelFolder/train_info.json"
    val existing = if (new File(fpath).exists()) {
      JSON.parseFile(fpath, classOf[ModelTrainInfo])
    } else {
      new ModelTrainInfo
    }
    if (state != null) {
      existing.state = state
    } else {
      existing.state = ModelTrainInfo.ModelTrainState.RUNNING
    }
    if (modelId != null) {
      existing.modelId = modelId
    }
    if (preprocessingTime != 0L) {
      existing.preprocessingTime = preprocessingTime
    }
    if (trainingTime != 0L) {
      existing.trainingTime = trainingTime
    }
    existing.startTime = executionStart
    existing.progress = listener.toProgress()
    existing.trainRows = trainRows.toLong
    existing.testRows = testRows.toLong
    // Only DONE, FAILED and ABORTED get an endTime; other states keep whatever endTime the file
    // held.
    if (existing.state == ModelTrainInfo.ModelTrainState.DONE || existing.state == ModelTrainInfo.ModelTrainState.FAILED || existing.state == ModelTrainInfo.ModelTrainState.ABORTED) {
      existing.endTime = Calendar.getInstance().getTimeInMillis()
    }
    JSON.prettyToFile(existing, new File(fpath))
  }
}

object MLLibPredictionTrainingJob extends SparkSuicidalApp {
  protected val logger = Logger.getLogger("dku.spark.mllib")
  /**
   * Building the instance runs the entire training during the object's initialisation.
   */
  val instance = new MLLibPredictionTrainingJob(args, executionStart)

  override def cleanup(): Unit = instance.cleanup()
}
