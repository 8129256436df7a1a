/*
 * Writes a DataFrame to a dataset's storage with Spark's native Parquet writer.
 * prepareSaveParquetDataset maps the dataset's compression method to a Spark codec, sets that
 * codec and the row group size, and pushes the handler's extra Hadoop settings. saveParquetDataset
 * resolves the partition path and save mode and calls that preparation step. It then adapts each
 * column and writes with the returned options.
 */
package com.daltetra.dip.spark

import org.apache.spark.sql.{DataFrameWriter, DataFrame}
import com.daltetra.dip.datasets.DatasetHandler
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler
import com.daltetra.dip.coremodel._
import com.daltetra.dip.partitioning.PartitionFactory
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig
import com.daltetra.dss.spark.WriteMode.WriteMode

object ParquetWriter extends NativeFormatWriter {
  private val logger = org.apache.log4j.Logger.getLogger("dku.spark.parquet")

  /**
   * Always returns an empty map; the configuration it sets on the session and on Hadoop is what
   * the later write picks up.
   */
  def prepareSaveParquetDataset(handler:DatasetHandler, df:DataFrame) : Map[String, String] = {
    val dataset = handler.getDataset
    val parquetFormatConfig = dataset.getFormatParamsAs(classOf[ParquetFormatConfig])
    val parquetCompressionMethod = parquetFormatConfig.parquetCompressionMethod

    // A compression method outside these five would throw a MatchError here.
    val codec = parquetCompressionMethod match {
      case ParquetFormatConfig.CompressionMethod.UNCOMPRESSED => "uncompressed"
      case ParquetFormatConfig.CompressionMethod.SNAPPY => "snappy"
      case ParquetFormatConfig.CompressionMethod.GZIP => "gzip"
      case ParquetFormatConfig.CompressionMethod.LZO => "lzo"
      case ParquetFormatConfig.CompressionMethod.ZSTD => "zstd"
    }

    df.sparkSession.conf.set("spark.sql.parquet.compression.codec", codec)

    // Multiplying by 1024L makes the product a Long, which avoids Int overflow. For example, 128
    // MB gives 128 * 1024 * 1024 = 134217728 bytes.
    val blockSize = parquetFormatConfig.parquetBlockSizeMB * 1024L * 1024L // to bytes
    // This is stored in the shared SparkContext Hadoop configuration, so it stays set after this
    // call returns.
    df.sparkSession.sparkContext.hadoopConfiguration.setLong("parquet.block.size", blockSize) //  Parquet block size (row group size) in bytes.

    handler match {
      case hdfsable: HDFSableDatasetHandler =>
        hdfsable.addExtraConf(df.sparkSession.sparkContext.hadoopConfiguration, true)
        hdfsable.addExtraConf(getSparkHadoopUtilConf, true)
      case _ =>
    }

    Map.empty
  }

  def saveParquetDataset(handler:HDFSableDatasetHandler, df:DataFrame, partition:String, writeMode : WriteMode, apiTicket: String) : Unit = {

    val dataset = handler.getDataset
    // A null partition means an unpartitioned write: dssPartition stays null and the root path is
    // used.
    val dssPartition = if (partition != null) PartitionFactory.fromIdentifier(dataset.getPartitioningSchema, partition) else null
    val saveMode = HDFSDatasetRDD.clearDataset(dataset, dssPartition, writeMode, apiTicket)
    val path = if (partition != null) handler.getFullyQualifiedPartitionPath(dssPartition) else handler.getFullyQualifiedRootPath
    // Must run before parquet is called, because the codec and block size are read from
    // configuration at write time.
    val options = prepareSaveParquetDataset(handler, df)
    val dssDataframe = adaptDataFrame(df, dataset.getSchema, dataset.isManaged)
    logger.info("Saving dataframe as parquet to " + path)
    val dfwWriter : DataFrameWriter[_] = dssDataframe.write.mode(saveMode)
    dfwWriter.options(options)

    dfwWriter.parquet(path)
  }

  // Adapt each column
  def adaptDataFrame(df: DataFrame, dssSchema: Schema, isManaged: Boolean) = {
    var dssDataframe = df
    // Folds over the original schema's fields, and each call receives the previous result, so the
    // adaptations build on each other. An empty schema returns df unchanged.
    for (field <- df.schema) {
      dssDataframe = adaptDataFrameColumn(dssDataframe, field, dssSchema, isManaged)
    }

    dssDataframe
  }
}
