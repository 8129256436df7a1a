/*
 * Scores a dataset with a saved Spark ML model, with all the work done in the job's constructor
 * body, so the order of the vals is the order of execution. It loads parameters, the script and
 * the schemas from JSON in the model and output folders, then deserializes the model and applies
 * any threshold override. It prepares the input with the script, keeps copies of the prepared
 * columns, coerces the data and runs the model pipeline. For classifiers it splits the
 * probabilities, may add percentile and conditional outputs, and maps predictions back to the
 * original labels. Finally it keeps only the output dataset's columns and saves them.
 */
package com.daltetra.dip.spark

import java.io.File

import com.daltetra.dip.analysis.ml.prediction.flow.TabularPredictionScoringRecipePayloadParams
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState
import com.daltetra.dip.analysis.model.prediction._
import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.spark.ml.ConditionalOutputTransformer
import com.daltetra.dip.spark.ml.preprocessing.{CoercionHandler, ReverseRemapper, VectorSplitter}
import com.daltetra.dip.utils.JSON
import org.apache.spark.sql.functions
import collection.JavaConverters._

/**
 * Spark job that scores a dataset given a model.
 *  Expected params are:
 *  <ul>
 *   <li>the folder containing the model</li>
 *   <li>the project key</li>
 *   <li>the input dataset</li>
 *   <li>the output dataset</li>
 *   <li>the output folder</li>
 *  </ul>
 */
class MLLibPredictionScoringJob(args: Array[String], executionStart: Long) extends MLLibPredictionJob with UsesFlowVariables {

  // Fewer than five arguments throws IllegalArgumentException before anything is read; arguments
  // past the fifth are ignored.
  require(args.size >= 5, s"Expected 5 arguments (model folder, project key, input dataset, output dataset, tmpdir), got only ${args.size}")
  val modelFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(0)).getAbsolutePath
  override val projectKey = args(1)
  val inputDs = prefix(args(2))
  val outputDs = prefix(args(3))
  val outFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(4)).getAbsolutePath
  /**
   * The mapping is read from the output folder, not the model folder, and is turned into an
   * immutable Scala map for the preparation step.
   */
  override val resourceMapping = JSON.parseFile(outFolder + "/resource_mapping.json", classOf[java.util.Map[String, String]]).asScala.toMap

  logger.info("Out folder: " + new File(outFolder).getAbsolutePath)
  logger.info("Model folder: " + new File(modelFolder).getAbsolutePath)
  logger.info("Input dataset: " + inputDs)
  logger.info("Output dataset: " + outputDs)

  override val coreParams = JSON.parseFile(modelFolder + "/core_params.json", classOf[ResolvedClassicalPredictionCoreParams])
  override val rppp = JSON.parseFile(modelFolder + "/rpreprocessing_params.json", classOf[ResolvedClassicalPredictionPreprocessingParams])

  // useless here, to load the model, etc.
  override val splitDesc = null
  // Prints each file name in the output folder to stdout, which helps when one of the JSON files
  // below fails to load.
  new File(outFolder).listFiles().foreach { f => 
    println("found file : " + f.getName)
  }
  
  
  override val script = JSON.parseFile(outFolder + "/script.json", classOf[SerializedShakerScript])
  val rpmp = JSON.parseFile(modelFolder+"/rmodeling_params.json", classOf[PreTrainPredictionModelingParams])

  val desc: TabularPredictionScoringRecipePayloadParams = JSON.parseFile(outFolder + "/desc.json", classOf[TabularPredictionScoringRecipePayloadParams])
  val prepOutSchema: Schema = JSON.parseFile(outFolder + "/preparation_output_schema.json", classOf[Schema])
  /**
   * These outputs are optional: any exception while reading them gives an empty array, so
   * hasCondOutputs is later false.
   */
  val condOutputs = try {
    JSON.parseFile(outFolder + "/conditional_outputs.json", classOf[Array[com.daltetra.dip.coremodel.ConditionalOutput]])
  } catch {
    case _: Exception => Array[com.daltetra.dip.coremodel.ConditionalOutput]()
  }
  

  val userMeta = JSON.parseFile(s"$modelFolder/user_meta.json", classOf[com.daltetra.dip.analysis.model.core.ModelUserMeta])

  override def updatePreprocessingStep(modelId:String = null, state: ModelTrainState= null, preprocessingTime: Long= 0, trainingTime: Long=0) = ???

  /**
   * The threshold override on the following statement is applied to this model, so it must be
   * built first.
   */
  val extractModel = postProcessed(deserializeModel(modelFolder), userMeta)

  /** *****************************
    * Overriding threshold if asked to
    */
  setThreshold(extractModel, userMeta, rpmp, desc.overrideModelSpecifiedThreshold, desc.forcedClassifierThreshold)

  val inputDf = {
    val rawDf = dkuSparkContext.getDataFrame(sparkSession, inputDs)
    // Repartitioning happens only when the setting is above 1 and the raw frame has exactly one
    // partition: a value of 4 turns 1 partition into 4, while a frame with 3 partitions is left as
    // it is.
    if (repartitionNonHDFS > 1 && rawDf.rdd.partitions.size == 1) {
      rawDf.repartition(repartitionNonHDFS)
    } else {
      rawDf
    }
  }

  val prepDf = {
    val shaken = shake(inputDf, Some(dkuSparkContext.getDataset(inputDs).getSchema()), script, resourceMapping, prepOutSchema, projectKey)

    // Keeps every column and adds a copy of each prepared-schema column, cast to its Spark type
    // and named "__dku_in_" plus its name; for example, "age" gains "__dku_in_age". The final
    // select reads these copies.
    shaken.select((functions.col("*") :: prepOutSchema.getColumns().asScala.toList.map { c => functions.col(c.getName).cast(dkuToSpark(c).dataType).as("__dku_in_" + c.getName)}): _*)
  }

  val outputDs_ = dkuSparkContext.getDataset(outputDs)

  logger.info("Pipeline: \n\t" + extractModel.stages.mkString("\n\t| "))

  /**
   * This is a var because the classifier post-processing below replaces it step by step; the
   * coercion is told whether the task is a regression.
   */
  var df = {
    extractModel.transform(CoercionHandler.coerceAndRemap(prepDf, rppp.per_feature.asScala, None,
      coreParams.prediction_type == PredictionMLTask.PredictionType.REGRESSION, withAll = false))
  }

  /**
   * Maps each integer class index back to its source label: entries with mapped values "0"→"no"
   * and "1"→"yes" give Map(0 -> "no", 1 -> "yes"). Only a non-empty mapping enables the classifier
   * steps.
   */
  val unmap = {
    if (rppp.target_remapping != null && !rppp.target_remapping.isEmpty) {
      // remap only if there is a mapping...
       Some(rppp.target_remapping.asScala.map { e =>
        (e.mappedValue.toInt, e.sourceValue)
      }.toMap)
    } else {
      // ... otherwise keep as is
      None
    }
  }

  // If we're predicting with a classifier, there's some post-processing to be done
  if (unmap.isDefined) {
    // 1. split vector into multiple columns for predict_proba, if we want the probas too
    if (rpmp.algorithm.meta.hasProbabilities(rpmp)) {
      // Splits the "probability" vector into one column per class, such as proba_no and proba_yes
      // in the example above.
      df = new VectorSplitter("probability", unmap.get.mapValues { v => "proba_" + v }.toMap).transform(df)
      val hasCondOutputs = !(condOutputs == null || condOutputs.isEmpty)
      // Here && binds tighter than ||, so percentiles are computed when the description asks for
      // them or when a conditional output named "proba_percentile" exists.
      if (desc.outputProbaPercentiles || hasCondOutputs && condOutputs.exists(_.name == "proba_percentile")) {
        try {
          val perf = JSON.parseFile(s"$modelFolder/perf.json", classOf[BinaryClassificationModelPerf])
          if (perf.probaPercentiles != null && !perf.probaPercentiles.isEmpty) {
            // Reads the probability column of class index 1; if index 1 is absent or perf.json
            // can't be read, the exception is logged below and df stays unchanged.
            df = new com.daltetra.dip.spark.ml.preprocessing.QuantileTransformer()
              .setInputCol("proba_" + unmap.get(1))
              .setOutputCol("proba_percentile")
              .setQuantiles(perf.probaPercentiles)
              .transform(df)
          }
        } catch {
          case e: Exception => logger.error("Couldn't load proba percentiles", e)
        }
      }
      if (hasCondOutputs) {
        df = new ConditionalOutputTransformer().setOutputs(condOutputs).transform(df)
      }
    }

    // 2. remap target back to the original values
    df = new ReverseRemapper("prediction", unmap.get).transform(df)
  }

  /**
   * The output dataset's schema decides which columns are written and in what order.
   */
  val columns = outputDs_.getSchema().getColumns.asScala.map {_.getName }
  // Prepared columns are taken from their preserved copy, other columns come from the scored data
  val outputDf = df.select(columns.collect {
    // Output columns that have a "__dku_in_" copy come from that copy, so the output holds
    // the prepared values rather than any column the model rewrote.
    case col if df.columns.contains("__dku_in_" + col) => df("__dku_in_" + col).as(col)
    // An output column found neither as a "__dku_in_" copy nor in df is dropped silently by
    // collect.
    case col if df.columns.contains(col) => df(col)
  }.toSeq: _*)

  logger.info("Output schema:\n\t" + outputDf.schema.map(f => f.name + ": " + f.dataType).mkString("\n\t"))

  dkuSparkContext.save(outputDs, outputDf)

  override def buildDkuSparkContext() = buildDkuSparkContextWithFlowSpec()
}

object MLLibPredictionScoringJob extends SparkSuicidalApp {
  override val logger = org.apache.log4j.Logger.getLogger("dku.spark.mllib")
  /**
   * Building the instance runs the whole scoring job, because all of its steps are in the
   * constructor.
   */
  val instance = new MLLibPredictionScoringJob(args, executionStart)
  override def cleanup() = instance.cleanup()
}
