/*
 * Mixin for Spark ML jobs that sets up the whole runtime while the trait body initialises, in the
 * order the statements appear. It forces model classes to load, fills a SparkConf with H2O
 * settings, then builds the Spark context and session against either a global or a local
 * metastore, and then starts H2O on that context. Tuning values are read lazily from the running
 * context's configuration. The job then loads datasets as DataFrames, runs preparation scripts
 * over them through the shaker compiler, and calls cleanup at the end to stop H2O.
 */
package com.daltetra.dip.spark

import java.io.File

import com.daltetra.dip.analysis.ml.SparkConstants
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams
import com.daltetra.dip.datasets.DatasetSelection
import com.daltetra.dip.dataflow.exec.filter.FilterDesc
import com.daltetra.dip.spark.compat.{H2OSupportHooks, MLLibSupportHooks}
import com.daltetra.dip.shaker.model._
import com.daltetra.dip.utils.DKUtils
import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.shaker
import org.apache.log4j.Logger
import org.apache.spark.SparkConf
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.storage.StorageLevel
import scala.collection.JavaConverters._

trait MLLibLikeJob extends MLLibSupportHooks with H2OSupportHooks {

  protected val logger = Logger.getLogger("dku.spark.mllib")

  // Force early initialization of the model parameter classes
  DKUtils.forceInit(classOf[com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams])
  DKUtils.forceInit(classOf[PreTrainModelingParams])
  DKUtils.forceInit(classOf[FeaturePreprocessingParams])

  com.daltetra.dip.utils.initializeApplication()
  ScriptStep.loadClass()

  val sparkConf = new SparkConf()

  // H2O settings are written into sparkConf before the session is created below, so they are
  // present when it starts.
  fillSparkConfWithH2O(sparkConf)

  logger.info("Creating Spark context")

  /**
   * This is lazy, so it is computed on first access, which happens during initialisation when the
   * local metastore is chosen.
   */
  lazy protected val runDir = new File(".").getAbsoluteFile

  /**
   * The default is false; a value other than "true" or "false" (case-insensitive) makes toBoolean
   * throw, which aborts construction.
   */
  lazy val useGlobalMetastore = sparkConf.get("spark.dku.ml.useGlobalMetastore", "false").toBoolean

  lazy val hiveDb = sparkConf.get("spark.dku.ml.hiveDb", "")

  /**
   * The global metastore is also given the Hive database name, while the local one gets a Derby
   * store under runDir; the third element of the returned tuple is discarded.
   */
  val (sparkContext, sparkSession, _) = if (useGlobalMetastore) {
    setupSparkSession(GlobalMetastoreHiveConfig("MLLibJob"), Some(hiveDb))
  } else {
    setupSparkSession(LocalMetastoreHiveConfig(runDir, "MLLibJob"), None)
  }

  // This must follow session creation, because H2O attaches to the existing sparkContext.
  startH2OContext(sparkContext)

  def buildDkuSparkContext() = DaltetraSparkContextBuilder.build()

  /**
   * The builder runs only on first use, not while the trait initialises.
   */
  lazy val dkuSparkContext = buildDkuSparkContext

  /**
   * This is read from the running context's configuration; an unknown level name makes
   * StorageLevel.fromString throw on first access.
   */
  lazy val storageLevel = StorageLevel.fromString(sparkContext.getConf.get("spark.dku.ml.preparedDF.storageLevel", "MEMORY_AND_DISK"))
  lazy val repartitionNonHDFS = sparkContext.getConf.get("spark.dku.ml.repartitionNonHDFS", "1").toInt
  lazy val checkpoint = SparkConstants.Checkpoint.valueOf(sparkContext.getConf.get("spark.dku.ml.fittedDF.checkpoint", SparkConstants.DEFAULT_CHECKPOINT))
  lazy val checkpointDir = sparkContext.getConf.getOption("spark.dku.checkpointDir")

  /**
   * The frame is split only when more than one partition is asked for and the source arrived as a
   * single one; for example, repartition 4 on 1 partition gives 4, and on 3 partitions the frame
   * is left unchanged.
   */
  def dataframeFrom(datasetSmartName: String, selection: DatasetSelection, filter: FilterDesc, repartition: Int): DataFrame = {
    val df = dkuSparkContext.getAsDataFrame(sparkSession, datasetSmartName, selection, filter, null)
    if (repartition > 1 && df.rdd.partitions.length == 1) {
      df.repartition(repartition)
    } else {
      df
    }
  }

  /**
   * Script steps are flattened into one processor list and compiled over df with this job's
   * context, session and runDir.
   */
  def shake(df: DataFrame, inSchema: Option[Schema], script: SerializedShakerScript, resources: Map[String, String], outSchema: Schema, projectKey: String) = {
    val flatProcessorsList = ScriptUtils.getProcessorsFromSteps(script.steps).asScala.toList
    new shaker.sparkimpl.FullCompiler() (sparkContext, sparkSession, df, inSchema, flatProcessorsList, resources, outSchema, false, runDir, projectKey)
  }

  private def getTarget(features: collection.Map[String, FeaturePreprocessingParams]): String = {
    // Returns the name of the first feature whose role is TARGET, and throws
    // IllegalArgumentException("No target") if none has it.
    features.find(_._2.role == FeaturePreprocessingParams.Role.TARGET).getOrElse(throw new IllegalArgumentException("No target"))._1
  }

  /**
   * Only H2O is stopped; the Spark context is left running.
   */
  def cleanup() = {
    stopH2OContext()
  }
}
