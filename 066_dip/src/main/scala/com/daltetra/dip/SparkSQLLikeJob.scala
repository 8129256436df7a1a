/*
 * Runs a Spark job from the command line: it checks for exactly one descriptor-path argument,
 * initializes the application, calls the implementer's `run`, then lets `remoterun` decide whether
 * to stop Spark and exit. Any failure is written out as an error file through `remoterun`. When
 * the driver-class probe succeeds, the throwable is rethrown; otherwise the JVM exits with status
 * 1. The shared helpers open an input dataset as a possibly sampled DataFrame, repartition it, and
 * optionally register it as a temp table. They also save an output, writing its schema first when
 * asked.
 */
package com.daltetra.dip

import com.daltetra.dip.output.Output.WriteMode
import com.daltetra.dip.spark.{FlowDatasetRef, InputDatasetsReadParams, RepartitioningHelper, StdDaltetraSparkContext}
import com.daltetra.dip.utils._
import com.daltetra.dss.spark.DaltetraSparkContext
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, SparkSession}
import scala.collection.JavaConverters._

trait SparkSQLLikeJob {
  protected val logger: Logger
  /**
   * Resolved only on first access, from the remote run's working directory ".", and made absolute.
   */
  lazy protected val runDir = remoterun.getLocalRunFile(".").getAbsoluteFile()

  def run(descFilePath: String): SparkContext
  
  def main(args: Array[String]): Unit = {
    // A wrong argument count prints usage and exits with status 1 before any initialization or
    // error-file handling.
    if (args.size != 1) {
      System.err.println("usage: " + getClass.getSimpleName + " DESCRIPTOR_FILE")
      System.exit(1)
    }

    try {
      initializeApplication()

      val sc = this.run(args(0))

      // This may stop the context and exit with status 0; otherwise `main` simply returns.
      remoterun.exitWhenDoneIfNeeded(sc)

    } catch {
      case t: Throwable => {
        remoterun.storeError(t)
        // On that driver the error is rethrown after being stored, so the JVM is not killed;
        // everywhere else the process exits with status 1.
        if (remoterun.isDatabricks) {
          logger.info("Job failed but not exiting (Databricks)", t)
          throw t
        } else {
          System.exit(1)
        }
      }
    }
  }

  protected def openInputDataset(sc: SparkContext, ss: SparkSession, dsc: StdDaltetraSparkContext, input: FlowDatasetRef, allReadParams: InputDatasetsReadParams): DataFrame = {
    logger.info(s"Opening input dataset: ${input.fullName} with partitionss ${input.partitions}")
    // A null partition list is passed on as null rather than converted; `var` lets the
    // repartitioned frame replace the one read here.
    var (df, mode) = dsc.getAsSampledDataFrame(ss, input.fullName, null, if (input.partitions == null) null else input.partitions.asScala.toList, null, null)
    logger.info(s"Input dataset: ${input.fullName} opened with mode $mode and ${df.rdd.partitions.length} Spark partitions")
    // The read mode reported by the sampled read is passed along with the read params so the
    // helper can choose whether to repartition.
    df = RepartitioningHelper.repartitionIfNeeded(df, mode, allReadParams, input)
    if (input.registerAsTempTable) {
      registerTempTableProperly(df, input.tableName)
    }
    df
  }

  protected def saveOutputDataset(dsc: DaltetraSparkContext, df: DataFrame, fullName: String, partition: String, writeSchema: Boolean, writeMode: WriteMode): Unit = {
    if (writeSchema) {
        logger.info("Setting output dataset schema")
        dsc.writeSchema(fullName, df)
    }
    logger.info("Executing query and saving output dataset")
    // Only `WriteMode.APPEND` maps to `Append`; any other mode overwrites the target.
    dsc.internalSave(fullName, df, partition, if (writeMode == WriteMode.APPEND) com.daltetra.dss.spark.WriteMode.Append else com.daltetra.dss.spark.WriteMode.Overwrite)
  }
}
