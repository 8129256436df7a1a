/*
 * Starts a Spark Structured Streaming query that writes a DataFrame into a dataset, choosing
 * between a direct file write and a remote sink. saveStreaming is the entry point: it adds
 * formatted time-partition columns and asks the storage-support checks whether the backend can be
 * written directly. On the direct path, saveStreamingToFS adapts the frame and sets the Spark file
 * format and path; otherwise saveStreamingToRemote targets a custom sink provider. saveStreaming
 * then adds partitioning, a checkpoint location, a query name, the output mode and a trigger
 * before starting the query.
 */
package com.daltetra.dip.spark.compat

import java.io.File

import com.daltetra.dip.coremodel.Dataset
import com.daltetra.dip.datasets.DatasetHandler
import com.daltetra.dip.datasets.fs._
import com.daltetra.dip.input.DatasetHandlerFactory
import com.daltetra.dip.input.formats.csv.CSVFormatConfig
import com.daltetra.dip.partitioning.TimeDimension.Period
import com.daltetra.dip.security.DSSAuthCtx
import com.daltetra.dip.spark._
import com.daltetra.dip.utils.JSON
import org.apache.log4j.Logger
import org.apache.spark.sql.streaming.{DataStreamWriter, Trigger}
import org.apache.spark.sql.{DataFrame, Row, functions => F}

import scala.collection.JavaConverters._

/**
  * Structured streaming dataset writer for various formats.
  */
object StructuredStreamingDatasetWriter {

    private val logger = Logger.getLogger("dku.spark.stream.dataset")

    /**
     * Derives one column per time partition dimension from the input's "time" column and names it
     * after the dimension, so the later partitionBy in saveStreaming finds matching columns. YEAR
     * yields an integer year; MONTH, DAY and HOUR yield strings with the patterns yyyy-MM,
     * yyyy-MM-dd and yyyy-MM-dd-HH. The source column is read from the original df, so it must be
     * present there.
     */
    def addTimePartitionFormattedColumn(df: DataFrame, dataset: Dataset) : DataFrame = {
        var partitionedDF = df
        dataset.getPartitioningSchema.getDimensionNames.asScala.foreach { dn =>
            val dimension = dataset.getPartitioningSchema.getDimension(dn)
            dimension match {
                case timeDimension: com.daltetra.dip.partitioning.TimeDimension =>
                    timeDimension.mappedPeriod match {
                        case Period.YEAR => partitionedDF = partitionedDF.withColumn(timeDimension.getName, F.year(df.col("time")))
                        case Period.MONTH => partitionedDF = partitionedDF.withColumn(timeDimension.getName, F.date_format(df.col("time"), "yyyy-MM"))
                        case Period.DAY => partitionedDF = partitionedDF.withColumn(timeDimension.getName, F.date_format(df.col("time"), "yyyy-MM-dd"))
                        case Period.HOUR => partitionedDF = partitionedDF.withColumn(timeDimension.getName, F.date_format(df.col("time"), "yyyy-MM-dd-HH"))
                    }
            }
        }
        partitionedDF
    }

    /**
     * Lets the format-specific writer reshape the frame against the dataset schema and managed
     * flag; CSV also receives its format parameters. Any format not listed is returned unchanged.
     */
    def adaptForFormat(df: DataFrame, dataset: Dataset) = {
        dataset.getFormatType match {
            case "parquet" => ParquetWriter.adaptDataFrame(df, dataset.getSchema, dataset.isManaged)
            case "orcfile" => ORCWriter.adaptDataFrame(df, dataset.getSchema, dataset.isManaged)
            case "json" => JsonWriter.adaptDataFrame(df, dataset.getSchema, dataset.isManaged)
            case "csv" => CsvWriter.adaptDataFrame(df, dataset.getSchema, dataset.isManaged, dataset.getFormatParamsAs(classOf[CSVFormatConfig]))
            case _ => df
        }
    }
    /**
     * Maps the dataset format to Spark's source name ("orcfile" becomes "orc") and applies the
     * options each writer prepares from the handler and frame. An unlisted format throws instead
     * of falling through.
     */
    def setFormat(handler: DatasetHandler, df: DataFrame, dsw: DataStreamWriter[Row], dataset: Dataset) : DataStreamWriter[Row] = {
        dataset.getFormatType match {
            case "parquet" =>
                val options = ParquetWriter.prepareSaveParquetDataset(handler, df)
                dsw.format("parquet").options(options)
            case "orcfile" =>
                val options = ORCWriter.prepareSaveORCDataset(handler, df)
                dsw.format("orc").options(options)
            case "json" =>
                val options = JsonWriter.prepareSaveJsonDataset(handler, df)
                dsw.format("json").options(options)
            case "csv" =>
                val options = CsvWriter.prepareSaveCsvDataset(handler, df)
                dsw.format("csv").options(options)
            case _ => throw new UnsupportedOperationException("Output format " + dataset.getFormatType + " not supported for SS")
        }
    }

    /**
     * Returns the StreamingQuery from start(), so the query is already running when this returns.
     */
    def saveStreaming(dataset: Dataset, df: DataFrame, outputMode: String, apiTicket: String) = {
        val logPrefix = s"saveStreaming ${dataset.getFullName}: "

        // Set only on the direct-write branches; it stays null when a backend check sends the
        // write to the remote sink, which later decides the checkpoint location.
        var dsh : DatasetHandler = null

        val dfWithTimeCols = if (dataset.getPartitioningSchema.isPartitioned) addTimePartitionFormattedColumn(df, dataset) else df

        // Each backend check returns a pair: a flag for whether a direct write is possible and a
        // reason used in the log message. A failed check switches to the remote sink; otherwise a
        // handler is built and cast to the backend's handler class.
        var dsw: DataStreamWriter[Row] = dataset.getType match {
            case "Filesystem" =>
                val fsAccessibility = StorageBackendsSupport.isFilesystemDatasetCompatible(dataset, df.sparkSession)
                // Unlike the other backends, this fallback is not logged.
                if (!fsAccessibility._1) saveStreamingToRemote(dfWithTimeCols, dataset, apiTicket)
                else {
                    dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)
                    saveStreamingToFS(dsh.asInstanceOf[FilesystemDatasetHandler], dfWithTimeCols, dataset, apiTicket)
                }
            case "HDFS" =>  val hdfsAccessibility = StorageBackendsSupport.isHDFSDatasetCompatible(dataset)
                if (!hdfsAccessibility._1) {
                    logger.info(s"Not using fast path for stream write with ${dataset.getType} dataset because ${hdfsAccessibility._2}")
                    saveStreamingToRemote(dfWithTimeCols, dataset, apiTicket)
                } else {
                    dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)
                    saveStreamingToFS(dsh.asInstanceOf[HDFSDatasetHandler], dfWithTimeCols, dataset, apiTicket)
                }
            case "S3" => val s3Accessibility = StorageBackendsSupport.isS3DatasetCompatible(dataset, DSSAuthCtx.newNone(), true)
                if (! s3Accessibility._1){
                    logger.info(s"Not using fast path for stream write with ${dataset.getType} dataset because ${s3Accessibility._2}")
                    saveStreamingToRemote(dfWithTimeCols, dataset, apiTicket)
                } else {
                    dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)
                    saveStreamingToFS(dsh.asInstanceOf[S3DatasetHandler], dfWithTimeCols, dataset, apiTicket)
                }
            case "GCS" => val gcsAccessibility = StorageBackendsSupport.isGCSDatasetCompatible(dataset, DSSAuthCtx.newNone(), true)
                if (!gcsAccessibility._1) {
                    logger.info(s"Not using fast path for stream write with ${dataset.getType} dataset because ${gcsAccessibility._2}")
                    saveStreamingToRemote(dfWithTimeCols, dataset, apiTicket)
                } else {
                    dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)
                    saveStreamingToFS(dsh.asInstanceOf[GCSDatasetHandler], dfWithTimeCols, dataset, apiTicket)
                }
            case "Azure" => val azureAccessibility = StorageBackendsSupport.isAzureDatasetCompatible(dataset, DSSAuthCtx.newNone(), true)
                if (!azureAccessibility._1){
                    logger.info(s"Not using fast path for stream write with ${dataset.getType} dataset because ${azureAccessibility._2}")
                    saveStreamingToRemote(dfWithTimeCols, dataset, apiTicket)
                } else {
                    dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)
                    saveStreamingToFS(dsh.asInstanceOf[AzureBlobDatasetHandler], dfWithTimeCols, dataset, apiTicket)
                }
            case _ => throw new UnsupportedOperationException("Output not supported in structured streaming")
        }

        // Partition the Dataset using Spark's partitioning
        dsw = if (dataset.getPartitioningSchema().isPartitioned()) {
            // Uses each dimension's getName, the same names addTimePartitionFormattedColumn gave
            // the new columns.
            val partitionColumnNames = dataset.getPartitioningSchema().getDimensionNames().asScala.map { pn => dataset.getPartitioningSchema().getDimension(pn).getName() }
            dsw.partitionBy(partitionColumnNames.toSeq: _*)
        } else dsw

        // Same root path resolution as in saveStreamingToFS; with a null handler it yields null.
        val rootPath = dsh match {
            case hlh : HDFSableDatasetHandler => hlh.getFullyQualifiedRootPath
            case afs : AbstractFSDatasetHandler => afs.getInformationalRootPath
            case _ => null
        }

        // With a handler, the checkpoint sits under the dataset root, even if saveStreamingToFS
        // fell back to the remote sink for format reasons. Without one, a local _spark_checkpoint
        // under the working directory is used only when the session has no checkpoint location
        // configured; otherwise Spark's setting applies.
        dsw = if (rootPath != null){
            dsw.option("checkpointLocation", s"$rootPath/_spark_checkpoint")
        } else if (df.sparkSession.conf.get("spark.sql.streaming.checkpointLocation", "").length == 0) {
            dsw.option("checkpointLocation", "file://" + new File(".", "_spark_checkpoint").getAbsolutePath())
        } else dsw

        // The query is named after the dataset and processes a micro-batch every 20 seconds in the
        // given output mode.
        dsw.queryName("streamToDs." + dataset.getFullName)
            .outputMode(outputMode)
            .trigger(Trigger.ProcessingTime("20 seconds"))
            .start()
    }

    /**
     * Checks format usability in the order CSV, JSON, Parquet, ORC; the first check that fails
     * logs its reason and returns the remote-sink writer instead. For each format only its own
     * check applies, since the is-format predicates select the dataset's format.
     */
    def saveStreamingToFS(dsh : AbstractFSDatasetHandler, df: DataFrame, dataset: Dataset, apiTicket: String): DataStreamWriter[Row] = {
        if (StdDaltetraSparkContext.isCsvDataset(dataset)) {
            val csvUsability = HadoopFormatsSupport.getCsvWriteUsability(dataset, df)
            if (!csvUsability._1) {
                logger.info(s"Not using fast path for stream write with ${dataset.getType}-${dataset.getFormatType} dataset because ${csvUsability._2}")
                return saveStreamingToRemote(df, dataset, apiTicket)
            }
        }
        if (StdDaltetraSparkContext.isJsonDataset(dataset)) {
            val jsonUsability = HadoopFormatsSupport.getJsonWriteUsability(dataset, df)
            if (!jsonUsability._1) {
                logger.info(s"Not using fast path for stream write with ${dataset.getType}-${dataset.getFormatType} dataset because ${jsonUsability._2}")
                return saveStreamingToRemote(df, dataset, apiTicket)
            }
        }
        if (StdDaltetraSparkContext.isParquetDataset(dataset)) {
            val parquetUsability = HadoopFormatsSupport.getParquetWriteUsability(dataset, df)
            if (!parquetUsability._1) {
                logger.info(s"Not using fast path for stream write with ${dataset.getType}-${dataset.getFormatType} dataset because ${parquetUsability._2}")
                return saveStreamingToRemote(df, dataset, apiTicket)
            }
        }
        if (StdDaltetraSparkContext.isORCDataset(dataset)) {
            val orcUsability = HadoopFormatsSupport.getORCWriteUsability(dataset, df)
            if (!orcUsability._1) {
                logger.info(s"Not using fast path for stream write with ${dataset.getType}-${dataset.getFormatType} dataset because ${orcUsability._2}")
                return saveStreamingToRemote(df, dataset, apiTicket)
            }
        }
        logger.info(s"Use fast path for stream write with ${dataset.getType}-${dataset.getFormatType} dataset")

        // Handlers that are HDFS-able give a fully qualified root path and are tested first; other
        // filesystem handlers give an informational root path.
        val rootPath = dsh match {
            case hlh : HDFSableDatasetHandler => hlh.getFullyQualifiedRootPath
            case afs : AbstractFSDatasetHandler => afs.getInformationalRootPath
            case _ => null
        }

        // The frame is adapted before writeStream, and the same adapted frame goes to setFormat so
        // the writer options match the columns actually written.
        val finalDF = adaptForFormat(df, dataset)
        val dsw = finalDF.writeStream
        setFormat(dsh, finalDF, dsw, dataset).option("path", rootPath)
    }

    /**
     * Writes through the sink provider named by its class, passing the dataset's full name, its
     * schema serialized to JSON and the apiTicket string as options. No path is set, so the sink
     * locates the dataset from these options alone.
     */
    def saveStreamingToRemote(df: DataFrame, dataset: Dataset, apiTicket: String): DataStreamWriter[Row] = {
        val dsFullName = dataset.getFullName
        val dsSchema = dataset.getSchema
        df.writeStream.format("com.daltetra.dip.spark.compat.RemoteDatasetSinkProvider")
            .option("apiTicket", apiTicket)
            .option("datasetFullName", dsFullName)
            .option("datasetSchema", JSON.json(dsSchema))

    }
}
