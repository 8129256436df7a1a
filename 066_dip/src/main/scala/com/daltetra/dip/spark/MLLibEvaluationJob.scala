/*
 * Evaluates a saved prediction model on a dataset inside a Spark job, doing all of its work in the
 * constructor as the vals initialize in order. It reads six arguments and loads model and recipe
 * parameters from JSON files in the model and output folders. It then applies the preparation
 * script, coerces features and scores with the deserialized model. For classification it also
 * splits probabilities, adds optional percentiles and conditional outputs, and maps predictions
 * back to class labels. The scored frame, extended with error columns, goes to the output dataset,
 * and one timestamped row of metrics goes to the metrics dataset, each only when that dataset is
 * given.
 */
package com.daltetra.dip.spark

import java.sql.Timestamp

import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationRecipePayloadParams
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState
import com.daltetra.dip.analysis.model.core.ModelUserMeta
import com.daltetra.dip.analysis.model.prediction._
import com.daltetra.dip.coremodel.ConditionalOutput
import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.shaker.model.SerializedShakerScript
import com.daltetra.dip.spark.ml._
import com.daltetra.dip.spark.ml.prediction._
import com.daltetra.dip.spark.ml.preprocessing.QuantileTransformer
import com.daltetra.dip.spark.ml.preprocessing.CoercionHandler
import com.daltetra.dip.spark.ml.preprocessing.ReverseRemapper
import com.daltetra.dip.spark.ml.preprocessing.VectorSplitter
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper
import com.daltetra.dip.utils._
import com.daltetra.dss.shadelib.org.joda.time.DateTime
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone
import org.apache.log4j.Logger
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.TimestampType
import scala.collection.JavaConverters._

/**
 * Because all work runs in the constructor body, field order matters: each val reads only those
 * declared above it, and df is reassigned step by step before unfiltered and the writes read it.
 */
class MLLibEvaluationJob(args: Array[String], executionStart: Long) extends MLLibPredictionJob with UsesFlowVariables {
  // Argument order is model folder, project key, input dataset, output dataset, metrics dataset,
  // output folder. An empty string for the output or metrics dataset turns that write off.
  require(args.length == 6, s"Expected 6 arguments (model folder, project key, input dataset, output dataset, metrics dataset, outputFolder), got ${args.length}")

  override def buildDkuSparkContext() = buildDkuSparkContextWithFlowSpec()

  /**
   * The argument may be a folder or a zip; the resulting absolute path prefixes every model JSON
   * read below.
   */
  val modelFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(0)).getAbsolutePath
  override val projectKey = args(1)
  val inputDs = prefix(args(2))
  /**
   * An empty argument gives None, which later skips the output write.
   */
  val outputDs = if (args(3).isEmpty()) None else Some(prefix(args(3)))
  val metricsDs = if (args(4).isEmpty()) None else Some(prefix(args(4)))
  val outFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(args(5)).getAbsolutePath
  override val resourceMapping = JSON.parseFile(outFolder + "/resource_mapping.json", classOf[java.util.Map[String, String]]).asScala.toMap

  override val coreParams = JSON.parseFile(modelFolder + "/core_params.json", classOf[ResolvedClassicalPredictionCoreParams])
  override val rppp = JSON.parseFile(modelFolder + "/rpreprocessing_params.json", classOf[ResolvedClassicalPredictionPreprocessingParams])
  override val splitDesc: Null = null
  override val script = JSON.parseFile(outFolder + "/script.json", classOf[SerializedShakerScript])
  val rpmp = JSON.parseFile(modelFolder + "/rmodeling_params.json", classOf[PreTrainPredictionModelingParams])
  val desc = JSON.parseFile(outFolder + "/desc.json", classOf[EvaluationRecipePayloadParams])
  val prepOutSchema = JSON.parseFile(outFolder + "/preparation_output_schema.json", classOf[Schema])

  /**
   * A missing or unreadable conditional outputs file yields an empty array, so no conditional
   * outputs are added.
   */
  val condOutputs = {
    try {
      JSON.parseFile(outFolder + "/conditional_outputs.json", classOf[Array[ConditionalOutput]])
    } catch {
      case e: Exception => Array[ConditionalOutput]()
    }
  }

  override def updatePreprocessingStep(modelId: String = null, state: ModelTrainState = null, preprocessingTime: Long = 0, trainingTime: Long = 0): Nothing = ???

  val extractModel = deserializeModel(modelFolder)

  val userMeta = JSON.parseFile(modelFolder + "/user_meta.json", classOf[ModelUserMeta])
  /**
   * Binary classification threshold, taken from the model, user meta and modeling params unless
   * the recipe overrides or forces one. It is used by the binary metrics.
   */
  val th = setThreshold(extractModel, userMeta, rpmp, desc.overrideModelSpecifiedThreshold, desc.forcedClassifierThreshold)

  val inputDf: DataFrame = {
    val loaded = dkuSparkContext.getDataFrame(sparkSession, inputDs)
    // A single-partition load is spread over repartitionNonHDFS partitions when that setting
    // exceeds 1, so scoring runs in parallel; otherwise the frame is used as loaded.
    if (repartitionNonHDFS > 1 && loaded.rdd.partitions.size == 1) loaded.repartition(repartitionNonHDFS) else loaded
  }

  val prepDf: DataFrame = {
    val dataset = shake(inputDf, Some(dkuSparkContext.getDataset(inputDs).getSchema()), script, resourceMapping, prepOutSchema, projectKey)
    // Keeps every shaken column and adds a copy of each preparation output column, cast to its
    // Spark type and named __dku_in_<name>; for example, age also appears as __dku_in_age. The
    // output write prefers these copies over same-named columns produced later.
    dataset.select(col("*") :: prepOutSchema.getColumns().asScala.map(c => col(c.getName()).cast(dkuToSpark(c).dataType).as(s"__dku_in_${c.getName}")).toList: _*)
  }

  /**
   * Declared as a var because the classification steps below replace it with extended frames.
   * Coercion treats the frame as regression only when the prediction type is REGRESSION.
   */
  var df: DataFrame = extractModel.transform(
    CoercionHandler.coerceAndRemap(prepDf, rppp.per_feature.asScala, None,
                                   coreParams.prediction_type == PredictionMLTask.PredictionType.REGRESSION,
                                   false))

  /**
   * Maps each integer class index back to its original label; entries (0 -> "no") and (1 -> "yes")
   * give Map(0 -> "no", 1 -> "yes"). A null or empty remapping gives None and skips all class
   * handling.
   */
  val unmap = if (rppp.target_remapping != null && !rppp.target_remapping.isEmpty())
    Some(rppp.target_remapping.asScala.map(e => e.mappedValue.toInt -> e.sourceValue).toMap)
  else None

  if (unmap.isDefined) {
    // Split proba column if needed
    if (rpmp.algorithm.meta.hasProbabilities(rpmp)) {
      // Splits the probability vector into one column per class, named proba_ plus the label, for
      // example proba_no and proba_yes.
      df = (new VectorSplitter("probability", unmap.get.mapValues("proba_" + _).toMap)).transform(df)

      val hasCondOutputs = condOutputs != null && !condOutputs.isEmpty

      // Add proba percentiles for first class
      if (desc.outputProbaPercentiles || hasCondOutputs && condOutputs.exists(_.name == "proba_percentile")) {
        try {
          val perf = JSON.parseFile(modelFolder + "/perf.json", classOf[BinaryClassificationModelPerf])
          if (perf.probaPercentiles != null && perf.probaPercentiles.nonEmpty) {
            // Percentiles are computed from the probability of the class with index 1, so with the
            // example mapping they come from proba_yes.
            df = (new QuantileTransformer).setInputCol("proba_" + unmap.get.apply(1)).setOutputCol("proba_percentile").setQuantiles(perf.probaPercentiles).transform(df)
          }
        } catch {
          // A failure to read perf.json or to transform is logged, and the job continues without
          // the percentile column.
          case e : Exception => {
            logger.error("Couldn't load proba percentiles", e)
          }
        }
      }

      // Additional output
      if (hasCondOutputs) {
        df = new ConditionalOutputTransformer().setOutputs(condOutputs).transform(df)
      }
    }

    // Unmap predictions
    df = (new ReverseRemapper("prediction", unmap.get)).transform(df)
  }

  val target = coreParams.target_variable

  // Unmap both true labels and predictions
  lazy val unmapped: DataFrame = {
    // Reverses the remapping to label -> index as a Double and applies it to both target and
    // prediction, so metrics compare numeric classes. The map(identity) call turns the mapValues
    // view into a strict map.
    val mapping = udf(unmap.get.map(_.swap).mapValues(_.toDouble).map(identity))
    df.select(df.columns.map(c => (if (target == c || c == "prediction") mapping(df(c)).as(c) else df(c))): _*)
  }

  /**
   * Called only when a metrics dataset is requested. The keys of the returned map are looked up by
   * the names in desc.metrics.
   */
  def getMetrics: Map[String, Double] = coreParams.prediction_type match {
    case PredictionMLTask.PredictionType.REGRESSION =>
      // Copying target to a local lets the RDD closure capture only the string.
      val ltarget = target
      val data = df.rdd.map(r => (r.getAs[Double]("prediction"), r.getAs[Double](ltarget)))
      val m = ModelScorer.regressionMetrics(data)
      Map("mse" -> m.mse, "mae"-> m.mae, "mape" -> m.mape, "rmse" -> m.rmse, "rmsle" -> m.rmsle, "r2" -> m.r2, "pearson" -> m.pearson, "evs" -> m.evs)

    case PredictionMLTask.PredictionType.BINARY_CLASSIFICATION =>
      // Compute some performance data
      val perf = if (desc.outputProbabilities) {
        val scoresAndLabel = unmapped.select("probability", target).rdd
        // The score is entry 1 of the vector, the probability of class index 1, paired with the
        // numeric true label. The threshold and lift point feed the fixed-threshold metrics.
        new BinaryClassificationFixedPerf(scoresAndLabel.map(r => (r.getAs[Vector](0).apply(1), r.getDouble(1))), th, rpmp.metrics.liftPoint)
      } else {
        val predLabel = unmapped.select("prediction", target).rdd
        // Without probabilities, the numeric prediction itself is passed as the score.
        new BinaryClassificationFixedPerf(predLabel.map(r => (r.getDouble(0), r.getDouble(1))))
      }
      Map("auc" -> perf.auc, "logLoss" -> perf.logLoss, "lift" -> perf.lift, "accuracy" -> perf.accuracy,
        "precision" -> perf.precision, "recall" -> perf.recall, "hammingLoss" -> perf.hammingLoss,
        "mcc" -> perf.mcc, "f1" -> perf.f1, "calibrationLoss" -> perf.calibrationLoss,
        "averagePrecision" -> perf.averagePrecision)

    case PredictionMLTask.PredictionType.MULTICLASS =>
      val metrics = if (desc.outputProbabilities) {
        val predLabel = unmapped.select("prediction", target, "probability").rdd.map{ r => (r.getDouble(0), r.getDouble(1), r.getAs[Vector](2).toArray) }
        ModelScorer.multiclassClassificationPerf(predLabel, targetRemapping, 42).metrics
      } else {
        // Tuples here are (label, prediction), the reverse of the column order and of the
        // probability branch.
        val predLabel = unmapped.select("prediction", target).rdd.map{r => (r.getDouble(1), r.getDouble(0))}
        ModelScorer.multiclassClassificationPerfNP(predLabel, targetRemapping, 42).metrics
      }
      val m = metrics
      Map("mrocAUC" -> m.mrocAUC, "precision" -> m.precision, "recall" -> m.recall, "f1" -> m.f1,
        "accuracy" -> m.accuracy, "logLoss" -> m.logLoss, "hammingLoss" -> m.hammingLoss,
        "mcalibrationLoss" -> m.mcalibrationLoss, "averagePrecision" -> m.averagePrecision)

    case _ =>
      throw new IllegalArgumentException("Unsupported prediction type: " + coreParams.prediction_type)
  }

  // Scored rows with error columns appended
  val unfiltered: DataFrame = {
    val errorColumns = coreParams.prediction_type match {
      case PredictionMLTask.PredictionType.REGRESSION =>
        val target_ = target
        val errorRdd = df.rdd.map(row => row.getAs[Double]("prediction") - row.getAs[Double](target_))
        // Digests with compression 100 approximate the distributions of signed and absolute errors
        // over all rows. A row's decile is the CDF of its own error times 10, truncated: a CDF of
        // 0.37 gives decile 3, and the largest error can reach 10.
        val errorDigest = TDigest(errorRdd, 100)
        val absErrorDigest = TDigest(errorRdd.map(x => math.abs(x)), 100)
        val errorDecile = udf { (pred: Double, tar: Double) => (errorDigest.cdf(pred - tar) * 10).toInt }
        val absErrorDecile = udf { (pred: Double, tar: Double) => (absErrorDigest.cdf(math.abs(pred - tar)) * 10).toInt }
        List(
          df("prediction").minus(df(target)).as("error"),
          df("prediction").minus(df(target)).divide(df(target)).as("relative_error"),
          errorDecile(df("prediction"), df(target)).as("error_decile"),
          absErrorDecile(df("prediction"), df(target)).as("abs_error_decile")
        )
      case _ =>
        // For classification, the only added column is true where prediction equals the target.
        List(df("prediction").equalTo(df(target)).as("prediction_correct"))
    }
    // Keeps all scored columns in their order and appends the error columns after them.
    df.select(df.columns.map(df.apply) ++ errorColumns: _*)
  }

  logger.info(s"Write modes : ${datasetWriteModes}")

  if (outputDs.isDefined) {
    val outputDs_ = dkuSparkContext.getDataset(outputDs.get)
    val outputDf = unfiltered.select(
      outputDs_.getSchema().columns.asScala.map(_.getName()).map {
        // Prepared columns come from their __dku_in_ copy and the rest from the scored
        // frame. An output schema column found in neither raises a MatchError.
        case f if unfiltered.columns.contains(s"__dku_in_$f") => unfiltered(s"__dku_in_$f").as(f)
        case f if unfiltered.columns.contains(f) => unfiltered(f)
      }.toSeq: _*
    )
    logger.info("Output schema:\n\t" + outputDf.schema.map(f => s"${f.name}: ${f.dataType}").mkString("\n\t"))
    dkuSparkContext.save(outputDs.get, outputDf)
  } else {
    logger.info("Skipping output dataset")
  }

  if (metricsDs.isDefined) {
    val metrics = getMetrics
    val ut: Long = System.currentTimeMillis()
    // The current time passes through a Joda DateTime in the default zone, keeps the same
    // milliseconds, and becomes the date column.
    val time = new Timestamp(new DateTime(ut, DateTimeZone.getDefault()).toDateTime().getMillis())
    // Values follow the order of desc.metrics; a name that getMetrics does not produce gives null
    // in its Double column.
    val metricList = desc.metrics.asScala.map(m => metrics.getOrElse(m, null))
    // Builds a single row holding the timestamp and then each requested metric. Its schema is date
    // plus one DoubleType field per metric name.
    val metricsDf = sparkSession.createDataFrame(
      sparkContext.parallelize(Seq(Row(time +: metricList: _*))),
      StructType(StructField("date", TimestampType) +: desc.metrics.asScala.map(m => StructField(m, DoubleType)).toArray)
    )
    dkuSparkContext.save(metricsDs.get, metricsDf)
  } else {
    logger.info("Skipping metrics dataset")
  }

}

/**
 * Constructing the instance runs the whole evaluation, and cleanup delegates to that instance.
 */
object MLLibEvaluationJob extends SparkSuicidalApp {
  protected val logger = Logger.getLogger("dku.spark.mllib")

  val instance = new MLLibEvaluationJob(args, executionStart)
  override def cleanup() = instance.cleanup()
}
