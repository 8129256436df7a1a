/*
 * Runs batch scoring of a trained prediction model over a dataset with Spark. The job class does
 * all its work in its constructor, in field order. It reads the job definition named by the first
 * argument, opens the input dataset and runs the preparation script. It adds copies of the
 * prepared columns under a "__dku_in_" prefix, hands the result to ScoringUtils.scoreDataFrame and
 * saves the scored frame to the output dataset. ScoringUtils reads the model's JSON parameter
 * files, normalizes and coerces the features, and picks a scoring pipeline by prediction type. It
 * then scores each Spark partition row by row, building each output row from backed-up input
 * values followed by the pipeline's computed columns.
 */
package com.daltetra.dip.spark

import java.net.URL

import scala.collection.JavaConverters._

import org.apache.log4j.Logger
import org.apache.spark.sql._
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types._
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer.ModelPartitionMode
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionScoringJobDef
import com.daltetra.dip.analysis.model.MLTask.BackendType
import com.daltetra.dip.analysis.model.core.{ResolvedCoreParams, ResolvedPreprocessingParams}
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType
import com.daltetra.dip.analysis.model.prediction.{PreTrainPredictionModelingParams, ResolvedClassicalPredictionCoreParams, ResolvedPredictionCoreParams}
import com.daltetra.dip.coremodel.{Schema, SchemaColumn}
import com.daltetra.dip.remoterun.{RemoteRunEnvHelper, RemoteRunLocalFilesHelper, getFromResourceOrFile}
import com.daltetra.dip.utils.JSON
import com.daltetra.dss.shadelib.org.apache.commons.lang3.tuple.Pair
import com.daltetra.scoring.pipelines.{Pipeline, Result}
import com.daltetra.scoring.util.RawObservation
import com.daltetra.scoring._
import com.daltetra.scoring.Observation
import com.daltetra.scoring.builders.Build
import com.daltetra.dip.spark.ml.preprocessing.{CoercionHandler, DateNormalizationHandler}

/**
 * Entry point: building the instance here runs the whole job, because the class constructor does
 * the scoring, and cleanup is passed on to that instance.
 */
object JavaBasedScoringJob extends SparkSuicidalApp {
  override protected val logger = Logger.getLogger("dku.spark.mllib")

  val instance = new JavaBasedScoringJob(this.args);

  override def cleanup(): Unit = {
    instance.cleanup()
  }
}

/**
 * Each val below reads earlier ones, so their order is the job's order of steps and must not be
 * shuffled.
 */
class JavaBasedScoringJob(args: Array[String]) extends MLLibLikeJob with UsesFlowVariables {

  override def buildDkuSparkContext() = buildDkuSparkContextWithFlowSpec()

  // Only args(0), the job definition path, is used; extra arguments are ignored.
  require(args.length >= 1, s"Expected 1 argument (jobDef file), got ${args.length}")

  RemoteRunEnvHelper.getEnvDef()
  val jobDef = getFromResourceOrFile[PredictionScoringJobDef](args(0))

  val projectKey = jobDef.projectKey

  val inputDsRef = jobDef.input
  val outputDsRef = jobDef.output
  val prepOutSchema = jobDef.prepOutSchema
  val script = jobDef.script
  val resourceMapping = jobDef.resourceMapping.asScala.toMap

  /**
   * The active model folder may arrive zipped; its absolute path is the base for the JSON
   * parameter files read in scoreDataFrame.
   */
  val modelFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(jobDef.activeModelFolder).getAbsolutePath()

  val outputDs_ = dkuSparkContext.getDataset(outputDsRef.fullName)

  val inputDf = {
    // A null partition list is passed when the input reference names no partitions.
    val (df, mode) = dkuSparkContext.getAsSampledDataFrame(sparkSession, inputDsRef.ref, null,
      if (inputDsRef.partitions == null) null else inputDsRef.partitions.asScala.toList, null, null)
    logger.info(s"Input dataset: ${inputDsRef.fullName} opened with mode $mode and ${df.rdd.partitions.length} Spark partitions")

    // Repartition the input only where its read mode requires it
    RepartitioningHelper.repartitionIfNeeded(df, mode, jobDef.readParams, inputDsRef)
  }

  val shaken = {
    val shaker = shake(inputDf, Some(dkuSparkContext.getDataset(inputDsRef.fullName).getSchema()), script, resourceMapping, prepOutSchema, projectKey)

    // Keeps every prepared column and appends a copy of each prepOutSchema column, cast to its
    // Spark type, e.g. "age" is also kept as "__dku_in_age". These copies keep the prepared values
    // after later coercion rewrites the feature columns, and they feed the output and the
    // partition dimensions.
    shaker.select(col("*") :: prepOutSchema.getColumns.asScala.map(c => col(c.getName).cast(dkuToSpark(c).dataType).as("__dku_in_" + c.getName)).toList: _*)
  }

  /**
   * Stays null unless the model dispatches per partition; the value is passed unchanged to the
   * pipeline builders.
   */
  val partitionedUrls: java.util.Map[String, URL] = jobDef.modelPartitionMode match {
    case ModelPartitionMode.PARTITIONED_DISPATCH => jobDef.fmi.getPartitionModelUrls
    case _ => null
  }

  val scored = ScoringUtils.scoreDataFrame(shaken, modelFolder, outputDs_.getSchema(), partitionedUrls, jobDef)
  // When output partitions are given, only the first one is written.
  if (outputDsRef.partitions != null && !outputDsRef.partitions.isEmpty) {
    dkuSparkContext.internalSave(outputDsRef.fullName, scored, outputDsRef.partitions.get(0))
  } else {
    dkuSparkContext.internalSave(outputDsRef.fullName, scored)
  }
}

object ScoringUtils {

  /**
   * String and Double cell values are added under their column name; a null cell adds nothing, so
   * that feature is absent from the observation.
   */
  def createObservation(row: Row, columns: Seq[String]): RawObservation = {
    val builder = Observation.Utils.rawBuilder
    columns.foreach { colName => {
      row.getAs[Any](colName) match {
        case s: String => builder.`with`(colName, s)
        case d: Double => builder.`with`(colName, d)
        case null => // Do nothing
      }
    }}
    builder.build
  }

  /**
   * For each output name, the "__dku_in_" copy is preferred and renamed to the plain name, else
   * the plain field is used, else the name is dropped. Example: outputs ["age","prediction"] with
   * only "__dku_in_age" present give one field "age".
   */
  def scoredSchema(schemaIn: StructType, columnsOut: Seq[String]): StructType = {
    val inCols = schemaIn.fieldNames.toSet
    StructType(
      columnsOut.collect { case x if inCols.contains("__dku_in_" + x) => schemaIn("__dku_in_" + x).copy(name = x) case x if inCols.contains(x) => schemaIn(x) }
    )
  }

  /**
   * Returns the source field names chosen by the same rules and in the same order as scoredSchema,
   * so values fetched by these names line up with its fields.
   */
  def backedUpSchema(schemaIn: StructType, columnsOut: Seq[String]): Seq[String] = {
    val inCols = schemaIn.fieldNames.toSet
    columnsOut.collect { case x if inCols.contains("__dku_in_" + x) => "__dku_in_" + x case x if inCols.contains(x) => x }
  }

  def doScoreDataFrame[RT, R <: Result[RT]](data: DataFrame, pipeline: Pipeline[RT, R], columnsIn: Seq[String], columnsOut: Seq[SchemaColumn]): DataFrame = {
    val columnsOutNames = columnsOut.map(_.getName)
    val backedUpColumns = backedUpSchema(data.schema, columnsOutNames)
    // Scoring runs on the executors, partition by partition; flatMap over scoreRow's Option drops
    // rows whose prediction failed.
    val scored = data.rdd.mapPartitions { partitionRowsIterator =>
      // The pipeline is initialised once per partition, before any of its rows is scored.
      pipeline.init()

      partitionRowsIterator.flatMap { row =>
        scoreRow(row, pipeline, columnsIn, backedUpColumns, columnsOutNames)
      }
    }

    data.sparkSession.createDataFrame(scored,
      outputSchema(data.schema, columnsOut, pipeline.getComputedColumnsTypes(columnsOutNames.asJava).asScala.toSeq))
  }

  /**
   * Float maps to DoubleType, which is why scoreRow widens Float values to Double.
   */
  def toSparkType(javaClass: Class[_], columnName: String): DataType = javaClass match {
    case x if x == classOf[String]                                            => StringType
    case x if x == classOf[java.lang.Short]                                   => ShortType
    case x if x == classOf[java.lang.Double] || x == classOf[java.lang.Float] => DoubleType
    case _ => throw new UnsupportedOperationException("Unsupported class '" + javaClass + "' used for computed column '" + columnName + "'")
  }

  def outputSchema(schemaIn: StructType, columnsOut: Seq[SchemaColumn], computedColumnTypes: Seq[Pair[String, Class[Object]]]): StructType = {
    val computedOutputsFields = computedColumnTypes.map { computedOutputType =>
      StructField(computedOutputType.getKey, toSparkType(computedOutputType.getValue, computedOutputType.getKey))
    }
    // Computed fields come after the backed-up fields, the same order in which scoreRow emits
    // values.
    StructType(scoredSchema(schemaIn, columnsOut.map(_.getName)) ++ computedOutputsFields)
  }

  def scoreRow[RT, R <: Result[RT]](row: Row, pipeline: Pipeline[RT, R], columnsIn: Seq[String], backedUpColumns: Seq[String], columnsOut: Seq[String]): Option[Row] = {
    val obs = createObservation(row, columnsIn)
    val predResults = pipeline.getPredictionResults(obs)
    if (predResults.isSuccess) {
      // An empty computed value becomes a SQL null.
      // Float values are widened to Double to match the DoubleType declared by toSparkType.
      val computedOutputsValues = pipeline.getComputedColumnsValues(obs, predResults.get(), columnsOut.asJava).asScala.map { v =>
        (v.getValue.orElse(null): Any) match {
          case f: java.lang.Float => f.doubleValue()
          case other => other
        }
      }
      // Values follow backedUpColumns order, then the computed values, matching outputSchema field
      // by field.
      Some(Row((backedUpColumns.map(fieldName => row.getAs[Any](fieldName)) ++ computedOutputsValues): _*))
    } else {
      None
    }
  }

  def scoreDataFrame(shaken: DataFrame, modelFolder: String, outputDsSchema: Schema, partitionUrls: java.util.Map[String, URL], scoringDef: PredictionScoringJobDef): DataFrame = {

    // The core parameters are cast to the prediction variant; the three files must exist in the
    // model folder.
    val coreParams = JSON.parseFile(modelFolder + "/core_params.json", classOf[ResolvedCoreParams]).asInstanceOf[ResolvedPredictionCoreParams]
    val rppp = JSON.parseFile(modelFolder + "/rpreprocessing_params.json", classOf[ResolvedPreprocessingParams])
    val rpmp = JSON.parseFile(modelFolder + "/rmodeling_params.json", classOf[PreTrainPredictionModelingParams])

    val normalized = rpmp.algorithm.backendType match {
      case BackendType.MLLIB =>
        // In the MLLib scoring pipeline, it is expected that we handle raw date types. We shouldn't do any normalization.
        shaken
      case _ =>
        // Other pipelines expect only numerical data types.
        DateNormalizationHandler.normalizeDates(shaken, rppp.per_feature.asScala)
    }

    // A var, because partition dispatch adds dimension columns below; the target is coerced to
    // double only for regression.
    var data = CoercionHandler.coerceAndRemap(normalized, rppp.per_feature.asScala, None,
      doubleTarget = coreParams.prediction_type == PredictionType.REGRESSION, withAll = false)

    val partCols = scoringDef.modelPartitionMode match {
      case ModelPartitionMode.PARTITIONED_DISPATCH =>
        // Dispatch needs single-target core params with partitioning enabled; otherwise an
        // exception stops the job.
        val singleTargetCoreParams = coreParams match {
          case x: ResolvedClassicalPredictionCoreParams => x
          case _ => throw new IllegalArgumentException("Partition dispatch scoring is only supported for single target prediction models")
        }
        require(singleTargetCoreParams.partitionedModel.isEnabled, "Partition dispatch scoring needs partitioned model")
        singleTargetCoreParams.partitionedModel.dimensionNames.asScala.foreach { dimension =>
          // Restores each dimension from its backed-up prepared value, since coercion may have
          // dropped or changed that column.
          data = data.withColumn(dimension, shaken("__dku_in_" + dimension))
        }
        collectionAsScalaIterable(singleTargetCoreParams.partitionedModel.dimensionNames).toSeq
      case _ =>
        Seq()
    }

    // Features are the INPUT-role columns from the preprocessing parameters, followed by any
    // partition dimensions.
    val featureCols : Seq[String] = rppp.per_feature.asScala.collect { case (name, params) if params.role == Role.INPUT => name }.toSeq ++ partCols

    val resources = new java.io.File(modelFolder)
    val columnsOut = outputDsSchema.getColumns.asScala.toSeq
    // The forced threshold is passed only when the job overrides the model's threshold; otherwise
    // null is passed.
    val threshold: java.lang.Double = if (scoringDef.desc.overrideModelSpecifiedThreshold) {
      scoringDef.desc.forcedClassifierThreshold
    } else {
      null.asInstanceOf[java.lang.Double]
    }

    val resourcesURL = resources.toURI().toURL()
    // Classification models whose algorithm reports probabilities get probabilistic pipelines, and
    // other binary or multiclass models fall to the non-probabilistic one. Multi-target regression
    // is built from pipeline metadata without partition URLs, and any other prediction type is
    // rejected.
    coreParams.prediction_type match {
      case PredictionType.REGRESSION =>
        doScoreDataFrame(data, Build.regressionPipeline(resourcesURL, partitionUrls, false), featureCols, columnsOut)
      case PredictionType.MULTI_TARGET_REGRESSION =>
        doScoreDataFrame(data, Build.multiTargetRegressionPipeline(resourcesURL, Build.pipelineMeta(resourcesURL), false), featureCols, columnsOut)
      case PredictionType.BINARY_CLASSIFICATION if rpmp.algorithm.meta.hasProbabilities(rpmp) =>
        doScoreDataFrame(data, Build.binaryProbabilisticPipeline(resourcesURL, threshold, partitionUrls, false), featureCols, columnsOut)
      case PredictionType.MULTICLASS if rpmp.algorithm.meta.hasProbabilities(rpmp) =>
        doScoreDataFrame(data, Build.multiclassProbabilisticPipeline(resourcesURL, partitionUrls, false), featureCols, columnsOut)
      case PredictionType.BINARY_CLASSIFICATION | PredictionType.MULTICLASS =>
        doScoreDataFrame(data, Build.nonProbabilisticClassificationPipeline(resourcesURL, partitionUrls, false), featureCols, columnsOut)
      case _ =>
        throw new IllegalArgumentException("Unsupported prediction type: " + coreParams.prediction_type)
    }
  }
}
