/*
 * This is a Spark application entry point. It reads a recipe definition named by the first
 * argument, opens the input dataset as a sampled DataFrame and repartitions it if needed. It then
 * runs the expanded shaker processors through FullCompiler and saves the result to the output
 * dataset partition. Any throwable is stored through storeError and the process exits with status
 * 1.
 */
package com.daltetra.dip.shaker.sparkimpl

import com.daltetra.dip.shaker.model.{ScriptStep, ScriptUtils}
import com.daltetra.dip.spark._
import com.daltetra.dip.utils._
import org.apache.log4j.Logger
import org.apache.spark.SparkConf
import com.daltetra.dip.remoterun._
import scala.collection.JavaConversions._

object ShakerSparkEntryPoint extends com.daltetra.dip.spark.SparkSuicidalApp {
    val logger = Logger.getLogger("dku.spark.recipe.shaker")
    val runDir = getLocalRunFile(".").getAbsoluteFile

    try {
        com.daltetra.dip.utils.initializeApplication()

        ScriptStep.loadClass()

        val rdef  = getFromResourceOrFile[ShakerSparkRecipeDef](args(0))

        logger.info("Job definition:  " + JSON.prettyLog(rdef))

        val sparkConf = new SparkConf()

        // The metastore flag picks the Hive config: the global one together with the recipe's
        // database, or a local one rooted at the run directory.
        val (sc, ss, _) = if (rdef.useGlobalMetastore) {
            setupSparkSession(GlobalMetastoreHiveConfig("ShakerSparkEntryPoint"), Some(rdef.metastoreDatabase))
        } else {
            setupSparkSession(LocalMetastoreHiveConfig(runDir, "ShakerSparkEntryPoint"), None)
        }
        val dsc = DaltetraSparkContextBuilder.build()

        // Null partitions in the definition are passed as null, not as an empty list; var lets the
        // repartitioned DataFrame replace the input below.
        var (inputDF, mode) = dsc.getAsSampledDataFrame(ss, rdef.inputDataset.fullName, null, if (rdef.inputDataset.partitions == null) null else rdef.inputDataset.partitions.toList, null, null)
        logger.info(s"Input dataset: ${rdef.inputDataset.fullName} opened with mode ${mode} and ${inputDF.rdd.partitions.size} Spark partitions")

        inputDF = RepartitioningHelper.repartitionIfNeeded(inputDF, mode, rdef.sparkParams.readParams, rdef.inputDataset)

        val spc = new FullCompiler()
        val flatProcessorsList = ScriptUtils.getProcessorsFromSteps(rdef.expandedSteps).toList

        // Unlike ShakerApplier, this passes the input dataset's schema and takes the
        // native-processors flag from the definition.
        val outputDF = spc.apply(sc, ss, inputDF, Some(dsc.getDataset(rdef.inputDataset.fullName).getSchema), flatProcessorsList, rdef.resourceMapping.toMap, rdef.outputDatasetSchema, rdef.sparkParams.useNativeProcessors, runDir,rdef.recipeProjectKey)
        dsc.internalSave(rdef.outputDatasetFullName, outputDF, rdef.outputDatasetPartition)
        exitWhenDoneIfNeeded(sc)
    } catch {
        case t : Throwable =>
            storeError(t)
            System.exit(1)
    }
}
