/*
 * Trains and evaluates a Spark ML prediction model and writes its result files into a model
 * folder. `prepare` loads the train and test frames according to the split policy and applies
 * `shake` exactly once to each, either before or after a random split. It then coerces features,
 * remaps the target and persists both frames. `fitAndScore` fits the preprocessing stages, chooses
 * a predictor, fits the full pipeline, dumps model resources and then calls `score`, which
 * evaluates on the test frame and writes the perf, iperf and prediction statistics JSON files.
 * `trainRows` and `testRows` are mutable counters set by `prepare` and `score`, and each progress
 * step first calls `updatePreprocessingStep`.
 */
package com.daltetra.dip.spark

import java.io.File

import org.apache.spark.ml.{PipelineModel, _}
import org.apache.spark.sql.DataFrame
import com.daltetra.dip.analysis.ml.SparkConstants
import com.daltetra.dip.analysis.model.ModelTrainInfo
import com.daltetra.dip.analysis.model.SplitParams.TrainTestPolicy
import com.daltetra.dip.analysis.model.prediction.{ClassificationModelIntrinsicPerf, ClassificationModelPredictionInfos, _}
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams
import com.daltetra.dip.spark.ProgressSteps._
import com.daltetra.dip.spark.compat.MLVector
import com.daltetra.dip.spark.ml.prediction._
import com.daltetra.dip.spark.ml.preprocessing.{CoercionHandler, Features, ListFeatures}
import com.daltetra.dip.spark.ml.{Checkpointer, ModelResources, PipelineResources}
import com.daltetra.dip.utils.JSON
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.spark.ml.Interpretable.FeaturesMap
import scala.collection.JavaConverters._

trait MLLibPredictionJob extends MLLibJob with MLLibLikePredictionJob  {
  /**
   * Set by prepare from the count of the coerced train frame, narrowed to Int by toInt.
   */
  var trainRows = 0
  /**
   * Set at the start of score from the count of the test frame.
   */
  var testRows = 0

  /**
   * Only meaningful once both prepare and score have run; for example 800 train rows and 200 test
   * rows give 1000.
   */
  def fullRows = trainRows + testRows

  /**
   * Abstract hook; every progress step in this trait calls it with all defaults (null id and
   * state, zero times).
   */
  def updatePreprocessingStep(modelId: String = null, state: ModelTrainInfo.ModelTrainState = null, preprocessingTime: Long = 0, trainingTime: Long = 0): Unit

  /**
   * Returns the coerced train frame, the coerced test frame and the milliseconds from the start of
   * coercion to the end of the row count, so loading time is excluded. splitBeforePrepare only
   * matters for SPLIT_SINGLE_DATASET: when false the whole dataset is shaken before the random
   * split, otherwise each half is shaken afterwards.
   */
  def prepare(listener: ProgressListener, splitBeforePrepare: Boolean) : (DataFrame, DataFrame, Long) = {

    /*  Read the input dataframe */
    val split = splitDesc.params

    // Records whether shake already ran before the split, so the train and test steps below do not
    // apply it a second time.
    var shaken = false
    // Each policy branch yields a 4-tuple (train, optional test, train-side schema, test-side
    // schema), which the block reduces to a triple.
    val (trainDf, testDfOpt, testSchema) = listener.push(STEP_LOADING_TRAIN) {
      updatePreprocessingStep()

      val dfs = split.ttPolicy match {
        case TrainTestPolicy.SPLIT_SINGLE_DATASET =>
          var base = dataframeFrom(prefix(split.ssdDatasetSmartName), split.ssdSelection, null, repartitionNonHDFS)

          val dsSchema = dkuSparkContext.getDataset(prefix(split.ssdDatasetSmartName)).getSchema()

          if (!splitBeforePrepare) {
            base = shake(base, Some(dsSchema), script, resourceMapping, splitDesc.schema, projectKey)
            shaken = true
          }

          // The weights are ratio and 1 minus ratio, so a ratio of 0.8 gives roughly, not exactly,
          // 80/20; the seed makes the split repeatable for the same input. The two-element pattern
          // matches because two weights give two RDDs.
          val Array(trainRDD, testRDD) = base.rdd.randomSplit(Array(split.ssdTrainingRatio, 1.0 - split.ssdTrainingRatio), split.ssdSeed)
          (sparkSession.createDataFrame(trainRDD, base.schema), Some(sparkSession.createDataFrame(testRDD, base.schema)), dsSchema, dsSchema)
        // Only the train side is read here; the test side stays None and is read in the next step
        // with the efsdTest selection and filter, and both schemas come from the same dataset.
        case TrainTestPolicy.EXPLICIT_FILTERING_SINGLE_DATASET =>
          val dsSchema = dkuSparkContext.getDataset(prefix(split.efsdDatasetSmartName)).getSchema()
          (dataframeFrom(prefix(split.efsdDatasetSmartName), split.efsdTrain.selection, split.efsdTrain.filter, repartitionNonHDFS), None, dsSchema, dsSchema)
        // The train and test schemas come from their own datasets, so the test frame is later
        // shaken against the test dataset's schema.
        case TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS =>
          (dataframeFrom(prefix(split.eftdTrain.datasetSmartName), split.eftdTrain.selection, split.eftdTrain.filter, repartitionNonHDFS), None,
            dkuSparkContext.getDataset(prefix(split.eftdTrain.datasetSmartName)).getSchema(), dkuSparkContext.getDataset(prefix(split.eftdTest.datasetSmartName)).getSchema())
      }

      // If the data was already shaken, the frames are returned as they are; otherwise only the
      // train frame is shaken here, using its own dataset schema.
      if (shaken) (dfs._1, dfs._2, dfs._4)
      else (shake(dfs._1, Some(dfs._3), script, resourceMapping, splitDesc.schema, projectKey), dfs._2, dfs._4)
    }
    logger.info(s"Loaded train df: schema=${trainDf.schema}")
    val testDf = listener.push(STEP_LOADING_TEST) {
      updatePreprocessingStep()

      // testDfOpt is Some only for SPLIT_SINGLE_DATASET, so this match only runs for the two
      // explicit filtering policies.
      val ret = testDfOpt.getOrElse {
        split.ttPolicy match {
          case TrainTestPolicy.SPLIT_SINGLE_DATASET => ???
          case TrainTestPolicy.EXPLICIT_FILTERING_SINGLE_DATASET =>
            dataframeFrom(prefix(split.efsdDatasetSmartName), split.efsdTest.selection, split.efsdTest.filter, repartitionNonHDFS)
          case TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS =>
            dataframeFrom(prefix(split.eftdTest.datasetSmartName), split.eftdTest.selection, split.eftdTest.filter, repartitionNonHDFS)
        }
      }

      // The test frame is shaken with the test-side schema unless it was already shaken before the
      // split.
      if (shaken) ret else shake(ret, Some(testSchema), script, resourceMapping, splitDesc.schema, projectKey)
    }
    logger.info(s"Loaded test df: schema=${testDf.schema}")

    /* Obtain the core DF for ML, with coercion and target remapping */

    val preprosStart = System.currentTimeMillis()

    val features = rppp.per_feature

    // Regression forces the target to double and does no remapping; both classification types
    // remap target values through targetRemapping without forcing double. Any other type is
    // rejected.
    val (remap, forceDouble) = coreParams.prediction_type match {
      case PredictionType.REGRESSION =>
        (None, true)
      case PredictionType.MULTICLASS | PredictionType.BINARY_CLASSIFICATION =>
        (Some(targetRemapping), false)
      case _ => throw new IllegalArgumentException(s"Unsupported prediction type: ${coreParams.prediction_type}")
    }

    // Persisted because the frame is counted here and again below, then fitted and transformed in
    // fitAndScore.
    val trainDfP = CoercionHandler.coerceAndRemap(trainDf, features.asScala, remap, forceDouble, true).persist(storageLevel)

    // Fails early when coercion or target remapping has dropped every train row.
    if (trainDfP.count == 0) throw new IllegalArgumentException("No rows in train dataframe, please fix split settings or missing value handling")

    // Persisted for the count and the transforms in score, which unpersists it when done.
    val testDfP = CoercionHandler.coerceAndRemap(testDf, features.asScala,  remap, forceDouble, true).persist(storageLevel)

    logger.info(s"Coerced train & test df: schema=${trainDfP.schema}")

    listener.push(STEP_COLLECTING) {
      updatePreprocessingStep()

      // The count is stored in trainRows; this check repeats the empty test with a message about
      // remapping.
      trainRows = trainDfP.count().toInt
      if (trainRows == 0) throw new IllegalArgumentException("No rows in train dataframe after target remap. Target empty? Type mismatch?")
    }
    val preTrainDuration = System.currentTimeMillis() - preprosStart

    (trainDfP, testDfP, preTrainDuration)
  }

  /**
   * Counts the test rows, transforms the test frame with the fitted pipeline and scores it
   * according to the prediction type and whether the model gives probabilities, then writes
   * perf.json, iperf.json and prediction_statistics.json into the model folder.
   */
  def score(extractModel: PipelineModel, test: DataFrame, target: String,
    modelingParams: PreTrainPredictionModelingParams,
    modelFolderPath: String,
    features: Option[Features]) : Unit = {

    testRows = test.count().toInt

    // Each branch returns (perf, optional intrinsic perf, prediction infos). Column order differs:
    // the binary cases select the target first, the multiclass and regression cases select
    // prediction first, so the getDouble indices follow that order.
    val (perf, iperfOption, pred) = (coreParams.prediction_type, hasProbabilities(modelingParams)) match {
      case (PredictionType.BINARY_CLASSIFICATION, true) =>
        val labelPredProba = extractModel.transform(test).select(target, "prediction", "probability").rdd
        // The threshold optimization metric is passed only when autoOptimizeThreshold is set,
        // otherwise None.
        val perf = ModelScorer.binaryClassificationPerf(labelPredProba.map(r => (r.getDouble(0), r.getDouble(1), r.getAs[MLVector](2))),
          if (modelingParams.autoOptimizeThreshold) Option(modelingParams.metrics.thresholdOptimizationMetric) else None, modelingParams.metrics.costMatrixWeights,
          modelingParams.metrics.liftPoint, targetRemapping, splitDesc.params.subSamplingSeed)
        val pred = ModelScorer.classificationPred(labelPredProba.map(r => (r.getDouble(1), r.getAs[MLVector](2))), targetRemapping, splitDesc.params.subSamplingSeed)
        // Intrinsic perf is computed only when features are given, from the last pipeline stage,
        // which is the fitted predictor.
        val iperf = features.map(f => ModelScorer.binaryClassificationIntrinsicPerf(modelingParams.algorithm, extractModel.stages.last.asInstanceOf[Model[_]], f, true))
        (perf, iperf, pred)
      case (PredictionType.BINARY_CLASSIFICATION, false) =>
        val labelPred = extractModel.transform(test).select(target, "prediction").rdd
        // This scorer receives pairs in the order (prediction, label), the reverse of the selected
        // column order.
        val perf = ModelScorer.binaryClassificationPerfNP(labelPred.map(r => (r.getDouble(1), r.getDouble(0))), modelingParams.metrics.costMatrixWeights,
          targetRemapping, splitDesc.params.subSamplingSeed)
        val pred = ModelScorer.classificationPredNoProba(labelPred.map(r => r.getDouble(1)), targetRemapping, splitDesc.params.subSamplingSeed)
        val iperf = features.map(f => ModelScorer.binaryClassificationIntrinsicPerf(modelingParams.algorithm, extractModel.stages.last.asInstanceOf[Model[_]], f, false))
        (perf, iperf, pred)
      // The multiclass cases never produce intrinsic perf.
      case (PredictionType.MULTICLASS, true) =>
        val predLabelProbas = extractModel.transform(test).select("prediction", target, "probability").rdd
        val perf = ModelScorer.multiclassClassificationPerf(predLabelProbas.map(r => (r.getDouble(0), r.getDouble(1), r.getAs[MLVector](2).toArray)), targetRemapping, splitDesc.params.subSamplingSeed)
        val pred = ModelScorer.classificationPred(predLabelProbas.map(r => (r.getDouble(0), r.getAs[MLVector](2))), targetRemapping, splitDesc.params.subSamplingSeed)
        (perf, None, pred)
      case (PredictionType.MULTICLASS, false) =>
        val predLabel = extractModel.transform(test).select("prediction", target).rdd
        val perf = ModelScorer.multiclassClassificationPerfNP(predLabel.map(r => (r.getDouble(1), r.getDouble(0))), targetRemapping, splitDesc.params.subSamplingSeed)
        val pred = ModelScorer.classificationPredNoProba(predLabel.map(r => r.getDouble(0)), targetRemapping, splitDesc.params.subSamplingSeed)
        (perf, None, pred)
      case (PredictionType.REGRESSION, _) =>
        val predObs = extractModel.transform(test).select("prediction", target).rdd
        val perf = ModelScorer.regressionPerf(predObs.map(r => (r.getDouble(0), r.getDouble(1))), splitDesc.params.subSamplingSeed)
        val iperf = features.map(f => ModelScorer.regressionIntrinsicPerf(modelingParams.algorithm, extractModel.stages.last.asInstanceOf[Model[_]], f))
        // Regression writes an empty prediction infos object.
        val pred = new RegressionModelPredictionInfos()
        (perf, iperf, pred)
      case _ => throw new IllegalArgumentException(s"Unsupported prediction type: ${coreParams.prediction_type}")
    }

    // Releases the test frame that prepare persisted.
    test.unpersist()

    var iperfUse: Option[PredictionModelIntrinsicPerf] = iperfOption
    // When this file exists in the model folder, its grid cells are merged into the intrinsic
    // perf, and an empty perf is created first if there is none.
    val gridSearchCellsFile = new File(modelFolderPath + "/" + EstimatorSelector.GRID_SEARCH_CELLS_FILE)
    if(gridSearchCellsFile.exists()) {
      if(iperfUse.isEmpty) {
        iperfUse = Some(new PredictionModelIntrinsicPerf())
      }
      iperfUse.get.gridCells = JSON.parseFile(gridSearchCellsFile, classOf[PredictionModelIntrinsicPerf]).gridCells
      // A gridSize of 0 or 1 is replaced by the cell count: for example 0 with 6 cells becomes 6
      // and usedGridSearch is true, while a single cell leaves gridSize 1 and usedGridSearch
      // false.
      if(iperfUse.get.gridSize <= 1) {
        iperfUse.get.gridSize = iperfUse.get.gridCells.size()
      }
      iperfUse.get.usedGridSearch = iperfUse.get.gridSize > 1
      
      // No longer needed 
      gridSearchCellsFile.delete()
    } 

    printToFile(new File(modelFolderPath + "/perf.json")) { writer =>
      writer.write(JSON.prettyNoNaN(perf))
    }

    printToFile(new File(modelFolderPath + "/iperf.json")) { writer =>
      // With no intrinsic perf, an empty Object is serialized instead.
      writer.write(JSON.prettyNoNaN(iperfUse.getOrElse(new Object())))
    }

    printToFile(new File(modelFolderPath + "/prediction_statistics.json")) { writer =>
      writer.write(JSON.prettyNoNaN(pred))
    }
  }

  /**
   * Returns the fitted pipeline model without its Checkpointer stages, plus the milliseconds from
   * the start of fitting to the end of scoring.
   */
  def fitAndScore(
    modelingParams: PreTrainPredictionModelingParams,
    modelFolderPath: String,
    listener: ProgressListener,
    pStages: List[PipelineStage],
    features: FeaturesMap, target: String, train: DataFrame, test: DataFrame) = {

    val modelStart = System.currentTimeMillis()

    // With a grid larger than one the step starts as hyperparameter search and is switched to
    // fitting once a predictor has been chosen.
    val (stages, extractModel, featuresInterpret) = listener.push(if (modelingParams.gridLength > 1) STEP_HYPERPARAMETER_SEARCHING else STEP_FITTING) {
      updatePreprocessingStep()

      // Categorical column names come from at most one StringCaster stage; with none the list is
      // empty.
      val cats = {
        val casters = pStages.filter(_.isInstanceOf[com.daltetra.dip.spark.ml.preprocessing.StringCaster])
        require(casters.size <= 1, "Found several stringcasters in preprocessing pipeline")
        casters.flatMap(_.asInstanceOf[com.daltetra.dip.spark.ml.preprocessing.StringCaster].prefixedNames).toIndexedSeq
      }

      val predictors = com.daltetra.dip.spark.ml.prediction.Predictors.getPredictors(coreParams, modelingParams, rppp, cats)
      logger.info(s"Preparing to train ${predictors.size} predictor(s)")

      // The preprocessing is fitted once here; its fitted stages are Transformers, so the later
      // pipeline fit only replays them.
      val fittedPreprocessing = new Pipeline().setStages(pStages.toArray).fit(train)

      val modelFolder = new File(modelFolderPath)
      // A single predictor is used directly; several are passed, with the preprocessed train
      // frame, to EstimatorSelector, which returns the one to use.
      val predictor = if (predictors.size == 1) {
        predictors.head
      } else {
        val prepped = fittedPreprocessing.transform(train)
        val selector = new EstimatorSelector(modelFolder, coreParams, modelingParams)
        selector.run(predictors, prepped)
      }

      // Pops the search step and pushes a fitting step directly onto the stack, so the remaining
      // work is reported as fitting.
      if (modelingParams.gridLength > 1){
        listener.pop()
        listener.stack.push(new ProgressStep(STEP_FITTING))
      }

      logger.info(s"Schema of input dataframe: ${train.schema}")

      // NONE adds no stage; LOCAL adds a local Checkpointer; RESILIENT sets the Spark checkpoint
      // directory when it is given and non-empty, otherwise it only warns, and in both cases it
      // adds a non-local Checkpointer.
      val checkpointer = checkpoint match {
        case SparkConstants.Checkpoint.NONE =>
          None
        case SparkConstants.Checkpoint.LOCAL =>
          val cp = new Checkpointer().setLocal(true)
          Some(cp)
          case SparkConstants.Checkpoint.RESILIENT =>
            checkpointDir match {
              case None =>
                logger.warn("Using checkpointing without checkpoint directory")
              case Some(d) =>
                if (!d.isEmpty) {
                  sparkContext.setCheckpointDir(d)
                } else {
                  logger.warn("Using checkpointing without checkpoint directory")
                }
            }
          val cp = new Checkpointer().setLocal(false)
          Some(cp)
      }

      // The order is fitted preprocessing, then the optional checkpointer, then the predictor
      // last; the code below takes the last stage as the model.
      val stages = fittedPreprocessing.stages.toList ++ checkpointer.toList ++ List(predictor.asInstanceOf[PipelineStage])
      logger.info("Pipeline: \n\t" + stages.mkString("\n\t| "))

      // Fitted on the raw train frame: the preprocessing transforms run again and only the
      // predictor is fitted.
      val extractModel = new Pipeline().setStages(stages.toArray).fit(train)

      val richInterpret = com.daltetra.dip.spark.ml.Interpretable.foldRich(features, extractModel)
      // Interpreted features are read under the "__dku_features" key, or an empty feature list if
      // that key is absent.
      val featuresInterpret = richInterpret.folded.getOrElse("__dku_features", new ListFeatures(List.empty)).asInstanceOf[Features]
      val featureNames = featuresInterpret.toArray

      val model = extractModel.stages.last.asInstanceOf[Model[_]]

      // Skipping these reports also avoids transforming the whole train frame a second time.
      if (!modelingParams.skipExpensiveReports) {
        ModelUIData.write(model, extractModel.transform(train), featureNames, extractModel.stages.toList, modelingParams, modelFolder)
      } else {
        logger.info("Skipping ModelUIData")
      }

      new PipelineResources(richInterpret).dump(modelFolder)

      // Class labels are ordered by their mapped value; for example yes→1 and no→0 give List(no,
      // yes). Regression has no classes.
      val classes = coreParams.prediction_type match {
        case PredictionType.REGRESSION =>
          None
        case _ =>
          val classes = rppp.target_remapping.asScala.view.map(l => (l.sourceValue, l.mappedValue)).sortBy(_._2).map(_._1).toList
          Some(classes)
      }
      ModelResources.dump(modelFolder, model, featureNames.toList, classes)

      // Releases the train frame persisted in prepare, after its last use in this block.
      train.unpersist()

      (stages, extractModel, featuresInterpret)
    }

    val model = extractModel.stages.last.asInstanceOf[Model[_]]

    listener.push(STEP_SAVING) {
      updatePreprocessingStep()
      val actualParams = new ActualModelParameters()
      actualParams.resolved = com.daltetra.dip.spark.ml.prediction.ParameterResolution.generateActualParams(model, coreParams, modelingParams)
      printToFile(new File(modelFolderPath + "/actual_params.json")) { writer =>
        writer.write(JSON.prettyNoNaN(actualParams))
      }
    }
    listener.push(STEP_SCORING) {
      updatePreprocessingStep()
      // The interpreted features are passed so that score can compute intrinsic perf for binary
      // classification and regression.
      score(extractModel, test, target, modelingParams, modelFolderPath, Some(featuresInterpret))
    }

    // Checkpointer stages are dropped from the returned model.
    val cleanExtractModel = org.apache.spark.ml.daltetra.createPipelineModel(extractModel.stages.filterNot(_.isInstanceOf[Checkpointer]))

    (cleanExtractModel, (System.currentTimeMillis() - modelStart))
  }

}

object MLLibPredictionJob {
  /**
   * Returns the name of the first feature whose role is TARGET, in the map's iteration order, and
   * throws if no feature has that role.
   */
  def getTarget(params: ResolvedPredictionPreprocessingParams) = {
    params.per_feature.asScala.find(fpp => fpp._2.role == FeaturePreprocessingParams.Role.TARGET).getOrElse(throw new IllegalArgumentException("No target"))._1
  }
}
