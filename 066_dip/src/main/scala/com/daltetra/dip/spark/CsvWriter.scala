package com.daltetra.dip.spark

import com.daltetra.dip.datasets.{Type, DatasetHandler}
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler
import com.daltetra.dip.input.formats.csv.CSVFormatConfig.{DateSerializationFormat, CSVStyle}
import com.daltetra.dip.input.formats.csv.CSVFormatConfig
import com.daltetra.dip.partitioning.PartitionFactory
import com.daltetra.dss.spark.WriteMode.WriteMode
import org.apache.spark.sql.functions._
import org.apache.log4j.Logger
import org.apache.spark.sql.types._
import org.apache.spark.sql.DataFrame

import com.daltetra.dip.spark.compat.dku_to_json

object CsvWriter extends NativeFormatWriter {
    private val logger: Logger = Logger.getLogger("dku.spark.csv")

    def prepareSaveCsvDataset(handler : DatasetHandler, df : DataFrame): Map[String, String] = {
        val dataset = handler.getDataset
        handler match {
            case hdfsable : HDFSableDatasetHandler =>
                hdfsable.addExtraConf(df.sparkSession.sparkContext.hadoopConfiguration, true)
                hdfsable.addExtraConf(getSparkHadoopUtilConf, true)
            case _ =>
        }
        val csvFormatConfig = dataset.getFormatParamsAs(classOf[CSVFormatConfig])
        val options = collection.mutable.Map.empty[String, String]

        if ("gz" == csvFormatConfig.compress) {
            options += ("codec" -> "gzip")
        }
        if (csvFormatConfig.parseHeaderRow) {
            options += ("header" -> "true")
        }

        options += ("emptyValue" -> "")

        options += ("sep" -> csvFormatConfig.getSeparatorChar.toString)

        options += ("timestampNTZFormat" -> "yyyy-MM-dd HH:mm:ss[.SSS]")

        csvFormatConfig.style match {
            case CSVStyle.EXCEL =>
                options += ("quote" -> csvFormatConfig.getQuoteChar.toString)
                options += ("escape" -> csvFormatConfig.getQuoteChar.toString)
            case CSVStyle.UNIX =>
                options += ("quote" -> csvFormatConfig.getQuoteChar.toString)
                options += ("escape" -> csvFormatConfig.getEscapeChar.toString)
            case CSVStyle.ESCAPE_ONLY_NO_QUOTE =>
                options += ("escape" -> csvFormatConfig.getEscapeChar.toString)
                options += ("quoteMode" -> "NONE")
                options += ("quote" -> "\u0000")
            case CSVStyle.NO_ESCAPE_NO_QUOTE =>
                options += ("quoteMode" -> "NONE")
                options += ("escape" -> "")
                options += ("quote" -> "\u0000")
        }

        csvFormatConfig.dateSerializationFormat match {
            case DateSerializationFormat.HIVE =>
                // yyyy-[m]m-[d]d hh:mm:ss[.f...]
                options += ("dateFormat" -> "yyyy-MM-dd")
                options += ("timestampFormat" -> "yyyy-MM-dd HH:mm:ss.S")
            case DateSerializationFormat.ISO =>
                options += ("dateFormat" -> "yyyy-MM-dd")
                options += ("timestampFormat" -> "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            case DateSerializationFormat.ISO_STRICT =>
                options += ("dateFormat" -> "yyyy-MM-dd")
                options += ("timestampFormat" -> "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            case DateSerializationFormat.ISO_FORCED_UTC  =>
                options += ("dateFormat" -> "yyyy-MM-dd")
                options += ("timestampFormat" -> "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            }
        options.toMap
    }

    def saveCsvDataset(handler : HDFSableDatasetHandler, df : DataFrame, partition:String, writeMode: WriteMode, apiTicket:String): Unit = {
        val dataset = handler.getDataset

        val dssPartition = if (partition != null) PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), partition) else null
        val saveMode = HDFSDatasetRDD.clearDataset(dataset, dssPartition, writeMode, apiTicket)
        val path = if (partition != null) handler.getFullyQualifiedPartitionPath(dssPartition) else handler.getFullyQualifiedRootPath()

        val options = prepareSaveCsvDataset(handler, df)

        val csvFormatConfig = dataset.getFormatParamsAs(classOf[CSVFormatConfig])

        val dssDataframe = adaptDataFrame(df, dataset.getSchema(), dataset.isManaged, csvFormatConfig)

        logger.info("Saving dataframe as csv to " + path)
        var dswBuilder = dssDataframe.write.mode(saveMode)
        dswBuilder.options(options)
        dswBuilder.format("csv").save(path)
    }

    def adaptDataFrame(df : DataFrame, dssSchema : com.daltetra.dip.coremodel.Schema, isManaged : Boolean, csvFormatConfig : CSVFormatConfig): DataFrame = {
        var dssDataframe = df
        df.schema.foreach { field =>
            field.dataType match {
                case dt if dt != TimestampType && dt == datetimeNoTzDataType =>
                    // Our custom type is fine
                case LongType | IntegerType | DoubleType | FloatType | StringType | BooleanType | ByteType | ShortType =>
                    // No pre-casting required
                case TimestampType=>
                    if (csvFormatConfig.dateSerializationFormat == DateSerializationFormat.ISO_FORCED_UTC) {
                        val tzId =  java.util.TimeZone.getDefault.getID
                        logger.debug("saving dataframe column " + field.name + " as datetime with tz switch from " + tzId)
                        dssDataframe = dssDataframe.withColumn(field.name, to_utc_timestamp(df.col(field.name), tzId))
                    }
                case DateType =>
                    val dssCol = dssSchema.getColumn(field.name)
                    if (dssCol != null && dssCol.getType == Type.DATE) {
                        // From Spark's DateType to dataset's date
                        val tzId =  java.util.TimeZone.getDefault.getID
                        logger.debug("saving dataframe column " + field.name + " as datetime with tz switch from " + tzId)
                        dssDataframe = dssDataframe.withColumn(field.name, from_utc_timestamp(df.col(field.name).cast(TimestampType), tzId))
                    } else if (dssCol != null && dssCol.getType == Type.STRING) {
                        logger.debug("saving dataframe column " + field.name + " as string")
                        dssDataframe = dssDataframe.withColumn(field.name, df.col(field.name).cast(StringType))
                    } else {
                        // Other cases : leave date as date
                    }
                case dt  if dt.isInstanceOf[DecimalType] =>
                    logger.debug("saving dataframe column " + field.name + " as double")
                    dssDataframe = dssDataframe.withColumn(field.name, df.col(field.name).cast(DoubleType))
                case dt  if dt.isInstanceOf[ArrayType] | dt.isInstanceOf[MapType] | dt.isInstanceOf[StructType] =>
                    dssDataframe = dssDataframe.withColumn(field.name, dku_to_json(df.col(field.name)))
                case other =>
                    logger.debug("saving dataframe column " + field.name + " as string")
                    dssDataframe = dssDataframe.withColumn(field.name, df.col(field.name).cast(StringType))
            }
        }
        dssDataframe
    }

}
