/*
 * Rewrites a DataFrame with an ordered list of data-preparation steps and returns the transformed
 * DataFrame. Apply first injects a variables context into each enabled step and loads the
 * meanings. A first pass over the steps' capabilities decides whether the native steps can run as
 * Spark DataFrame operations before one trailing run of non-native steps, or whether every step
 * must go through the non-native path. The non-native path either runs the whole step list in a
 * row-producing UDF or converts rows to semi-known rows, runs them through a pipeline RDD and
 * converts them back, as chosen by a Spark config flag. A JSON report of the native choices can be
 * written to a given directory.
 */
package com.daltetra.dip.shaker.sparkimpl

import java.io.File
import java.util

import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.datalayer.semiimpl.{SemiKnownColumnFactory, SemiKnownRow, SemiKnownRowFactory}
import com.daltetra.dip.datasets.Type
import com.daltetra.dip.meanings.MeaningsDAO.MeaningsList
import com.daltetra.dip.plugins.{HadoopJavaPluginsHelper, HadoopJythonPluginsHelper}
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper
import com.daltetra.dip.server.SpringUtils
import com.daltetra.dip.shaker.{NativeSparkProcessor, ProcessorWithRecordedReport, ProcessorWithResourceFilesNS, StaticColumnsCreatorAdapterNS}
import com.daltetra.dip.shaker.model.{ProcessorScriptStep, StepParamsWithVariablesContext}
import com.daltetra.dip.shaker.processors.ProcessorCapabilities.{NATIVE_SPARK_IMPL, STATIC_COLUMNS_CREATOR}
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory
import com.daltetra.dip.spark.{StdDaltetraSparkContext, dkuToSpark, sparkToDku, sparkToDkuObj}
import com.daltetra.dip.sql.SparkSQLDialect
import com.daltetra.dip.utils.{DKULogger, JSON}
import com.daltetra.dip.variables.{HierarchicalVariablesContext, VariablesService}
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.sql.types.{ArrayType, MapType, StringType, StructType}
import org.apache.spark.sql._

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import com.daltetra.dip.util.SecretKeyGenerator

class FullCompiler {

  protected val logger = Logger.getLogger("dku.spark.shaker.compiler")
  /**
   * The same dialect is passed to every step's capability check in both passes, so both passes
   * classify each step the same way.
   */
  val dialect = new SparkSQLDialect()

  /**
   * The input steps are never reordered. The result follows outputDSSSchema column order, except
   * for a mixed native run with no trailing non-native steps and a null output schema, where the
   * last native step's layout is returned as is.
   */
  def apply(sc : SparkContext, ss: SparkSession, df: DataFrame, inputDSSSchema: Option[Schema], allSteps : List[ProcessorScriptStep], resourceMapping : Map[String, String], outputDSSSchema: Schema, useNativeProcessors: Boolean, reportLocation: File, projectKey: String) : DataFrame = {
    val steps = allSteps.filter(!_.disabled)
    // Get context
    val variablesService = SpringUtils.getBean(classOf[VariablesService])

    // The special project key selects the global variables. Any other key uses the project's
    // variables, and falls back to global ones only when the lookup fails with an Exception.
    val vc =
    if ("__DKU_ANY_PROJECT__".equals(projectKey))
      variablesService.getForGlobal()
    else Try {
      variablesService.getForProject(projectKey)
    } match {
      case Success(ctx) => ctx
      case Failure(e) if e.isInstanceOf[Exception] =>
        logger.warn(s"Unable to get context for project $projectKey, using global context")
        variablesService.getForGlobal()
    }

    // Steps whose params accept a variables context receive it before any capability check or
    // processing, so both passes see resolved variables.
    for(s <- steps) {
      if (s.params.isInstanceOf[StepParamsWithVariablesContext]) {
        s.params.asInstanceOf[StepParamsWithVariablesContext].setVariablesContext(vc)
      }
    }

    // load meanings
    val execEnv = com.daltetra.dip.remoterun.getJobExecEnv()
    // Without a job execution environment an empty MeaningsList is used, so the steps see no
    // user-defined meanings.
    val meaningsList : MeaningsList = if (execEnv!=null) {
      logger.info("Loading meanings exec env")
      execEnv.meaningsList
    } else {
      logger.warn("Not exec env, running without user-defined meanings")
      new MeaningsList
    }
    val meanings = meaningsList.meanings
    logger.info("Meanings are " + JSON.log(meanings))
    val processorContext = new BaseProcessorsFactory.PipelineContext(meanings)

    var currentDF = df

    // State for the first pass: whether a non-native step has been seen yet, whether a native step
    // follows one, and how many separate runs of non-native steps exist.
    var inNonNativePipeline = false
    var needsNonNativeToNativeBeforeEnd = false
    var translations = 0

    // First loop to determine number of translations
    val natives = mutable.ArrayBuffer[Boolean]()
    // Worked cases: native,X,X gives translations=1 and no flag, which allows mixed mode.
    // native,X,native gives the flag. X,native,X gives translations=2. Both of the last two force
    // the all-non-native path.
    for(step <- steps) {
      val meta = BaseProcessorsFactory.getMeta(step)
      val cap = meta.getCapabilities(step.params, step.designTimeReport, dialect)
      if (cap.can(NATIVE_SPARK_IMPL)) {
        if (inNonNativePipeline) {
          needsNonNativeToNativeBeforeEnd = true
        }
      } else {
        if (!inNonNativePipeline) {
          translations += 1
        }
        inNonNativePipeline = true
      }
    }

    // Mixed mode needs native processors enabled and at most one non-native run, placed at the end
    // of the list.
    if (needsNonNativeToNativeBeforeEnd || translations>1 || !useNativeProcessors) {
      if (needsNonNativeToNativeBeforeEnd || translations>1) {
        logger.info("Not using native processors nnntnb=" + needsNonNativeToNativeBeforeEnd + " translations=" + translations)
      } else {
        logger.info("Not using native processors (disabled by config)")
      }

      // The whole step list goes through the non-native path, including native-capable steps, so
      // the natives list in the report stays empty.
      currentDF = processNonNative(sc, ss, currentDF, inputDSSSchema, steps, resourceMapping, outputDSSSchema, meaningsList, projectKey, vc.asInstanceOf[HierarchicalVariablesContext])
    } else {
      logger.info("Possibly using native processors steps=" + JSON.log(steps) + " nnntnb=" + needsNonNativeToNativeBeforeEnd + " translations=" + translations)

      // Real compiler here
      val currentNonNativePipeline = mutable.ArrayBuffer[ProcessorScriptStep]()

      // Second pass: native steps run right away on the DataFrame, while non-native ones are
      // queued for a single batch once the loop ends.
      for(step <- steps) {
        val meta = BaseProcessorsFactory.getMeta(step)
        val cap = meta.getCapabilities(step.params, step.designTimeReport, dialect)
        logger.info("Capabilities: " + JSON.log(cap))

        if (cap.can(NATIVE_SPARK_IMPL)) {
          logger.info("Using native processing for " + meta.getName)
          // Current non-native pipeline should be empty (not allowed to go from non-native to native)
          assert(currentNonNativePipeline.isEmpty)
          // Static-column creators are wrapped in an adapter instead of loading the step's native
          // Spark class by reflection.
          val processor: NativeSparkProcessor = if (cap.can(STATIC_COLUMNS_CREATOR)) {
            val creator = meta.buildStaticColumnsCreator(step.params)
            new StaticColumnsCreatorAdapterNS(creator)
          } else {
            val clazz = Class.forName(meta.getNativeSparkClassname)
            val ctors = clazz.getConstructors()
            // Constructor preference is (params, PipelineContext), then (params, recorded report),
            // then the one-argument (params) form.
            val ctor1 = ctors.filter(c => c.getParameterTypes.size == 1).headOption.getOrElse(null)
            val ctor2 = ctors.filter(c => c.getParameterTypes.size == 2 && c.getParameterTypes()(1).isAssignableFrom(classOf[ProcessorWithRecordedReport.ProcessorRecordedReport]))
              .headOption.getOrElse(null)
            val ctor3 = ctors.filter(c => c.getParameterTypes.size == 2 && c.getParameterTypes()(1).isAssignableFrom(classOf[BaseProcessorsFactory.PipelineContext]))
              .headOption.getOrElse(null)

            val processorObj = if (ctor3 != null) {
              ctor3.newInstance(step.params, processorContext)
            } else if (ctor2 != null) {
              ctor2.newInstance(step.params, step.designTimeReport)
            } else {
              ctor1.newInstance(step.params)
            }
            processorObj.asInstanceOf[NativeSparkProcessor]
          }

          processor match {
            // Only processors that take resource files get the file mapping, and they get it
            // before process runs.
            case rwrf: ProcessorWithResourceFilesNS =>
              rwrf.setResourceMapping(resourceMapping)
            case _ => {}
          }
          currentDF = processor.process(currentDF)

          natives.append(true)
        } else {
          currentNonNativePipeline += step
          natives.append(false)
        }
      }

      // Queued steps are always the tail of the list. They produce the output schema themselves,
      // so the cast and reorder branch only runs when every step was native.
      if (currentNonNativePipeline.nonEmpty) {
        currentDF = processNonNative(sc, ss, currentDF, inputDSSSchema, currentNonNativePipeline.toList, resourceMapping, outputDSSSchema, meaningsList, projectKey, vc.asInstanceOf[HierarchicalVariablesContext])
      } else if (outputDSSSchema!=null){
        /* Force casts */
        val columnPairs = outputDSSSchema.columns.asScala.map { sc => (sc, currentDF.schema.filter(sf => sf.name.equals(sc.getName)).headOption)}
        // A cast is needed only for output columns that exist in the DataFrame and whose
        // Spark-derived type differs from the declared one. Output columns missing from the
        // DataFrame are not cast.
        val casts = columnPairs.filter(t => t._2.isDefined && t._1.getType != sparkToDku(t._2.get).getType)
        logger.info("Will cast " + casts.map(t => s"${t._1.getName} from ${t._2.get.dataType} to ${t._1.getType}").mkString(", "))

        currentDF = casts.foldLeft(currentDF) { (curDF, t) =>
          val name = t._1.getName
          (t._1.getType, t._2.get.dataType) match {
            // Arrays, maps and structs aimed at a string column are turned into strings by a UDF
            // through sparkToDkuObj. A null value stays null.
            case (Type.STRING, _: ArrayType) =>
              val castArrayToString = (x: Seq[_]) => {
                val y = sparkToDkuObj(x)
                if (y == null)
                  null
                else
                  y.toString()
              }
              val castArrayToStringUdf = org.apache.spark.sql.functions.udf(castArrayToString)
              curDF.withColumn(name, castArrayToStringUdf(currentDF.col(name)))

            case (Type.STRING, _: MapType) =>
              val castMapToString = (x: scala.collection.Map[_, _]) => {
                val y = sparkToDkuObj(x)
                if (y == null)
                  null
                else
                  y.toString()
              }
              val castMapToStringUdf = org.apache.spark.sql.functions.udf(castMapToString)
              curDF.withColumn(name, castMapToStringUdf(currentDF.col(name)))

            case (Type.STRING, _: StructType) =>
              val castMapToString = (x: Row) => {
                val y = sparkToDkuObj(x)
                if (y == null)
                  null
                else
                  y.toString()
              }
              val castMapToStringUdf = org.apache.spark.sql.functions.udf(castMapToString)
              curDF.withColumn(name, castMapToStringUdf(currentDF.col(name)))

            // Empty strings become null instead of being cast
            case (tt, StringType) if tt.isNumericOrBoolean =>
              // For example, with an integer target "" becomes null and "42" becomes 42. The null
              // check and the length check are both needed for this.
              val c = currentDF.col(name)
              val targetType = dkuToSpark(t._1).dataType
              curDF.withColumn(name, functions.when(c.isNull.or(functions.length(c).equalTo(0)), functions.lit(null).cast(targetType)).otherwise(c.cast(targetType)))

            // All other type pairs use a plain Spark cast to the Spark type derived from the
            // output column.
            case _ =>
              curDF.withColumn(name, currentDF.col(name).cast(dkuToSpark(t._1).dataType))
          }
        }

        /* Reorder columns */
        val columnNames = outputDSSSchema.columns.asScala.map { c => c.getName }
        // Selecting by output names drops extra columns and fixes the order. An output name absent
        // from the DataFrame makes Spark fail analysis here.
        currentDF = currentDF.select(columnNames.map { n =>
          org.apache.spark.sql.functions.col(n)
        } : _*)
      }
    }


    // The report records one boolean per step processed in mixed mode, or none when every step
    // took the non-native path.
    if (reportLocation != null) {
      val testReport = ProcessorChoiceReport(useNativeProcessors, natives.toList.asJava, needsNonNativeToNativeBeforeEnd, translations)
      JSON.prettyToFile(testReport, new File(reportLocation, "shaker_native_steps.json"))
    }
    logger.info("Done FullCompiler. Dumping final DF plan")
    // explain(true) prints the parsed, analyzed, optimized and physical plans.
    currentDF.explain(true)
    logger.info("Plan dumped")

    currentDF
  }

  /**
   * natives is a Java list so that the JSON helper serializes the report fields directly.
   */
  case class ProcessorChoiceReport(useNative: Boolean, natives: util.List[Boolean], needsNonNativeToNativeBeforeEnd: Boolean, translations: Int)

  /**
   * The designTimeReport of every given step is cleared in place, so the caller's step objects
   * lose it too. The branch is chosen by spark.dku.shaker.nonNative.udf, which defaults to false
   * and so to the RDD path.
   */
  def processNonNative(sc : SparkContext, ss: SparkSession, df: DataFrame, inputDSSSchema: Option[Schema], steps : List[ProcessorScriptStep], resourceMapping : Map[String, String], outputDSSSchema: Schema, meaningsList : MeaningsList, projectKey: String, vc:HierarchicalVariablesContext): DataFrame = {
    steps.foreach { s =>
      s.designTimeReport = null
    }

    val sparkConf = sc.getConf.getAll.toMap
    if (sc.getConf.get("spark.dku.shaker.nonNative.udf", "false").toBoolean) {
      processNonNativeWithUDF(sc, ss, df, inputDSSSchema, steps, resourceMapping, outputDSSSchema, meaningsList, projectKey, vc, sparkConf)
    } else {
      processNonNativeWithRDD(sc, ss, df, inputDSSSchema, steps, resourceMapping, outputDSSSchema, meaningsList, projectKey, vc, sparkConf)
    }
  }

  /**
   * All step state, plugin state, the variables context as JSON and the remote API details are
   * bundled into one function object that Spark runs on executors.
   */
  def processNonNativeWithUDF(sc : SparkContext, ss: SparkSession, df: DataFrame, inputDSSSchema: Option[Schema], steps : List[ProcessorScriptStep],
                                resourceMapping : Map[String, String], outputDSSSchema: Schema, meaningsList : MeaningsList,
                                projectKey: String, vc:HierarchicalVariablesContext, sparkConf: Map[String, String]): DataFrame = {
    val dfSchema = df.schema
    val outSchema = dkuToSpark(outputDSSSchema.getColumns.asScala.toList)

    logger.info("Using udf to run shaker script")
    val pwjs = HadoopJavaPluginsHelper.buildState()
    val pwjys = HadoopJythonPluginsHelper.buildState()
    val sparkFilesOverrideLocation = RemoteRunLocalFilesHelper.getSparkFilesEquivalentLocation()
    DKULogger.getLogger("dku.spark.entrypoint").info("SPC using sparkFilesOverride= " + sparkFilesOverrideLocation)
    val isJek = StdDaltetraSparkContext.flowSpec != null
    val apiTicket = com.daltetra.dip.remoterun.getTicketFromEnv()
    // An id is generated only for a streaming DataFrame with the context pool enabled, which is
    // the default. Otherwise the function gets None.
    val udfId = if (com.daltetra.dip.spark.compat.isStreamingDf(df) && sc.getConf.get("spark.dku.shaker.nonNative.udf.useContextPool", "true").toBoolean) {
      Some(SecretKeyGenerator.generate(8))
    } else None
    val func = new SimplePipelineUDFFunc(udfId, steps, dfSchema, outSchema, resourceMapping, sparkFilesOverrideLocation, meaningsList, pwjs, pwjys,
      JSON.json(vc), projectKey, isJek, StdDaltetraSparkContext.apiRemoteURL, StdDaltetraSparkContext.apiServerCert, apiTicket, sparkConf)
    // The UDF returns an array of output rows for each input row, and explode then flattens it.
    // One input row can yield zero, one or many output rows.
    val funcUdf = org.apache.spark.sql.functions.udf(func, ArrayType.apply(outSchema))
    // All input columns are packed into one struct argument. The exploded struct fields are then
    // renamed back to top-level output columns.
    df.select(org.apache.spark.sql.functions.explode(funcUdf(org.apache.spark.sql.functions.struct(df.columns.map(org.apache.spark.sql.functions.col(_)) : _*))).alias("exploded"))
      .select(outSchema.fields.map(f => org.apache.spark.sql.functions.col("exploded." + f.name).alias(f.name)) : _*)
  }

  /**
   * Each Spark Row is converted to a semi-known row, sent through the pipeline built by
   * SimplePipelineCompiler, then converted back with the output schema.
   */
  def processNonNativeWithRDD(sc : SparkContext, ss: SparkSession, df: DataFrame, inputDSSSchema: Option[Schema], steps : List[ProcessorScriptStep],
                                resourceMapping : Map[String, String], outputDSSSchema: Schema, meaningsList : MeaningsList,
                                projectKey: String, vc:HierarchicalVariablesContext, sparkConf: Map[String, String]): DataFrame = {
    logger.info("Using rdd to run shaker script")

    val dfSchema = df.schema
    val outSchema = dkuToSpark(outputDSSSchema.getColumns.asScala.toList)
    // The input schema travels into the closure as a JSON string and is parsed once per partition.
    val inputDSSSchemaStr = inputDSSSchema.map(JSON.json(_))

    val skrRDD = df.rdd.mapPartitions { dfRowsIt =>

      val inputDSSSchemaInside = inputDSSSchemaStr.map(JSON.parse(_, classOf[Schema]))
      val cf = new SemiKnownColumnFactory()
      val rf = new SemiKnownRowFactory()

      dfRowsIt.map { dfRow =>
        // A new row is taken from the factory for each input record, so rows share no values.
        val skRow = rf.row.asInstanceOf[SemiKnownRow]

        var i = 0
        while (i < dfSchema.length) {
          // Null Spark values are not stored, so those columns are absent from the semi-known row.
          if (dfRow(i)!=null) {
            val dfField = dfSchema(i)

            // dsType is null when no input schema was given or the schema lacks the column, and
            // the conversion then relies on the Spark type alone.
            val dsColumn = inputDSSSchemaInside.map(_.getColumn(dfField.name)).getOrElse(null)
            val dsType = if (dsColumn == null) null else dsColumn.getType
            skRow.put(cf.column(dfField.name), com.daltetra.dip.spark.sparkToDku(dfRow, i, dfField.dataType, dsType))

          }
          i += 1
        }

        skRow
      }
    }

    val pipelineCompiler = new SimplePipelineCompiler()
    val transformedRDD = pipelineCompiler.build(sc, skrRDD, outSchema, steps, resourceMapping, new BaseProcessorsFactory.PipelineContext(meaningsList.meanings), projectKey, vc, sparkConf)

    val outputSchemaColumns = outputDSSSchema.getColumns
    val rddOfDFRows = transformedRDD.mapPartitions { rddRowsIt =>
      val cf = new SemiKnownColumnFactory()
      val columns = outputSchemaColumns.asScala.map { sc => cf.column(sc.getName)}
      val n = columns.length

      rddRowsIt.map { rrdRow =>
        // Position i pairs each semi-known column with the i-th output schema column, so the row
        // values follow the output schema order.
        org.apache.spark.sql.Row.fromSeq((0 until n).map { i => (columns(i), outputSchemaColumns.get(i))}.map { case (c,t) =>
          com.daltetra.dip.spark.dkuToSpark(rrdRow.get(c), t)
        })
      }
    }

    // The DataFrame schema is built from the same column list and order used to build each Row.
    val outputDFSchema = new StructType(outputSchemaColumns.asScala.map(dkuToSpark(_)).toArray)
    ss.createDataFrame(rddOfDFRows, outputDFSchema)
  }
}
