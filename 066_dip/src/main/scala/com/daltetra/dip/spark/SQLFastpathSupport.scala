/*
 * Writes a Spark DataFrame into a SQL table dataset over JDBC. saveSQLDataset first asks the
 * backend to prepare the table for the given partition and write mode. It then uses
 * fixupPartitioning to add constant partition columns the DataFrame lacks, merges connection and
 * dataset options, and appends through Spark's JDBC writer. clearPartitioningColumn is the reverse
 * helper: it drops any partition dimension columns a DataFrame carries.
 */
package com.daltetra.dip.spark

import scala.collection.JavaConverters.{asScalaBufferConverter, asScalaSetConverter, mapAsScalaMapConverter}

import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions.lit

import com.daltetra.dip.CodedRuntimeException
import com.daltetra.dip.coremodel.Dataset
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler
import com.daltetra.dip.partitioning.PartitionFactory
import com.daltetra.dip.sql.queries.ExpressionUtils
import com.daltetra.dip.datasets.DatasetCodes
import com.daltetra.dss.spark.WriteMode.WriteMode
import com.daltetra.dss.spark.WriteMode
import com.daltetra.dip.coremodel.InfoMessage

object SQLFastpathSupport {
  private val logger = Logger.getLogger("dku.spark.sql")

  /**
   * Parquet and orcfile datasets get Append; any other format type, including a null one, gets
   * Overwrite.
   */
  def getTemporaryWriteMode(dataset: Dataset) = {
    if (dataset.getFormatType == "parquet" || dataset.getFormatType == "orcfile") {
      WriteMode.Append
    } else {
      WriteMode.Overwrite
    }
  }

  def fixupPartitioning(dataset: Dataset, dataFrame: DataFrame, partition: String) = {
    val partitioningSchema = dataset.getPartitioningSchema
    // The fixup runs only when the column counts differ, so a DataFrame with the same number of
    // columns but different names is returned unchanged.
    if (partitioningSchema.isPartitioned() && dataFrame.schema.length != dataset.getSchema().columns.size) {
      // Add the partition columns back in when the dataframe lacks them
      val targetPartition = PartitionFactory.fromIdentifier(partitioningSchema, partition)
      val dataFrameColumns = dataFrame.schema.fields.map(_.name).toSet
      val datasetColumns = dataset.getSchema().getColumns().asScala.map(_.getName).toSet
      val partitioningColumns = targetPartition.getDimensionValues().asScala.map(_._1).toSet
      val addableColumns = partitioningColumns -- dataFrameColumns
      // Each column to add must exist in the dataset schema, because its type is read from there
      // below; otherwise a coded configuration error names the absent columns.
      val missingDatasetColumns = addableColumns -- datasetColumns
      if (!missingDatasetColumns.isEmpty) {
         throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, s"Dataset '${dataset.getName}' does not contain the partitioning column(s): ${missingDatasetColumns.mkString(", ")}");
      }
      // Each absent dimension becomes a constant column: its value from the partition identifier
      // is rendered as a string for the column's type, then cast to the Spark type derived from
      // that column.
      val dfWithPartitionColumns = addableColumns.foldLeft(dataFrame) { (df, dimensionName) =>
        val dimensionValue = targetPartition.getDimensionValues().get(dimensionName)
        val partitionColumn = dataset.getSchema.getColumn(dimensionName)
        val partitionValue = ExpressionUtils.getStringForDimensionValue(dimensionValue, partitionColumn.getType)
        val dataType = dkuToSpark(partitionColumn).dataType
        df.withColumn(dimensionName, lit(partitionValue).cast(dataType))
      }
      dfWithPartitionColumns
    } else {
      dataFrame
    }
  }

  def clearPartitioningColumn(dataset: Dataset, dataFrame: DataFrame) = {
    val partitioningSchema = dataset.getPartitioningSchema
    if (partitioningSchema.isPartitioned()) {
      val dataFrameColumns = dataFrame.schema.fields.map(_.name).toSet
      // Only dimension names actually present in the DataFrame are dropped; if there are none, the
      // DataFrame is returned as is.
      val partitioningColumns = partitioningSchema.getDimensionNames().asScala.toSet.filter(p => dataFrameColumns.contains(p))
      if (partitioningColumns.isEmpty) {
        dataFrame
      } else {
        dataFrame.drop(partitioningColumns.toSeq: _*)
      }
    } else {
      dataFrame
    }
  }

  def saveSQLDataset(datasetHandler: AbstractSQLTableDatasetHandler, dataFrame: DataFrame, partition: String, writeMode : WriteMode, apiTicket : String) {
    val dataset = datasetHandler.getDataset
    // The backend command has to run before the write because it prepares the table according to
    // writeMode; the Spark write itself always appends.
    StdDaltetraSparkContext.executeCommand[InfoMessage.InfoMessages](
      "datasets/prepare-sql-table-for-write/",
      Map(
          "projectKey" -> dataset.getProjectKey(),
          "datasetName" -> dataset.getName(),
          "partition" -> partition,
          "writeMode" -> writeMode.toString()
          ),
          apiTicket
    );

    // Attach the partitioning columns to the dataframe, if the dataframe did not provide the column
    val df = fixupPartitioning(dataset, dataFrame, partition)

    val connData = datasetHandler.getConnectionData
    val dialect = connData.getDialect
    // Spark JDBC connection info, including credentials
    val connectionInfo = connData.getSparkConnectionInfo(datasetHandler.getAuthCtx, dataset.getProjectKey)
    // From connection
    val connectionOptions = connectionInfo.properties.stringPropertyNames().asScala.map(n => n.toString -> connectionInfo.properties.getProperty(n).toString).toMap
    // From dataset
    val datasetOptions = datasetHandler.getSparkConnectionInfo().asScala
    // In the write case, partitionColumn, lowerBound and upperBound are forbidden
    val writeForbiddenOptions = List("partitionColumn", "lowerBound", "upperBound")
    // Connection pairs come before dataset pairs, so when a key appears in both, toMap keeps the
    // dataset's value.
    val allOptions = (connectionOptions.toSeq ++ datasetOptions.toSet).filter(e => !writeForbiddenOptions.contains(e._1)).toMap // toMap removes duplicates
    var allOptionsWithNumPartitions: Map[String, String] = null
    // A missing numPartitions counts as 0 and leaves the options untouched. A negative value is
    // replaced by spark.executor.instances, which defaults to 1; for example, -1 with 4 executors
    // becomes "4". A non-integer value makes toInt throw.
    if (allOptions.getOrElse("numPartitions", "0").toInt < 0) { // negative numPartitions: use the number of executors instead
      val numExecutors = df.sparkSession.sparkContext.getConf.get("spark.executor.instances", "1").toInt
      allOptionsWithNumPartitions = allOptions.filter(kv => !("numPartitions".equals(kv._1))).toSeq ++ List(("numPartitions", s"${numExecutors}")) toMap
    } else {
      allOptionsWithNumPartitions = allOptions
    }
    // url, driver and dbtable are set after the merged options, so they replace any same-named
    // keys from the connection or the dataset.
    df.write.format("jdbc")
          .options(allOptionsWithNumPartitions)
          .option("url", connectionInfo.url)
          .option("driver", connectionInfo.driver)
          .option("dbtable", dialect.getQuotedTableFullName(datasetHandler.getResolvedTable))
          .mode(SaveMode.Append)
          .save()
        }
}
