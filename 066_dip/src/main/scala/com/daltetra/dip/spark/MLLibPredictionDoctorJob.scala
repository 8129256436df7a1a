/*
 * Trains, as a Spark job, the modeling sets attached to one preprocessing set, with all the work
 * done while the class is constructed. It reads descriptors from the session and preprocessing
 * folders, swaps each run folder for a local copy, prepares the train and test data once and
 * builds the feature pipeline once. Each selected modeling set is then fitted in turn, saved to
 * model.dss and zipped back under its original folder path. Progress goes into each set's
 * train_info.json by combining the shared preprocessing listener with that set's own listener;
 * trainingMs narrows those writes once the loop begins.
 */
package com.daltetra.dip.spark

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Calendar

import com.daltetra.dip.remoterun.{RemoteRunFileExchangeHelper, RemoteRunLocalFilesHelper}
import com.daltetra.dip.remoterun._
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.utils.JSON
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc
import com.daltetra.dip.analysis.model.ModelTrainInfo
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState
import com.daltetra.dip.analysis.model.core.WorkSet
import com.daltetra.dip.analysis.model.prediction.{PreTrainPredictionModelingParams, ResolvedClassicalPredictionCoreParams, ResolvedClassicalPredictionPreprocessingParams}
import com.google.gson.JsonObject
import org.apache.log4j.Logger
import collection.JavaConverters._

object MLLibPredictionDoctorJob extends SparkSuicidalApp {
  protected val logger = Logger.getLogger("dku.spark.mllib")
  /**
   * Creating this instance runs the whole training, since the class body does all the work.
   */
  val instance = new MLLibPredictionDoctorJob(args, executionStart)
  override def cleanup() = {
    instance.cleanup()
  }
}

/* Doctor jobs work on preprocessing sets and handle the fact that there are an undertermined number of modeling tasks coming with the preprocessing set
	Handling: subdirectories with progress, resulting models...
*/
class MLLibPredictionDoctorJob(args : Array[String], executionStart: Long) extends MLLibPredictionJob {
	require(args.length >= 4, s"Expected 4 arguments (project key, session folder, pps folder, fullModelIds), got ${this.args.length}")
	val projectKey = args(0)
	val sessionFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(1)).getAbsolutePath
	val ppsFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(2)).getAbsolutePath
	/**
	 * An empty id list means every modeling set is trained; ids are compared against
	 * ms.fullId.toString.
	 */
	val fullModelIds = JSON.parse(args(3), classOf[java.util.List[String]]).asScala.toList.toSet
	// preparation
	val coreParams = JSON.parseFile(sessionFolder + "/core_params.json", classOf[ResolvedClassicalPredictionCoreParams])
	val pps = JSON.parseFile(ppsFolder + "/preprocessing_set.json", classOf[WorkSet.PreprocessingSet])
	val rppp = pps.preprocessing_params.asInstanceOf[ResolvedClassicalPredictionPreprocessingParams]
	val splitDesc = JSON.parseFile(sessionFolder + "/split_desc.json", classOf[SplitDesc])
	val script = JSON.parseFile(sessionFolder + "/escript.json", classOf[SerializedShakerScript])
	val resourceMapping = JSON.parseFile(sessionFolder + "/resource_mapping.json", classOf[java.util.Map[String, String]]).asScala.toMap

	// Run folders may arrive zipped; getFolderOrUnzip yields a local folder that later file reads
	// and writes rely on.
	pps.run_folder = RemoteRunLocalFilesHelper.getFolderOrUnzip(pps.run_folder).getAbsolutePath
	/**
	 * Keyed by local folder, valued by the original path, because ms.run_folder is overwritten
	 * next and uploads at the end need the original path.
	 */
	val dssModelFolders = scala.collection.mutable.Map[String, String]()
	for(ms <- pps.modelingSets.asScala.toList) {
		val local_model_folder = RemoteRunLocalFilesHelper.getFolderOrUnzip(ms.run_folder).getAbsolutePath
		dssModelFolders.put(local_model_folder, ms.run_folder)
		ms.run_folder = local_model_folder
	}

	// state
	val preprosListener = new ProgressListener(ProgressSteps.PRED_REGULAR_PREPROCESSING_STEPS)
	val msListeners: Map[WorkSet.ModelingSet, ProgressListener] = pps.modelingSets.asScala.toList.map{ ms =>
		// A grid longer than one adds a hyperparameter search step ahead of the regular train
		// steps; for example, gridLength 3 gets the search step and gridLength 1 gets only the
		// train steps.
		val listenerSteps = if (ms.modelingParams.asInstanceOf[PreTrainPredictionModelingParams].gridLength > 1) {
			ProgressSteps.STEP_HYPERPARAMETER_SEARCHING :: ProgressSteps.PRED_REGULAR_TRAIN_STEPS
		}
		else {
			ProgressSteps.PRED_REGULAR_TRAIN_STEPS
		}
		ms -> new ProgressListener(listenerSteps)
	}.toMap

	// Modeling set currently being trained; while set, train info updates are limited to it.
	private var trainingMs: Option[WorkSet.ModelingSet] = None

	StdDaltetraSparkContext.initialize()

	/**
	 * Data is prepared once and the same train and test sets are shared by every modeling set.
	 */
	val (train, test, preprosTime) = prepare(preprosListener, splitDesc.params.splitBeforePrepare)
	val (fStages, initFeat) = MLLibJob.preprocessingPipeline(rppp, Some(this.coreParams))

	// With no ids given this counts all modeling sets; otherwise it counts the requested ids.
	logger.info("About to train " + (if(fullModelIds.isEmpty) pps.modelingSets.size else fullModelIds.size) + " models")
	for(ms <- pps.modelingSets.asScala) {
		logger.info(s"Training model : ")
		if (fullModelIds.isEmpty || fullModelIds.contains(ms.fullId.toString)) {
			trainingMs = Some(ms)
			// Each fit reports to its own listener, so its progress stays separate from the other
			// sets.
			val (model, trainTime) = fitAndScore(ms.modelingParams.asInstanceOf[PreTrainPredictionModelingParams], ms.run_folder, msListeners(ms), fStages, initFeat, MLLibPredictionJob.getTarget(rppp), train, test)
			objToFile(new File(ms.run_folder + "/model.dss"), model)
			// This rewrites train_info.json only for the modeling set just fitted.
			updatePreprocessingStep("NA", ModelTrainState.DONE, preprosTime, trainTime)

			logger.info("Will upload trainedModel to DSS")
			// The destination is found by looking up the local folder in dssModelFolders.
			RemoteRunFileExchangeHelper.storeZippedFolder2("trainedModel", new File(ms.run_folder), dssModelFolders(ms.run_folder) + "/trainedModel")
			logger.info("DONE upload trainedModel to DSS")
		}
	}

	/**
	 * Defaults mean "leave unchanged": a null modelId or a zero time keeps the stored value, while
	 * a null state is written as RUNNING.
	 */
	override def updatePreprocessingStep(modelId: String = null, state: ModelTrainState = null, preprocessingTime: Long = 0l, trainingTime: Long = 0l): Unit = {
		for ((ms, mlistener) <- this.msListeners) {
			// Before any fit, trainingMs is None and forall is true, so every selected set is
			// updated; afterwards only the set being trained is.
			if ((fullModelIds.isEmpty || fullModelIds.contains(ms.fullId.toString)) && trainingMs.forall(_ == ms)) {
				val fpath = ms.run_folder + "/train_info.json"
				val existing = JSON.parseFile(fpath, classOf[ModelTrainInfo])
				existing.state = if (state != null) state else ModelTrainState.RUNNING
				if (modelId != null) existing.modelId = modelId
				if (preprocessingTime != 0l) existing.preprocessingTime = preprocessingTime
				if (trainingTime != 0l) existing.trainingTime = trainingTime

				existing.startTime = executionStart

				// Progress merges the shared preprocessing steps with this set's train steps.
				existing.progress = (this.preprosListener + mlistener).toProgress()
				existing.trainRows = this.trainRows
				existing.testRows = this.testRows

				// Only DONE, FAILED and ABORTED stamp endTime; other states leave it as read.
				existing.state match {
					case ModelTrainState.DONE | ModelTrainState.FAILED | ModelTrainState.ABORTED =>
						existing.endTime = Calendar.getInstance().getTimeInMillis

					case _ =>
				}

				JSON.prettyToFile(existing, new File(fpath))

				// On a YARN cluster the same JSON is also pushed to the set's original folder
				// path.
				if(isYarnCluster()) {
					val saved = StdDaltetraSparkContext.executeCommand[JsonObject](s"containers/put-file-multipart",
						Map("executionId" -> getDkuJobId(), "fileKind" -> "FILTERED_PATHS", "path" -> (dssModelFolders(ms.run_folder) + "/train_info.json")),
						JSON.json(existing).getBytes(StandardCharsets.UTF_8), "train_info.json", getOrElse("DKU_API_TICKET", ""))
					logger.info("Train info : " + saved)
				}
			}
		}
	}
}
