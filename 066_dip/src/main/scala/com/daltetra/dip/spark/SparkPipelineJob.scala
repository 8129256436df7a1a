/*
 * Runs a chain of Spark pipeline elements inside one Spark application described by a job
 * descriptor file. main opens each input dataset as a DataFrame and stores it in dfRegistry under
 * a dataset-plus-partition key. It then hands every element, in descriptor order, to prepareElt,
 * which takes its inputs from the registry (counting each use), builds a shaker, SQL, Scala, split
 * or scoring transformation on them, and registers the resulting DataFrames for later elements.
 * Once all elements are built, DataFrames used more than once are cached, and each requested
 * output is looked up in the registry and saved. The SparkContext and root SparkSession live in
 * object fields that main must set before any element is prepared.
 */
package com.daltetra.dip.spark

import java.io.{File, IOException}

import com.daltetra.dip.analysis.ml.DKUMLUtils
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer.ModelPartitionMode
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner.FlowSpec
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams.Mode
import com.daltetra.dip.dataflow.pipeline.SparkPipelineDef
import com.daltetra.dip.dataflow.pipeline.SparkPipelineDef.SparkPipelineElt
import com.daltetra.dip.recipes.code.scala.CodeMode
import com.daltetra.dip.remoterun.{RemoteRunLocalFilesHelper, getLocalRunFile}
import com.daltetra.dip.shaker.model.{ScriptStep, ScriptUtils}
import com.daltetra.dip.shaker.sparkimpl.{FullCompiler, ShakerSparkRecipeDef}
import com.daltetra.dip.spark.recipe.{DaltetraSparkRecipeContext, SparkScalaRecipeExecutor}
import com.daltetra.dip.util.{AnyLoc, SecretKeyGenerator}
import com.daltetra.dip.utils.{JSON, JsonConverters}
import com.daltetra.dss.spark.{DaltetraCustomRecipeSparkContext, MultiTransformer}
import org.apache.commons.lang.mutable.MutableInt
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConverters._
import scala.collection.mutable.{ArrayBuffer, HashMap}

object SparkPipelineJob {
  /**
   * Null until main assigns it after session setup; prepareElt reads it for FullCompiler and
   * addJar.
   */
  private var sc: SparkContext = null
  /**
   * Null until main assigns it; prepareElt reads it at entry, so calling prepareElt before main
   * sets it leaves the element with a null session.
   */
  private var rootSparkSession: SparkSession = null
  /**
   * refcount starts at 0 on registration and is raised by each getFromRegistryWithIncref lookup,
   * so after all elements are prepared it says how many reads each DataFrame got.
   */
  case class DFWithInputUsageRefcount(df: DataFrame, refcount: MutableInt)
  /**
   * Global mutable map shared by main and prepareElt, keyed by regID strings; a put under an
   * existing key replaces the earlier DataFrame and its count.
   */
  val dfRegistry = new HashMap[String, DFWithInputUsageRefcount]()

  private[this] val logger = Logger.getLogger("dku.spark.recipe.sql")

  /**
   * Key for one partition: regID("P.ds", "a") gives "P.ds%%a"; unpartitioned entries use the
   * literal "NP" as the partition.
   */
  def regID(fullName: String, partition: String): String = fullName + "%%" + partition
  /**
   * regID("P.ds", List("a","b")) gives "P.ds%%a%%b"; registry entries are stored per single
   * partition, so this form only feeds temp-table names, not registry lookups.
   */
  def regID(fullName: String, partitions: List[String]): String = fullName + "%%" + partitions.mkString("%%")

  /**
   * Throws AssertionError when a requested partition was never registered, which happens if the
   * element producing it comes later in the descriptor order.
   */
  def getFromRegistryWithIncref(fullName: String, partitions: List[String]): DataFrame = {
    // A single partition is returned as registered, with no union step.
    if (partitions.length == 1) {
      dfRegistry.get(regID(fullName, partitions.head)) match {
        case Some(rdf) =>
          rdf.refcount.increment
          return rdf.df
        case None =>
          throw new AssertionError("df not found in registry: " + regID(fullName, partitions.head))
      }
    } else {
      // Each partition is looked up separately and counted separately, then the frames are
      // combined with unionAll, which matches columns by position. An empty list reaches this
      // branch, and reduce on an empty list throws UnsupportedOperationException.
      return partitions.map { partition =>
        dfRegistry.get(regID(fullName, partition)) match {
          case Some(rdf) =>
            rdf.refcount.increment
            rdf.df
          case None =>
            throw new AssertionError("df not found in registry: " + regID(fullName, partition))
        }
      }.reduce(_ unionAll _)
    }
  }

  protected def prepareElt(dsc: StdDaltetraSparkContext, elt: SparkPipelineElt): Unit = {
    // Read from the object field set by main; every SQL and split query below runs in this
    // session, so temp tables registered here are visible to them.
    val localSparkSession = SparkPipelineJob.rootSparkSession

    elt.`type` match {
      case "shaker" =>
        logger.info("Running Shaker pipeline element")
        val shakerDef : ShakerSparkRecipeDef = elt.shaker
        logger.info("Job definition:  " +  JSON.prettyLog(shakerDef))
        // Option(null) becomes None, so a descriptor without partitions reads the "NP" entry.
        val inputDF = Option(shakerDef.inputDataset.partitions) match {
          case Some(partitions) => getFromRegistryWithIncref(shakerDef.inputDataset.fullName, partitions.asScala.toList)
          case None => getFromRegistryWithIncref(shakerDef.inputDataset.fullName, List("NP"))
        }

        val spc = new FullCompiler()
        val flatProcessorsList = ScriptUtils.getProcessorsFromSteps(shakerDef.expandedSteps).asScala.toList
        // The prepare script is applied to the registered DataFrame with the input dataset's
        // stored schema; the result is a new DataFrame, not yet written anywhere.
        val outputDF = spc.apply(sc, rootSparkSession, inputDF, Some(dsc.getDataset(shakerDef.inputDataset.fullName).getSchema()), flatProcessorsList, shakerDef.resourceMapping.asScala.toMap, shakerDef.outputDatasetSchema, shakerDef.sparkParams.useNativeProcessors, new File(".").getAbsoluteFile, shakerDef.recipeProjectKey)

        // A type pattern never matches null, so a null output partition falls through to the "NP"
        // key.
        val outputRegID = shakerDef.outputDatasetPartition match {
          case x:String => regID(shakerDef.outputDatasetFullName, x)
          case _ => regID(shakerDef.outputDatasetFullName, "NP")
        }

        logger.info("Registering it as " + outputRegID)
        // Outputs start at refcount 0; only reads by later elements raise it.
        dfRegistry.put(outputRegID, new DFWithInputUsageRefcount(outputDF, new MutableInt(0)))

      case "spark_sql_query" =>
        logger.info("Running SparkSQL pipeline element")
        val sqlDef = elt.sparkSQL

        // Collects one WITH entry per input so every output query can refer to inputs by their
        // recipe table names.
        val withClauses = new ArrayBuffer[String]()

        sqlDef.inputs.asScala.foreach { input =>
          logger.info("Opening : " + input.fullName + " with parts " + input.partitions)

          val (df, uniqueName) = {
            if (input.partitions != null) {
              (getFromRegistryWithIncref(input.fullName, input.partitions.asScala.toList), regID(input.fullName, input.partitions.asScala.toList))
            } else {
              (getFromRegistryWithIncref(input.fullName, List("NP")), regID(input.fullName, List("NP")))
            }
          }

          // Both branches repartition when the requested count is above 1; the only difference is
          // the warning for inputs not flagged as possibly needing it. Counts of 1 or less leave
          // the frame as is.
          val readParams = sqlDef.readParams.getReadParams(input.ref)
          var rdf : DataFrame = df
          if (input.mightNeedRepartitioning && readParams.repartition > 1) {
            rdf = rdf.repartition(readParams.repartition)
          } else if (readParams.repartition > 1){
            logger.warn("Asked to repartition a non-HDFS dataset")
            rdf = rdf.repartition(readParams.repartition)
          }

          // For "P.ds%%a" this yields something like "p___ds___a_" plus four random characters,
          // all lower-cased; the random suffix keeps two registrations of the same dataset and
          // partitions under different table names.
          val uniqueName2 = (uniqueName.replace("%%", "___").replace(".", "___") + "_" + SecretKeyGenerator.generate(4)).toLowerCase()

          logger.info("Registering dataframe with unique name: " + uniqueName2)
          com.daltetra.dip.utils.registerTempTableProperly(rdf, uniqueName2)
          // Backticks keep the recipe's table name and the generated name usable as identifiers
          // even with unusual characters.
          withClauses += "`" + input.tableName + "`" + " AS (SELECT * FROM `" + uniqueName2 + "`)"
        }

        sqlDef.outputs.asScala.foreach{ output =>

          // The query is rewritten in place on the output definition, with every input's WITH
          // entry prepended, for example "WITH `t` AS (SELECT * FROM `p___ds___a_xxxx`)" followed
          // by a newline and the original query.
          output.sqlQuery = "WITH " + withClauses.mkString(", ") + "\n" + output.sqlQuery
          logger.info("Building result of query: " + output.sqlQuery)
          var result = localSparkSession.sql(output.sqlQuery)
          // Only when the element asks for it is the output dataset's schema replaced with the
          // query result's schema.
          if (sqlDef.writeSchema) {
            logger.info("Setting output dataset schema")
            dsc.writeSchema(output.outputFullName, result)
          }

          val outputRegID = output.outputPartition match {
            case x:String => regID(output.outputFullName, x)
            case _ => regID(output.outputFullName, "NP")
          }

          logger.info("Registering dataframe as " + outputRegID)
          dfRegistry.put(outputRegID, new DFWithInputUsageRefcount(result, new MutableInt(0)))
        }

      case "spark_scala" =>
        logger.info("Running SparkSQL pipeline element")
        val scalaDef = elt.scala

        // Keys are smart names relative to the recipe's project, which is how the user function
        // looks up its inputs; null partitions read the "NP" entry.
        val inputs : Map[String, DataFrame] = scalaDef.inputs.asScala.map { input =>
          logger.info("Opening: " + input.fullName + " with parts " + input.partitions)
          val inputDesc = AnyLoc.resolveFull(input.fullName)
          inputDesc.getSmartName(scalaDef.projectKey) -> getFromRegistryWithIncref(input.fullName, if (input.partitions == null) List("NP") else input.partitions.asScala.toList)
        }.toMap

        // A fresh, randomly named directory under the working directory; an existing or
        // uncreatable directory aborts the element with IOException.
        val compileDir = new File("spark_scala_" + SecretKeyGenerator.generateSmall())
        if (!compileDir.mkdir()) throw new IOException("Could not create compile directory: " + compileDir.getAbsolutePath)
        val jarFile = new File(compileDir, "recipe_" + elt.hashCode + ".jar")

        logger.info("Compiling recipe function")
        // The user code is compiled in function mode into the jar, and the returned class is
        // instantiated below.
        val mainClass =  SparkScalaRecipeExecutor.compile(compileDir, jarFile, scalaDef.code, CodeMode.FUNCTION)

        // Custom recipes also get recipe parameters, plugin parameters and the plugin resource
        // folder; both variants share the flow spec, flow variables and the caller's custom
        // variables.
        val context = {
          if (scalaDef.isCustomRecipe){
            logger.info("Preparing custom DaltetraSparkContext")
            val flowVars = JsonConverters.toMap(scalaDef.flowVariables)
            val recipeConfig = JsonConverters.toMap(scalaDef.customRecipeConfig)
            val pluginConfig = JsonConverters.toMap(scalaDef.customRecipePluginConfig)
            val resourceDir = new File(scalaDef.pluginResourceFolder)
            val flowSpecDef = scalaDef.flowSpec
            val customVars = dsc.customVariables
            new StdDaltetraSparkContext(dsc.apiTicket, dsc.projectKey) with DaltetraSparkRecipeContext with DaltetraCustomRecipeSparkContext {
              override lazy val flowSpec : FlowSpec = flowSpecDef
              override val flowVariables = flowVars
              override val customVariables = customVars
              override val recipeParams = recipeConfig
              override val pluginParams = pluginConfig
              override val pluginResourceFolder = resourceDir
            }
          } else {
            logger.info("Preparing DaltetraSparkContext")
            val flowVars = JsonConverters.toMap(scalaDef.flowVariables)
            val flowSpecDef = scalaDef.flowSpec
            val customVars = dsc.customVariables
            new StdDaltetraSparkContext(dsc.apiTicket, dsc.projectKey) with DaltetraSparkRecipeContext {
              override lazy val flowSpec : FlowSpec = flowSpecDef
              override val flowVariables = flowVars
              override val customVariables = customVars
            }
          }

        }

        // Must precede the call below so executors can load classes from the compiled jar when the
        // returned DataFrames are later evaluated.
        SparkScalaRecipeExecutor.addJar(jarFile, sc)
        logger.info("Executing recipe function")

        // Instantiated through its no-argument constructor and cast to MultiTransformer; a class
        // lacking either fails here with an exception that main's handler records.
        val outputs = mainClass.getConstructor().newInstance().asInstanceOf[MultiTransformer].transform(inputs, SparkPipelineJob.sc, localSparkSession.sqlContext, context)

        logger.info("Registering output datasets")

        (for (output <- scalaDef.outputs.asScala) yield {
          val smartName = AnyLoc.resolveFull(output.fullName).getSmartName(scalaDef.projectKey)
          // The returned map is matched by the same smart names used for inputs.
          val dfOpt = outputs.get(smartName)
          (output, smartName, dfOpt)
        }) foreach {
          case (output, smartName, dfOpt) =>
            // An output the function didn't return is skipped, not registered; if main later asks
            // to save it, the registry lookup there throws NoSuchElementException.
            if (dfOpt.isEmpty){
              logger.warn("Dataset " + smartName + " was not returned by the recipe function")
            } else {
              // Only the first partition of the output list is used for the key. Unlike the SQL
              // and split elements, the schema is always written here.
              val outputRegID = regID(output.fullName, if (output.partitions != null) output.partitions.get(0) else "NP")
              dfRegistry.put(outputRegID, new DFWithInputUsageRefcount(dfOpt.get, new MutableInt(0)))
              dsc.writeSchema(smartName, dfOpt.get)
            }
        }
      case "split" =>
        logger.info("Running Split pipeline element")
        // One random suffix serves both the input temp table and the enriched temp table, so
        // concurrent split elements don't collide on names.
        val splitId = SecretKeyGenerator.generate(4)
        val ENRICHED_INPUT_TEMP_TABLE_NAME = s"__dku_enriched_input_$splitId"
        val splitDef = elt.split
        val input = splitDef.input
        logger.info("Opening : " + input.fullName + " with parts " + input.partitions)
        val (df, uniqueName) = {
          if (input.partitions != null) {
            (getFromRegistryWithIncref(input.fullName, input.partitions.asScala.toList), regID(input.fullName, input.partitions.asScala.toList))
          } else {
            (getFromRegistryWithIncref(input.fullName, List("NP")), regID(input.fullName, List("NP")))
          }
        }

        val readParams = splitDef.readParams.getReadParams(input.ref)
        var rdf : DataFrame = df
        if (input.mightNeedRepartitioning && readParams.repartition > 1) {
          rdf = rdf.repartition(readParams.repartition)
        } else if (readParams.repartition > 1){
          logger.warn("Asked to repartition a non-HDFS dataset")
          rdf = rdf.repartition(readParams.repartition)
        }

        val uniqueName2 = (uniqueName.replace("%%", "___").replace(".", "___") + "_" + splitId).toLowerCase()

        logger.info("Registering dataframe with unique name: " + uniqueName2)
        com.daltetra.dip.utils.registerTempTableProperly(rdf, uniqueName2)

        logger.info(s"Registering tempTable '$ENRICHED_INPUT_TEMP_TABLE_NAME' \n ${splitDef.prepareSqlQuery}")
        // The prepare query runs with the input aliased to its recipe table name. The result is
        // persisted because every output below reads it, and without persisting each output would
        // recompute it.
        val enriched = localSparkSession.sql(s"""WITH `${input.tableName}` AS (SELECT * from `$uniqueName2`) ${splitDef.prepareSqlQuery}""").persist
        com.daltetra.dip.utils.registerTempTableProperly(enriched, ENRICHED_INPUT_TEMP_TABLE_NAME)

        splitDef.splitMode match {
          case Mode.RANDOM =>
            val outputs = splitDef.outputs.asScala
            val outputSchema = outputs(0).outputSchema.asScala
            // Keeps the enriched columns, in their own order, whose names appear in the first
            // output's schema; all random outputs share this column set.
            val enrichedWithOutputSchema = enriched.select(enriched.columns.toList.filter(col => outputSchema.exists(_.getName == col)).map(enriched(_)):_*)
            // Spark normalizes the weights, so shares 70 and 30 give splits of about 70% and 30%;
            // the fixed seed makes the split repeatable. Splits pair with outputs by position.
            val randomOutputs = enrichedWithOutputSchema.randomSplit(outputs.map(_.share.toDouble).toArray, splitDef.randomSeed)
            outputs.zip(randomOutputs).foreach { case (output, randomDf) =>
              if (splitDef.writeSchema) {
                logger.info("Setting output dataset schema")
                dsc.writeSchema(output.outputFullName, randomDf)
              }

              val outputRegID = output.outputPartition match {
                case x:String => regID(output.outputFullName, x)
                case _ => regID(output.outputFullName, "NP")
              }

              logger.info("Registering dataframe as " + outputRegID)
              dfRegistry.put(outputRegID, new DFWithInputUsageRefcount(randomDf, new MutableInt(0)))
            }
          case _ =>
            // Filter-based modes build one SQL query per output: its schema's columns,
            // backtick-quoted, selected from the enriched table with the output's own WHERE
            // clause.
            splitDef.outputs.asScala.foreach { output =>
              val outputSchema = output.outputSchema.asScala
              val columns = outputSchema.map(c => s"`${c.getName}`").mkString(", \n")
              val sqlSelectFrom = s"""SELECT \n$columns\nFROM `$ENRICHED_INPUT_TEMP_TABLE_NAME`"""
              val splitQuery = s"""$sqlSelectFrom\nWHERE ${output.sqlWhereClause}"""
              logger.info(s"""SparkSQL query for building '${output.outputFullName}' \n $splitQuery""")
              val outDf = localSparkSession.sql(splitQuery)
              if (splitDef.writeSchema) {
                logger.info("Setting output dataset schema")
                dsc.writeSchema(output.outputFullName, outDf)
              }

              val outputRegID = output.outputPartition match {
                case x:String => regID(output.outputFullName, x)
                case _ => regID(output.outputFullName, "NP")
              }

              logger.info("Registering dataframe as " + outputRegID)
              dfRegistry.put(outputRegID, new DFWithInputUsageRefcount(outDf, new MutableInt(0)))

            }
        }

      case "scoring" =>
        logger.info("Running java-based scoring recipe element")
        val scoringDef = elt.scoring
        // Resolves the active model folder, unzipping it first if needed, to a local absolute path
        // that is passed to the scorer.
        val modelFolder = RemoteRunLocalFilesHelper.getFolderOrUnzip(scoringDef.activeModelFolder).getAbsolutePath
        logger.info("Job definition:  " + JSON.prettyLog(scoringDef))

        var inputDF = Option(scoringDef.input.partitions) match {
          case Some(partitions) => getFromRegistryWithIncref(scoringDef.input.fullName, partitions.asScala.toList)
          case None => getFromRegistryWithIncref(scoringDef.input.fullName, List("NP"))
        }

        val readParams = scoringDef.readParams.getReadParams(scoringDef.input.ref)
        if (scoringDef.input.mightNeedRepartitioning && readParams.repartition > 1) {
          inputDF = inputDF.repartition(readParams.repartition)
        } else if (readParams.repartition > 1){
          logger.warn("Asked to repartition a non-HDFS dataset")
          inputDF = inputDF.repartition(readParams.repartition)
        }
        val flatProcessorsList = ScriptUtils.getProcessorsFromSteps(scoringDef.script.steps).asScala.toList

        // Runs the model's preparation script with native processors turned off, producing the
        // prepared columns described by prepOutSchema.
        val shaken = (new FullCompiler()).apply(sc, localSparkSession, inputDF, Some(dsc.getDataset(scoringDef.input.fullName).getSchema()), flatProcessorsList, scoringDef.resourceMapping.asScala.toMap, scoringDef.prepOutSchema, false, new File(".").getAbsoluteFile, scoringDef.projectKey)
        // Keeps every column and adds a typed copy of each prepared column under a prefixed alias:
        // a column "age" is cast to its Spark type and added as "__dku_in_age".
        val shaken1 =shaken.select(
          (List(col("*"))
            ::: scoringDef.prepOutSchema.getColumns.asScala.map{c => col(c.getName).cast(dkuToSpark(c).dataType).as(s"__dku_in_${c.getName}")}.toList)
            :_*)
        val outputDs_ = dsc.getDataset(scoringDef.output.fullName)

        val outputDF = {
          // Per-partition model URLs are passed only in partitioned-dispatch mode; otherwise null
          // tells the scorer to use the single model folder.
          val partitionedUrls = scoringDef.modelPartitionMode match {
            case ModelPartitionMode.PARTITIONED_DISPATCH =>
              // the models have been distributed by partition
              scoringDef.fmi.getPartitionModelUrls
            case _ =>
              // the model is not to be dispatched to partitions
              null
          }

          ScoringUtils.scoreDataFrame(shaken1, modelFolder, outputDs_.getSchema(), partitionedUrls, scoringDef)
        }

        // A null partition list fails the type pattern and maps to "NP"; otherwise only its first
        // element is used.
        val outputRegID = scoringDef.output.partitions match {
          case x:java.util.List[String] => regID(scoringDef.output.fullName, x.get(0))
          case _ => regID(scoringDef.output.fullName, "NP")
        }

        logger.info("Registering it as " + outputRegID)
        dfRegistry.put(outputRegID, new DFWithInputUsageRefcount(outputDF, new MutableInt(0)))
    }
  }

  def main(args: Array[String]): Unit = {
    // Exactly one argument, the descriptor path, is accepted; anything else exits with status 1.
    if (args.size != 1) {
      System.err.println("usage: SparkPipelineJob DESCRIPTOR_FILE")
      System.exit(1)
    }
    val runDir = getLocalRunFile(".").getAbsoluteFile

    try {
      com.daltetra.dip.utils.initializeApplication()

      ScriptStep.loadClass()
      DKUMLUtils.loadClasses()

      logger.info("Reading job descriptor")
      val desc = com.daltetra.dip.remoterun.getFromResourceOrFile[SparkPipelineDef](args(0))

      logger.info("Creating Spark context")

      // The global metastore flag selects shared Hive configuration; otherwise a metastore local
      // to the run directory is used. The third returned value is ignored.
      val (sc, ss, _) = if (desc.useGlobalMetastore) {
        setupSparkSession(GlobalMetastoreHiveConfig("SparkPipelineJob"), None)
      } else {
        setupSparkSession(LocalMetastoreHiveConfig(runDir, "SparkPipelineJob"), None)
      }

      val customVars = com.daltetra.dip.remoterun.getCustomVariables
      val dsc = new StdDaltetraSparkContext() {
        override val customVariables = customVars
      }

      // Must happen before the element loop, since prepareElt reads both fields.
      SparkPipelineJob.sc = sc
      SparkPipelineJob.rootSparkSession = ss

      for (input <- desc.inputs.asScala) {
        logger.info("Opening : " + input.dataset + " with partition " + input.partition)
        val (df, registryId) = {
          if (input.partition != null) {
            (dsc.internalGetDataFrame(ss, input.dataset, List(input.partition)), regID(input.dataset, input.partition))
          } else {
            (dsc.internalGetDataFrame(ss, input.dataset), regID(input.dataset, "NP"))
          }
        }
        // Inputs enter at refcount 0, like element outputs, so the count reflects element reads
        // only.
        dfRegistry.put(registryId, DFWithInputUsageRefcount(df, new MutableInt(0)))
      }

      logger.info("Building DAG from pipeline elements")
      // Order matters: each element can only read entries already registered by inputs or earlier
      // elements.
      for (elt <- desc.orderedElts.asScala) {
        prepareElt(dsc, elt)
      }

      logger.info("Dumping refcounts")
      for ((k,v) <- dfRegistry) {
        logger.info(k +  " :  " + v.refcount)
      }

      logger.info("Caching multiple-use dataframes")
      // A count above 1 means several elements, or several unioned reads, use the same frame;
      // caching it before the saves below lets Spark compute it once. Saving does not raise the
      // count, so a frame read by one element and also saved stays uncached.
      for ((k,v) <- dfRegistry) {
        if (v.refcount.intValue() > 1) {
          logger.info("DF " + k + " is multiple-used (" + v.refcount + "), caching")
          v.df.cache()
        }
      }

      for (output <- desc.outputs.asScala) {
        logger.info("Pulling output: " + " " + output.dataset + " partition " + output.partition)
        // A null partition maps to the "NP" key; a missing entry throws NoSuchElementException,
        // which the handler below records.
        val rdf = dfRegistry(regID(output.dataset, if (output.partition != null) output.partition else "NP"))
        dsc.internalSave(output.dataset, rdf.df, output.partition)
      }

      com.daltetra.dip.remoterun.exitWhenDoneIfNeeded(sc)

    } catch {
      // Any failure, including lookup and compilation errors, is stored for the caller and ends
      // the process with status 1.
      case t : Throwable =>
        com.daltetra.dip.remoterun.storeError(t)
        System.exit(1)
    }
  }}
