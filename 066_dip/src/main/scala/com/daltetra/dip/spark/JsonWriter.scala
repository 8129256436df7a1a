/*
 * Writes a Spark DataFrame as JSON files to the root or partition path of a filesystem-backed
 * dataset. saveJsonDataset resolves the partition and has HDFSDatasetRDD.clearDataset clear the
 * target, which also yields the save mode. prepareSaveJsonDataset copies the handler's extra
 * settings into the Hadoop configurations. adaptDataFrame then casts columns whose type is not in
 * its keep-as-is list, and the result is saved in json format.
 */
package com.daltetra.dip.spark

import java.util.TimeZone

import com.daltetra.dip.datasets.DatasetHandler
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler
import com.daltetra.dip.partitioning.PartitionFactory
import com.daltetra.dss.spark.WriteMode.WriteMode
import org.apache.log4j.Logger
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._

object JsonWriter extends NativeFormatWriter{

  /**
   * Both branches return an empty map, so no writer options come from here; the only effect is
   * adding an HDFS-able handler's extra conf to the two Hadoop configurations.
   */
  def prepareSaveJsonDataset(handler: DatasetHandler, df: DataFrame): Map[String,String] = {
    handler match {
      case hdfsable: HDFSableDatasetHandler =>
        hdfsable.addExtraConf(df.sparkSession.sparkContext.hadoopConfiguration, true)
        hdfsable.addExtraConf(getSparkHadoopUtilConf, true)
        Map()
      case _ => Map()
    }
  }

  private val logger = Logger.getLogger("dku.spark.csv")

  // Maps types that the json writer can't handle (decimal, date, ...) to supported ones
  def adaptDataFrame(df: DataFrame, dssSchema: com.daltetra.dip.coremodel.Schema, isManaged: Boolean) = {
    var dssDataframe = df
    df.schema.foreach { field =>
        field.dataType match {
          case BooleanType => // OK
          case ByteType => // OK
          case ShortType => // OK
          case IntegerType => // OK
          case LongType => // OK
          case FloatType => // OK
          case DoubleType => // OK
          // DecimalType() matches every precision and scale, so all decimals are written as
          // doubles.
          case DecimalType() =>
            logger.debug("saving dataframe column " + field.name + " as double")
            // Cast to double
            dssDataframe = dssDataframe.withColumn(field.name, df.col(field.name).cast(DoubleType))
          case TimestampType => // OK
          case StringType => // OK
          case DateType =>
            val tzId = TimeZone.getDefault.getID
            logger.debug("saving dataframe column " + field.name + " as datetime with tz switch from " + tzId)
            import org.apache.spark.sql.functions._
            // Shift the date from UTC to the default timezone
            dssDataframe = dssDataframe.withColumn(field.name, from_utc_timestamp(df.col(field.name).cast(TimestampType), tzId))
          case ArrayType(elementType, _) => // OK
          case MapType(caseElementType, _, _) => // OK
          case StructType(fields) => // OK
          // Any type not matched above, such as binary, is cast to string unless it equals
          // datetimeNoTzDataType.
          case dataType =>
            // datetimes without timezone are kept as is, anything else is written as string
            if (dataType != datetimeNoTzDataType) {
              logger.debug("saving dataframe column " + field.name + " as string")
              dssDataframe = dssDataframe.withColumn(field.name, df.col(field.name).cast(StringType))
            }

        }
    }
    dssDataframe
  }

  def saveJsonDataset(handler: HDFSableDatasetHandler, df: DataFrame, partition: String, writeMode: WriteMode, apiTicket: String) = {
    val dataset = handler.getDataset()
    // With no partition, dssPartition stays null for clearDataset and the root path is the target.
    val dssPartition = if (partition != null) PartitionFactory.fromIdentifier(dataset.getPartitioningSchema, partition) else null
    // Clearing happens before the write, and the returned mode decides how Spark treats existing
    // files at the path.
    val saveMode = HDFSDatasetRDD.clearDataset(dataset, dssPartition, writeMode, apiTicket)
    val path = if (partition != null) {
      handler.getFullyQualifiedPartitionPath(dssPartition)
    } else {
      handler.getFullyQualifiedRootPath()
    }
    val options = prepareSaveJsonDataset(handler, df)
    val dssDataframe = adaptDataFrame(df, dataset.getSchema(), dataset.isManaged)
    logger.info("Saving dataframe as json to " + path)

    val dswBuilder = dssDataframe.write.mode(saveMode)
    // DataFrameWriter is mutable, so options applies to the same builder used on the next line.
    dswBuilder.options(options)
    dswBuilder.format("json").save(path)
  }
}
