/*
 * Trains a stacking ensemble in Spark from already-trained member models and runs entirely in the
 * constructor body. It loads each member model with its params and user meta, prepares the train
 * and test sets, and fits an ensembler on the members' outputs. It then saves the resulting
 * pipeline and scores it on the test set. Each progress step rewrites train_info.json through
 * updatePreprocessingStep, which reads listener, trainRows and testRows, so the order in which
 * these fields are initialised matters. The companion object starts the job and forwards cleanup
 * to it.
 */
package com.daltetra.dip.spark

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Calendar

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc
import com.daltetra.dip.analysis.model.ModelTrainInfo
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState
import com.daltetra.dip.analysis.model.core.ModelUserMeta
import com.daltetra.dip.analysis.model.prediction._
import com.daltetra.dip.remoterun.{RemoteRunFileExchangeHelper, RemoteRunLocalFilesHelper, getDkuJobId, getOrElse, isYarnCluster}
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.spark.ml.prediction.ensembles.{Ensemble, EnsembleModel}
import com.daltetra.dip.utils.JSON
import com.google.gson.JsonObject
import org.apache.log4j.Logger

import scala.collection.JavaConverters._

class MLLibEnsemblingJob(args: Array[String], executionStart: Long) extends MLLibPredictionJob {
  // The arguments are positional; the last two are JSON arrays of folder paths.
  require(args.length == 6, "Expected 6 arguments (project key, session folder, model folder, pps folder, modeling_folders, preprocessing_folders), got " + args.length)

  override val projectKey = args(0)
  val sessionFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(1)).getAbsolutePath()
  val dssModelFolder = args(2)
  val modelFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(dssModelFolder).getAbsolutePath()
  val ppsFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(3)).getAbsolutePath()
  /**
   * Every entry must be a string or the cast fails; each path is unzipped if needed and made
   * absolute, keeping list order.
   */
  val modelingFolders = JSON.parse(args(4), classOf[java.util.List[_]]).asScala.toList.map(_.asInstanceOf[String]).map(f => RemoteRunLocalFilesHelper.getFolderOrUnzip(f).getAbsolutePath())
  val preprocessingFolders = JSON.parse(args(5), classOf[java.util.List[_]]).asScala.toList.map(_.asInstanceOf[String]).map(f => RemoteRunLocalFilesHelper.getFolderOrUnzip(f).getAbsolutePath())
  override val coreParams = JSON.parseFile(sessionFolder + "/core_params.json", classOf[ResolvedClassicalPredictionCoreParams])
  /**
   * This is the ensemble's own modeling params, distinct from the members' rpmps below.
   */
  val rpmp = JSON.parseFile(modelFolder + "/rmodeling_params.json", classOf[PreTrainPredictionModelingParams])
  override val rppp = JSON.parseFile(ppsFolder + "/rpreprocessing_params.json", classOf[ResolvedClassicalPredictionPreprocessingParams])
  override val splitDesc = JSON.parseFile(sessionFolder + "/split_desc.json", classOf[SplitDesc])
  override val script = JSON.parseFile(sessionFolder + "/escript.json", classOf[SerializedShakerScript])
  override val resourceMapping = JSON.parseFile(sessionFolder + "/resource_mapping.json", classOf[java.util.Map[String, String]]).asScala.toMap

  val listener = new ProgressListener(ProgressSteps.ENSEMBLE_STEPS)
  /**
   * clfs, rpmps and userMetas are all mapped from modelingFolders, so the zip below pairs them
   * index by index for the same member.
   */
  val clfs = modelingFolders.map(f => {
    deserializeModel(f)
  })
  val rpmps = modelingFolders.map(f => {
    JSON.parseFile(new File(f + "/rmodeling_params.json"), classOf[PreTrainPredictionModelingParams])
  })
  val userMetas = modelingFolders.map(f => {
    JSON.parseFile(new File(f + "/user_meta.json"), classOf[ModelUserMeta])
  })

  clfs.zip(userMetas).zip(rpmps).foreach({
    case ((clf, userMeta), rpmp) => setThreshold(clf, userMeta, rpmp)
  })

  /**
   * A DummyListener is used so preparation progress is not recorded on the ensemble's listener.
   */
  val (train, test, preprosTime) = prepare(new DummyListener(), splitDesc.params.splitBeforePrepare)

  val target = MLLibPredictionJob.getTarget(rppp)

  // Counts are stored as Int and later copied into train_info.json as Long.
  trainRows = train.count().toInt
  testRows = test.count().toInt

  val trainStart = System.currentTimeMillis()

  val ensemblePipe = listener.push(ProgressSteps.STEP_ENSEMBLING) {
    updatePreprocessingStep()
    val ensembler = Ensemble.getEnsembler(rpmp.ensemble_params, rppp)
    // proba_inputs decides whether the ensembler is fitted on member probabilities or on member
    // predicted values.
    val withPredictions = if (rpmp.ensemble_params.proba_inputs) {
      Ensemble.generateAllProbas(train, clfs)
    } else {
      Ensemble.generateAllPredictions(train, clfs)
    }
    val ensemblerModel = ensembler.fit(withPredictions, target)
    val ensemble = new EnsembleModel(
      clfs, ensemblerModel
    ).setPredictionType(coreParams.prediction_type)
    // The saved pipeline has one stage, the ensemble itself.
    org.apache.spark.ml.daltetra.createPipelineModel(List(ensemble))
  }

  val trainFinish = System.currentTimeMillis()

  listener.push(ProgressSteps.STEP_SAVING) {
    updatePreprocessingStep()
    objToFile(new File(modelFolder, "model.dss"), ensemblePipe)
    val actualParams = new ActualModelParameters()
    printToFile(new File(modelFolder + "/actual_params.json")) { pw =>
      pw.write(JSON.prettyNoNaN(actualParams))
    }
  }

  listener.push(ProgressSteps.STEP_SCORING) {
    updatePreprocessingStep()
    // Scores the ensemble with the ensemble's params, writing results under modelFolder.
    score(ensemblePipe, test, target, rpmp, modelFolder, None)
  }

  // We're done
  updatePreprocessingStep("NA", state = ModelTrainState.DONE,
    preprocessingTime = preprosTime, trainingTime = trainFinish - trainStart)
  // Runs after the DONE update, so the uploaded zip contains the final train_info.json.
  RemoteRunFileExchangeHelper.storeZippedFolder2("trainedModel", new File(modelFolder), dssModelFolder + "/trainedModel")

  /**
   * Reads train_info.json, merges the changes into it and writes it back. A null state means
   * RUNNING, and a null modelId keeps the stored id. A time of 0 keeps the stored value, so only
   * the final call, which passes both times, sets them.
   */
  override def updatePreprocessingStep(modelId: String,
                              state: ModelTrainInfo.ModelTrainState,
                              preprocessingTime: Long, trainingTime: Long): Unit = {

    val fpath = modelFolder + "/train_info.json"
    val old = JSON.parseFile(fpath, classOf[ModelTrainInfo])

    if (state == null) {
      old.state = ModelTrainState.RUNNING
    } else {
      old.state = state
    }
    if (modelId != null) {
      old.modelId = modelId
    }
    if (preprocessingTime != 0) {
      old.preprocessingTime = preprocessingTime
    }
    if (trainingTime != 0) {
      old.trainingTime = trainingTime
    }
    old.startTime = executionStart
    old.progress = listener.toProgress()
    old.trainRows = trainRows.toLong
    old.testRows = testRows.toLong
    old.state match {
      // The end time is stamped only for terminal states; RUNNING leaves it unchanged.
      case ModelTrainState.DONE | ModelTrainState.FAILED | ModelTrainState.ABORTED =>
        old.endTime = Calendar.getInstance().getTimeInMillis
      case _ => ;
    }
    JSON.prettyToFile(old, new File(fpath))

    // On a YARN cluster the same JSON is also sent through the containers/put-file-multipart
    // command to the model folder path.
    if (isYarnCluster()) {
      val saved = StdDaltetraSparkContext.executeCommand[JsonObject](
        "containers/put-file-multipart",
        Map(
          "executionId" -> getDkuJobId(),
          "fileKind" -> "FILTERED_PATHS",
          "path" -> (dssModelFolder + "/train_info.json")
        ),
        JSON.json(old).getBytes(StandardCharsets.UTF_8),
        "train_info.json",
        getOrElse("DKU_API_TICKET", ""))
      logger.info("Train info : " + saved)
    }
  }
}

object MLLibEnsemblingJob extends SparkSuicidalApp {
  protected val logger = Logger.getLogger("dku.spark.mllib")

  /**
   * Creating the instance runs the whole job when the object is initialised.
   */
  val instance = new MLLibEnsemblingJob(args, executionStart)
  
  /**
   * Cleanup is delegated to the job instance.
   */
  override def cleanup() = {
    MLLibEnsemblingJob.instance.cleanup()
  }
}
