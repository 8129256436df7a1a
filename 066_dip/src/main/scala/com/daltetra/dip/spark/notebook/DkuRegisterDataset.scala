/*
 * Opens a dataset as a Spark DataFrame and registers it under a temp table name, returning a fixed
 * status string without running any Spark job.
 */
package com.daltetra.dip.spark.notebook

import com.daltetra.dip.spark.SparkJobExecEnv
import com.daltetra.dip.utils.JSON
import com.daltetra.dip.utils.registerTempTableProperly
import DkuSparkSQLContext._
import org.apache.spark.SparkContext

class DkuRegisterDataset(hiveDB: String, datasetFullName: String, tableName: String, datasetEnv: String) {
  private var partitions: Option[List[String]] = None

  /**
   * Wraps the argument in Some, so an explicit null becomes Some(null) and orNull later passes
   * null; the primary constructor leaves partitions as None.
   */
  def this(hiveDB: String, datasetFullName: String, tableName: String, datasetEnv: String, partitions: List[String] = null) {
    this(hiveDB, datasetFullName, tableName, datasetEnv)
    this.partitions = Some(partitions)
  }

  def doRegisterDataset(sc: SparkContext): String = {
    logger.info("Opening : " + datasetFullName + " as " + tableName)

    DkuSparkSQLContext.init(sc, useGlobalMetastore = true, Option(hiveDB))
    // The SQL context is initialised before the execution environment is loaded in the driver and
    // the DataFrame is requested.
    JSON.parse(datasetEnv, classOf[SparkJobExecEnv]).loadInDriver()
    val df = dsc.internalGetDataFrame(DkuSparkSQLContext.ss, datasetFullName, partitions.orNull)
    registerTempTableProperly(df, tableName)

    // no df.count here which would trigger a spark job, and make the operation quite longer
    "registered"
  }
}
