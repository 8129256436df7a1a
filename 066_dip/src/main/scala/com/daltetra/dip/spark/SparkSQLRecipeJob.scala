/*
 * Runs a SQL recipe on Spark. It reads a job descriptor and builds a session on either a global
 * metastore database or a local metastore under the run directory. It then opens each input, runs
 * the pre-queries, runs one query per output and saves its result, and finally runs the
 * post-queries, returning the SparkContext.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.SparkSQLLikeJob
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeJobDef
import com.daltetra.dip.remoterun
import org.apache.log4j.Logger
import org.apache.spark.SparkContext

import scala.collection.JavaConverters._

object SparkSQLRecipeJob extends SparkSQLLikeJob {
  override protected val logger = Logger.getLogger("dku.spark.recipe.sql")
  override def run(descFilePath: String): SparkContext = {
    logger.info("Reading job descriptor")

    val desc = remoterun.getFromResourceOrFile[SparkSQLQueryRecipeJobDef](descFilePath)

    logger.info("Creating Spark context")

    val (sc, ss, _) =
      if (desc.useGlobalMetastore) {
        setupSparkSession(GlobalMetastoreHiveConfig("SparkSQLRecipeJob"), Some(desc.metastoreDatabase))
      } else {
        setupSparkSession(LocalMetastoreHiveConfig(runDir, "SparkSQLRecipeJob"), None)
      }

    val dsc = new StdDaltetraSparkContext

    logger.info("Opening input datasets: ")
    // Every input is opened before any query runs, and all inputs use the same read parameters.
    for (input <- desc.inputs.asScala) {
      openInputDataset(sc, ss, dsc, input, desc.readParams)
    }

    logger.info(s"Executing prequeries (${desc.preQueries.size} of them)")
    for (preQuery <- desc.preQueries.asScala) {
      logger.info("Executing pre-query: " + preQuery)
      ss.sql(preQuery)
    }

    // Outputs are built one after another in descriptor order; each result shares the writeSchema
    // flag but keeps its own partition and write mode.
    for (output <- desc.outputs.asScala) {
      logger.info("Building result of query: " + output.sqlQuery)
      val result = ss.sql(output.sqlQuery)
      saveOutputDataset(dsc, result, output.outputFullName, output.outputPartition, desc.writeSchema, output.writeMode)
    }

    logger.info(s"Executing post-queries (${desc.postQueries.size} of them)")
    for (postQuery <- desc.postQueries.asScala) {
      logger.info("Executing pre-query: " + postQuery)
      ss.sql(postQuery)
    }

    sc
  }


}
