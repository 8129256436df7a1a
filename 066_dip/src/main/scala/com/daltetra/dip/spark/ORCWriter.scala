/*
 * Writes a DataFrame to a dataset's storage with Spark's native ORC writer. Both
 * prepareSaveORCDataset and saveORCDataset map the dataset's ORC compression setting to a Spark
 * codec name and set it on the SparkSession. They then push the handler's extra Hadoop settings.
 * saveORCDataset also resolves the target path and save mode and adapts each column before
 * writing. isORCOutputCompatible reports whether the dataset schema and the DataFrame schema pass
 * checkColumns.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig.CompressionMethod
import org.apache.spark.sql.DataFrame
import com.daltetra.dip.datasets.DatasetHandler
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler
import com.daltetra.dip.coremodel._
import com.daltetra.dip.partitioning.PartitionFactory
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig
import com.daltetra.dss.spark.WriteMode.WriteMode

object ORCWriter extends NativeFormatWriter {
  private val logger = org.apache.log4j.Logger.getLogger("dku.spark.orc")

  /**
   * Always returns an empty map; its real effect is the session and Hadoop configuration it
   * changes, so it must run before the DataFrame is written.
   */
  def prepareSaveORCDataset(handler:DatasetHandler, df:DataFrame) : Map[String, String] = {
    val dataset = handler.getDataset
    val orcFormatConfig = dataset.getFormatParamsAs(classOf[ORCFileFormatConfig])
    val compressionMethod = orcFormatConfig.compressionMethod

    // A compression method other than these three would throw a MatchError here.
    val codec = compressionMethod match {
      case CompressionMethod.NONE => "uncompressed"
      case CompressionMethod.SNAPPY => "snappy"
      case CompressionMethod.ZLIB => "zlib"
    }

    // This is a session-wide setting: it stays in force for later ORC writes in the same
    // SparkSession until it is set again.
    df.sparkSession.conf.set("spark.sql.orc.compression.codec", codec)

    // Only HDFS-backed handlers get their extra Hadoop settings applied; other handlers still get
    // the codec setting above.
    handler match {
      case hdfsable: HDFSableDatasetHandler =>
        hdfsable.addExtraConf(df.sparkSession.sparkContext.hadoopConfiguration, true)
        hdfsable.addExtraConf(getSparkHadoopUtilConf, true)
      case _ =>
    }

    Map.empty
  }

  /**
    * Checks whether the specified Daltetra dataset can be written using the native ORC writer
    */
  def isORCOutputCompatible(dataset: Dataset, df: DataFrame): Boolean = {

    // inStruct is false because these are top-level columns; a mismatch is logged and returns
    // false rather than throwing.
    if (!checkColumns(dataset.getSchema.getColumns, df.schema, inStruct = false)) {
      logger.info(s"Dataset ${dataset.getFullName} is not compatible with native ORC writer: incompatible schemas")
      return false
    }

    logger.info(s"Dataset ${dataset.getFullName} is compatible with native ORC writer")
    true
  }

  def saveORCDataset(handler: HDFSableDatasetHandler, df: DataFrame, partition: String, writeMode : WriteMode, apiTicket: String) {
    val dataset = handler.getDataset
    // A null partition means an unpartitioned write: dssPartition stays null and the root path is
    // used below.
    val dssPartition = if (partition != null) PartitionFactory.fromIdentifier(dataset.getPartitioningSchema, partition) else null
    // Runs before anything is written; its result becomes the Spark save mode of the final write.
    val saveMode = HDFSDatasetRDD.clearDataset(dataset, dssPartition, writeMode, apiTicket)
    val path = if (partition != null) handler.getFullyQualifiedPartitionPath(dssPartition) else handler.getFullyQualifiedRootPath
    val orcFormatConfig = dataset.getFormatParamsAs(classOf[ORCFileFormatConfig])
    val compressionMethod = orcFormatConfig.compressionMethod

    val codec = compressionMethod match {
      case CompressionMethod.NONE => "uncompressed"
      case CompressionMethod.SNAPPY => "snappy"
      case CompressionMethod.ZLIB => "zlib"
    }

    df.sparkSession.conf.set("spark.sql.orc.compression.codec", codec)
    // The handler's settings go into both the SparkContext's Hadoop configuration and the one from
    // getSparkHadoopUtilConf.
    handler.addExtraConf(df.sparkSession.sparkContext.hadoopConfiguration, true)
    handler.addExtraConf(getSparkHadoopUtilConf, true)

    val dssDataframe = adaptDataFrame(df, dataset.getSchema, dataset.isManaged)
    logger.info("Saving dataframe as ORC to " + path)
    dssDataframe.write.mode(saveMode).orc(path)
  }

  // Adapt each column
  def adaptDataFrame(df: DataFrame, dssSchema: Schema, isManaged: Boolean) = {
    // Folds over the original schema's fields, and each call receives the frame returned by the
    // previous one, so the changes build on each other. An empty schema returns df unchanged.
    var dssDataframe = df
    for (field <- df.schema) {
      dssDataframe = adaptDataFrameColumn(dssDataframe, field, dssSchema, isManaged)
    }

    dssDataframe
  }
}
