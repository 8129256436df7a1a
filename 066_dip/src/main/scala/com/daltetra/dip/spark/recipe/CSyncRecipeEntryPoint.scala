/*
 * Runs a streaming copy job: reads a job definition from the first argument, opens a Spark session
 * on a global or local metastore, and appends the input stream to one output. It blocks until the
 * query ends, and any failure is stored and exits with status 1.
 */
package com.daltetra.dip.spark.recipe;

import com.daltetra.dip.remoterun._
import com.daltetra.dip.spark._
import com.daltetra.dip.streaming.crecipes.sync.{SparkCSyncRecipeDef}
import com.daltetra.dip.utils._
import com.daltetra.dss.spark._
import org.apache.log4j.Logger
import org.apache.spark.SparkConf

/**
 * Entry point for CSync recipe
 */
object CSyncRecipeEntryPoint extends SparkSuicidalApp with DaltetraSparkContextListener {
	val logger = Logger.getLogger("dku.spark.recipe.csync");
	val runDir = getLocalRunFile(".").getAbsoluteFile();

	try {
		initializeApplication()
		val rdef = getFromResourceOrFile[SparkCSyncRecipeDef](args(0))
		logger.info(s"Job definition:  ${JSON.prettyLog(rdef)}")

		val sparkConf = new SparkConf()
		// The metastore database is passed only in the global-metastore case.
		val (sc, ss, _) = if (rdef.useGlobalMetastore) {
			setupSparkSession(GlobalMetastoreHiveConfig("CSyncRecipeEntryPoint"), Some(rdef.metastoreDatabase))
		} else {
			setupSparkSession(LocalMetastoreHiveConfig(runDir, "CSyncRecipeEntryPoint"), None)
		}

		val dsc = DaltetraSparkContextBuilder.build()
		val df = dsc.getStream(rdef.input.ref)
		// A dataset output wins when both outputs are set. If neither is set, the throw is caught
		// below.
		val query = if (rdef.outputDS != null) {
			dsc.saveStreamingQueryToDataset(rdef.outputDS.ref, df, false, "append")
		} else if (rdef.outputSE != null)  {
			dsc.saveStreamingQueryToStreamingEndpoint(rdef.outputSE.ref, df, false, "append")
		} else {
			throw new IllegalArgumentException("No output")
		}
		streamCompat.awaitTermination(query)
		exitWhenDoneIfNeeded(sc)
	} catch {
		case t: Throwable =>
			storeError(t)
			System.exit(1)
	}
}
