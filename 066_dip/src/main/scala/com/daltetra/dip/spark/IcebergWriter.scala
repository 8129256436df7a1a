/*
 * Writes a Spark DataFrame into the Iceberg table behind a dataset. The target partition is
 * resolved first, then columns are adapted to the dataset schema and partition values are added. A
 * backend command prepares the table before any Spark settings change. The handler's extra
 * settings are then split: catalog settings go to the active SQL conf, and Hadoop settings go to
 * two Hadoop configurations. Finally the DataFrameWriterV2 appends or overwrites according to the
 * write mode.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.coremodel.{InfoMessage, Schema}
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler
import com.daltetra.dip.partitioning.{Partition, PartitionFactory}
import com.daltetra.dip.sql.SparkSQLDialect
import com.daltetra.dip.sql.queries.ExpressionUtils
import com.daltetra.dss.spark.WriteMode
import com.daltetra.dss.spark.WriteMode.WriteMode
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConverters._
import org.apache.spark.sql.internal.SQLConf

/**
  * functions to write iceberg datasets
  */
object IcebergWriter extends NativeFormatWriter {
  private val logger = Logger.getLogger("dku.spark.context")

  /**
   * A null partition identifier means the write is not partitioned, so Partition.newNP is used and
   * the partition parameter sent to the backend is null.
   */
  def saveIcebergDataset(datasetHandler: IcebergDatasetHandler, df: DataFrame, partition: String, writeMode: WriteMode, apiTicket: String): Unit = {
    val dataset = datasetHandler.getDataset
    val dssPartition = if (partition != null) PartitionFactory.fromIdentifier(dataset.getPartitioningSchema, partition) else Partition.newNP
    val dssDataframe = addPartitionValues(adaptDataFrame(df, dataset.getSchema, dataset.isManaged), dataset, dssPartition)

    val params = Map("projectKey" -> dataset.getProjectKey, "datasetName" -> dataset.getName, "partition" -> partition, "writeMode" -> writeMode.toString)
    // The backend prepares the table before the session is reconfigured and before any data is
    // written.
    StdDaltetraSparkContext.executeCommand[InfoMessage.InfoMessages]("datasets/prepare-iceberg-table-for-write/", params, apiTicket)

    logger.info("Prepare sqlcontext for iceberg write")

    val extraConf = datasetHandler.getExtraConf().asScala
    // Keys prefixed with spark.hadoop. go to Hadoop configuration with the prefix stripped, so
    // spark.hadoop.fs.a becomes fs.a; every other key is set on SQLConf as-is.
    val (extraHadoopConf, extraCatalogConf) = extraConf.partition(p => p.name.startsWith("spark.hadoop."))

    val sqlConf = SQLConf.get
    extraCatalogConf.foreach {
      p => sqlConf.setConfString(p.name, p.value)
    }
    val hadoopConfiguration = dssDataframe.sparkSession.sparkContext.hadoopConfiguration
    // Each Hadoop setting is written to both the SparkContext configuration and the one from
    // getSparkHadoopUtilConf.
    val hadoopConfiguration2 = getSparkHadoopUtilConf
    extraHadoopConf.foreach {
      p =>
        val key = p.name.substring("spark.hadoop.".length)
        hadoopConfiguration.set(key, p.value)
        hadoopConfiguration2.set(key, p.value)
    }

    // for JDBC-like catalogs, the driver needs to be loaded beforehand
    StorageBackendsSupport.preloadDriverForIcebergJDBC(datasetHandler)

    val qualifiedTable = datasetHandler.getResolvedTableChunks.asScala.toList
    // Chunks are backtick-quoted and dot-joined, so chunks cat, db, tbl give `cat`.`db`.`tbl`.
    val quotedQualifiedTable = qualifiedTable.map(x => s"`$x`").mkString(".")
    logger.info(s"Save Iceberg table $quotedQualifiedTable")

    val dfWriter = dssDataframe.writeTo(quotedQualifiedTable)

    writeMode match {
      case WriteMode.Append => {
        dfWriter.append()
      }
      case WriteMode.Overwrite => {
        // For unpartitioned or all-partition writes, overwritePartitions dynamically replaces only
        // the table partitions that receive rows from this DataFrame.
        if (dssPartition.isNP || dssPartition.isAll) {
          dfWriter.overwritePartitions()
        } else {
          val scheme = dataset.getPartitioningSchema
          val partitions = new java.util.ArrayList[com.daltetra.dip.partitioning.Partition]
          partitions.add(dssPartition)
          val partitionFilterExpr = ExpressionUtils.getFSLikePartitionFilterClauseForSpark(scheme, dataset, partitions, dataset.isManaged)
          // A null clause means no dataset column maps to the partitioning dimensions, so the
          // write fails instead of overwriting without a filter.
          if (partitionFilterExpr == null)
            throw new IllegalArgumentException("Cannot filter iceberg dataset write, no corresponding column(s) found for partitioning dimension(s).")
          // The clause is rendered as Spark SQL text and parsed back with expr, so only rows
          // matching this partition are replaced.
          val partitionFilter = partitionFilterExpr.toSQL(new SparkSQLDialect())
          logger.info(s"Filtering iceberg dataset write with $partitionFilter")
          dfWriter.overwrite(expr(partitionFilter))
        }
      }
    }
  }

  // Adapts each column of the dataframe to the DSS schema
  def adaptDataFrame(df: DataFrame, dssSchema: Schema, isManaged: Boolean) = {
    // Each column's adaptation receives the DataFrame produced by the previous one, so the changes
    // accumulate.
    var dssDataframe = df
    df.schema.foreach { field =>
      dssDataframe = adaptDataFrameColumn(dssDataframe, field, dssSchema, isManaged)
    }
    dssDataframe
  }

}
