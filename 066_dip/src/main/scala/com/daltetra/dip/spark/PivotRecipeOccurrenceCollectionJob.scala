/*
 * Runs as a standalone Spark driver that collects the key-column values returned by pivot modality
 * queries. The single argument names a descriptor. The descriptor chooses a global or local Hive
 * metastore, the input dataset and the SQL queries. The input DataFrame is opened, optionally
 * repartitioned and registered as a temp table before any query runs. Each query's rows are
 * collected and stored together as results.json, and any failure is stored as the error before
 * exiting with status 1.
 */
package com.daltetra.dip.spark

import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql
import org.apache.log4j.Logger
import com.daltetra.dip.remoterun
import com.daltetra.dip.remoterun.exitWhenDoneIfNeeded
import com.daltetra.dip.dataflow.exec.pivot.{PivotRecipeModalityCollectionJobDef, PivotRecipeModalityCollectionJobResult}
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeModalityCollectionJobResult.{PivotRecipeModalityCollectionResult}
import com.daltetra.dip.utils.{JSON, initializeApplication, registerTempTableProperly}
import scala.collection.JavaConverters._

object PivotRecipeModalityCollectionJob {
  private[this] val logger = Logger.getLogger("dku.spark.recipe.pivot")

  def main(args: Array[String]) {
    // Exactly one argument, the descriptor path or resource name, is required; otherwise usage is
    // printed and the process exits with status 1 before Spark starts.
    if (args.size != 1) {
      System.err.println("usage: PivotRecipeModalityCollectionJob DESCRIPTOR_FILE")
      System.exit(1)
    }

    val runDir = remoterun.getLocalRunFile(".").getAbsoluteFile

    try {
      initializeApplication()

      logger.info("Reading job descriptor")
      val desc = remoterun.getFromResourceOrFile[PivotRecipeModalityCollectionJobDef](args(0))

      logger.info("Creating Spark context")
      val (sc, ss, _) = if (desc.useGlobalMetastore) {
        setupSparkSession(GlobalMetastoreHiveConfig("PivotRecipeModalityCollectionJob"), Some(desc.metastoreDatabase))
      } else {
        setupSparkSession(LocalMetastoreHiveConfig(runDir, "PivotRecipeModalityCollectionJob"), None)
      }
      import ss.implicits._

      val dsc = new StdDaltetraSparkContext()

      logger.info("Opening input datasets: ")

      val input = desc.input
      logger.info(s"Opening : ${input.fullName} with parts ${input.partitions}")
      var df: DataFrame = null

      df = dsc.internalGetDataFrame(ss, input.fullName)

      val readParams = desc.readParams.getReadParams(input.ref)
      // Both branches repartition whenever the requested count exceeds 1; mightNeedRepartitioning
      // only decides whether a warning is logged first.
      if (input.mightNeedRepartitioning && readParams.repartition > 1) {
        df = df.repartition(readParams.repartition)
      } else if (readParams.repartition > 1) {
        logger.warn("Asked to repartition a non-HDFS dataset")
        df = df.repartition(readParams.repartition)
      }

      // This must run before the queries below, because they read the input through this table
      // name.
      if (input.registerAsTempTable) {
        registerTempTableProperly(df, input.tableName)
      }

      val results = new PivotRecipeModalityCollectionJobResult()
      desc.modalityCollectionDefs.asScala.foreach{ modalityCollectionDef =>
        def keyValuesExtract(row: Row): List[String] = {
          // Null cells become null entries instead of failing on toString, so a row (null, 3)
          // yields [null, "3"].
          row.toSeq.map(Option(_).map(_.toString).getOrElse(null)).toList // to support null values in the key
        }

        logger.info(s"Building result of query: ${modalityCollectionDef.sqlQuery}")
        val result = ss.sql(modalityCollectionDef.sqlQuery)
        val keyColumns = modalityCollectionDef.keyColumns.asScala
        val modalityCollectionResult = new PivotRecipeModalityCollectionResult()
        modalityCollectionResult.pivotIndex = modalityCollectionDef.pivotIndex
        // Backticks make each key column name match literally, even with dots or spaces. collect()
        // pulls every result row to the driver as a list of strings in key column order.
        modalityCollectionResult.modalities =  result
          .select(keyColumns.map(n => sql.functions.col(s"`$n`")).toSeq:_*)
          .rdd.map(r => keyValuesExtract(r).asJava).collect().toList.asJava
        results.modalityCollectionResults.add(modalityCollectionResult)
      }

      logger.info(s"Collected ${JSON.prettyLog(results)}")
      remoterun.storeJsonResult("results.json", results)

      /* ************* Exit ***************** */
      exitWhenDoneIfNeeded(sc)

    } catch {
      case t: Throwable =>
        remoterun.storeError(t)
        System.exit(1)
    }
  }
}
