/*
 * Trains clustering models away from the main server. It unpacks a session folder and a
 * preprocessing folder, either of which may arrive zipped, then loads the preprocessing set,
 * shaker script, resource mapping and split description. `prepare` runs once and returns the
 * training data and its preprocessing time. Each modeling set is then fitted in turn, written to
 * `model.dss`, marked `DONE`, and zipped back to its original folder. Progress goes to each set's
 * `train_info.json` through `updatePreprocessingStep`, which uses `trainedMs` to decide whether
 * every set or only the current one is updated.
 */
package com.daltetra.dip.spark

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Calendar

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc
import com.daltetra.dip.analysis.model.ModelTrainInfo
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState
import com.daltetra.dip.analysis.model.clustering.{PreTrainClusteringModelingParams, ResolvedClusteringPreprocessingParams}
import com.daltetra.dip.analysis.model.core.WorkSet.{ModelingSet, PreprocessingSet}
import com.daltetra.dip.analysis.model.core.{PreTrainModelingParams, ResolvedPreprocessingParams}
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams
import com.daltetra.dip.remoterun.{RemoteRunFileExchangeHelper, RemoteRunLocalFilesHelper}
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.spark.StdDaltetraSparkContext.executeCommand
import com.daltetra.dip.utils.{DKUtils, JSON}
import com.google.gson.JsonObject
import org.apache.log4j.Logger
import com.daltetra.dip.remoterun.isYarnCluster
import com.daltetra.dip.remoterun.getDkuJobId
import scala.collection.JavaConverters._

/**
 * Entry point. The job runs entirely inside the `MLLibClusteringDoctorJob` constructor with the
 * app's `args` and `executionStart`, and `cleanup` delegates to that instance.
 */
object MLLibClusteringDoctorJob extends SparkSuicidalApp {
    protected val logger = Logger.getLogger("dku.spark.mllib")
    val instance = new MLLibClusteringDoctorJob(args, executionStart)
    override def cleanup(): Unit = {
      instance.cleanup()
    }
 }

class MLLibClusteringDoctorJob(args: Array[String], executionStart: Long) extends MLLibClusteringJob {

  // These classes are initialized before any of the JSON parsing further down this constructor.
  DKUtils.forceInit(classOf[ResolvedPreprocessingParams])
  DKUtils.forceInit(classOf[PreTrainModelingParams])
  DKUtils.forceInit(classOf[FeaturePreprocessingParams])

  // Exactly three arguments are required; any other count throws `IllegalArgumentException` with
  // this usage text.
  require(args.size == 3, "usage: " +
    "\nproject_key" +
    "\tsession_folder" +
    "\tpreprocessing_folder")

  override val projectKey = args(0)

  val sessionFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(1)).getAbsolutePath
  val ppsFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(2)).getAbsolutePath

  val pps = JSON.parseFile(ppsFolder + "/preprocessing_set.json", classOf[PreprocessingSet])

  // The `run_folder` stored in the JSON may point at a zip, so it is replaced with the absolute
  // path of the unpacked local folder.
  pps.run_folder = RemoteRunLocalFilesHelper.getFolderOrUnzip(pps.run_folder).getAbsolutePath

  // local model folder -> original DSS model folder
  val dssModelFolders = scala.collection.mutable.Map[String, String]()
  // Each set's `run_folder` is rewritten to its local path, and the original is kept under that
  // new path. Later lookups `dssModelFolders(ms.run_folder)` therefore rely on this rewrite having
  // happened.
  for (ms <- pps.modelingSets.asScala.toList) {
    val localModelFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(ms.run_folder).getAbsolutePath
    dssModelFolders.put(localModelFolder, ms.run_folder)
    ms.run_folder = localModelFolder
  }

  override val rcpp = pps.preprocessing_params.asInstanceOf[ResolvedClusteringPreprocessingParams]
  override val script = JSON.parseFile(sessionFolder + "/escript.json", classOf[SerializedShakerScript])
  override val resourceMapping = JSON.parseFile(sessionFolder + "/resource_mapping.json", classOf[java.util.Map[String, String]]).asScala.toMap
  override val splitDesc = JSON.parseFile(sessionFolder+ "/split_desc.json", classOf[SplitDesc])

  val preprosListener = new ProgressListener(ProgressSteps.CLUSTERING_REGULAR_PREPROCESSING_STEPS)
  /**
   * One listener per modeling set. Its progress is added to the shared preprocessing listener's
   * when reported.
   */
  val msListeners : Map[ModelingSet, ProgressListener] = {
      val e = for (ms <- pps.modelingSets.asScala.toList) yield ms -> new ProgressListener(ProgressSteps.ALL_CLUSTERING_TRAIN_STEPS)
      e.toMap
  }

  // Modeling set currently being trained; null while preprocessing, when all sets are updated.
  private var trainedMs: ModelingSet = null

  /**
   * Reloads the existing `train_info.json` and overlays only non-default arguments. A null state
   * becomes `RUNNING`, and zero times are ignored, so a true 0 ms is never recorded. For example,
   * `("NA", DONE, 1200, 5400)` sets the model id, both times, state `DONE` and `endTime` to now.
   */
  override def updatePreprocessingStep(modelId: String = null, state: ModelTrainState = null, preprocessingTime: Long = 0L, trainingTime: Long = 0L) = {
    for ((ms, mlistener) <- msListeners if trainedMs == null || ms == trainedMs) {
      val fpath = ms.run_folder + "/train_info.json"
      val existing = JSON.parseFile(fpath, classOf[ModelTrainInfo])

      if (state == null)
        existing.state = ModelTrainInfo.ModelTrainState.RUNNING
      else
        existing.state = state

      if (modelId != null)
        existing.modelId = modelId

      if (preprocessingTime != 0)
        existing.preprocessingTime = preprocessingTime

      if (trainingTime != 0)
        existing.trainingTime = trainingTime

      existing.startTime = executionStart
      existing.progress = (preprosListener + mlistener).toProgress
      existing.fullRows = nRows

      // Only the terminal states `DONE`, `FAILED` and `ABORTED` stamp an end time; other states
      // leave `endTime` as loaded.
      existing.state match {
        case ModelTrainInfo.ModelTrainState.DONE =>
          existing.endTime = Calendar.getInstance().getTimeInMillis
        case ModelTrainInfo.ModelTrainState.FAILED =>
          existing.endTime = Calendar.getInstance().getTimeInMillis
        case ModelTrainInfo.ModelTrainState.ABORTED =>
          existing.endTime = Calendar.getInstance().getTimeInMillis
        case _ =>
      }

      JSON.prettyToFile(existing, new File(fpath))
      // On a YARN cluster the same JSON is also sent through `containers/put-file-multipart`,
      // addressed to the set's original folder rather than the local copy.
      if (isYarnCluster) {
        val saved=
          executeCommand[JsonObject]("containers/put-file-multipart",
            Map("executionId" -> getDkuJobId, "fileKind" -> "FILTERED_PATHS",
              "path" -> (dssModelFolders(ms.run_folder) + "/train_info.json")),
            JSON.json(existing).getBytes(StandardCharsets.UTF_8), "train_info.json", com.daltetra.dip.remoterun.getOrElse("DKU_API_TICKET", ""))
        logger.info("Train info : " + saved)
      }
    }
  }

  /**
   * `trainedMs` is still null here, so progress updates during preprocessing reach every modeling
   * set.
   */
  val (train, preprosTime) = prepare(preprosListener)

  /**
   * Feature stages are built once and shared by every model fitted below.
   */
  val (fStages, initFeat) = {
      MLLibJob.preprocessingPipeline(rcpp, None)
  }

  for (ms <- pps.modelingSets.asScala) {
    // Set before fitting so that progress updates during this set's training touch only its
    // `train_info.json`.
    trainedMs = ms
    val (model, trainTime) = fitAndScore(ms.modelingParams.asInstanceOf[PreTrainClusteringModelingParams], ms.run_folder, Some(msListeners(ms)), fStages, initFeat, train, true)

    objToFile(new File(ms.run_folder + "/model.dss"), model)
    // Called after `model.dss` is written, so the `DONE` state is recorded only once the model
    // file exists.
    updatePreprocessingStep(modelId="NA", state = ModelTrainState.DONE, preprocessingTime = preprosTime, trainingTime = trainTime)
    logger.info("Will upload trainedModel to DSS")
    // Uploads the whole local run folder, zipped, to `trainedModel` under the set's original
    // folder.
    RemoteRunFileExchangeHelper.storeZippedFolder2("trainedModel", new File(ms.run_folder), dssModelFolders(ms.run_folder) + "/trainedModel")
    logger.info("DONE upload trainedModel to DSS")
  }

}
