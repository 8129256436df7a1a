/*
 * Writes a Spark DataFrame as a Delta table at a dataset's fully qualified root path.
 * saveDeltaDataset resolves the target partition and copies the handler's extra settings into both
 * Hadoop configurations. It then reshapes the columns through adaptDataFrame, which calls
 * adaptDataFrameColumn once per field, appends the partition values, and saves with the chosen
 * mode. Column changes depend on the dataset schema: decimals become doubles, date-typed columns
 * get a time-zone shift, and unsupported types become strings.
 */
package com.daltetra.dip.spark

import java.util.TimeZone

import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler
import com.daltetra.dss.spark.WriteMode.WriteMode
import com.daltetra.dip.partitioning.{Partition, PartitionFactory}
import com.daltetra.dss.spark.WriteMode
import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.types._

import scala.collection.JavaConverters._

object DeltaWriter extends NativeFormatWriter {

    private val logger = Logger.getLogger("dku.spark.delta")

    def saveDeltaDataset(handler : HDFSableDatasetHandler, df : DataFrame, partition : String, writeMode : WriteMode) {
        val dataset = handler.getDataset

        // A null partition identifier means an unpartitioned write; otherwise the identifier is
        // parsed against the dataset's partitioning schema.
        val dssPartition = if (partition != null) PartitionFactory.fromIdentifier(dataset.getPartitioningSchema, partition) else Partition.newNP
        val path = handler.getFullyQualifiedRootPath
        // Extra configuration goes into the session's Hadoop configuration and the one from
        // getSparkHadoopUtilConf before the save, so the Delta write sees both.
        handler.addExtraConf(df.sparkSession.sparkContext.hadoopConfiguration, true)
        handler.addExtraConf(getSparkHadoopUtilConf, true)

        val dssDataframe = addPartitionValues(adaptDataFrame(df, dataset.getSchema, dataset.isManaged), dataset, dssPartition)

        logger.info(s"Saving dataframe as Delta ($writeMode) to $path")

        // Only WriteMode.Append appends; every other mode replaces the existing data.
        val dfw = dssDataframe.write
            .mode(if (writeMode == WriteMode.Append) "append" else "overwrite")

        // Partition columns are declared only for a concrete partition; the NP and "all"
        // partitions write a flat layout.
        val dfwp = if (!dssPartition.isNP && !dssPartition.isAll) {
            dfw.partitionBy(dssPartition.getScheme.getDimensionNames.asScala.toSeq : _*)
        } else {
            dfw
        }

        dfwp.format("delta").save(path)
    }

    /**
     * Each field of the input schema feeds the previous result into the next adaptation, so
     * changes accumulate across all columns.
     */
    def adaptDataFrame(df: DataFrame, dssSchema: Schema, isManaged: Boolean): DataFrame = {
        var dssDataframe = df
        for (field <- df.schema) {
            dssDataframe = adaptDataFrameColumn(dssDataframe, field, dssSchema, isManaged)
        }
        dssDataframe
    }

    override def adaptDataFrameColumn(df: DataFrame, field: StructField, dssSchema: Schema, isManaged : Boolean): DataFrame = {

        // sc is null when the DSS schema has no column of this name; such columns are never
        // shifted.
        val sc = dssSchema.getColumn(field.name)

        // Timezone-less datetime columns are only shifted when the DSS column is a date
        if (field.dataType != TimestampType && field.dataType == datetimeNoTzDataType) {
            if (sc != null && sc.getType == com.daltetra.dip.datasets.Type.DATE) {
                val tzId = TimeZone.getDefault().getID()
                logger.debug(s"saving dataframe column ${field.name} as datetime with tz switch from ${tzId}")
                // The value is read as UTC and moved to the JVM default zone, e.g. 12:00 becomes
                // 13:00 when that zone is UTC+1.
                df.withColumn(field.name, functions.from_utc_timestamp(df.col(field.name).cast(TimestampType), tzId))
            } else {
                df
            }
        } else {
            field.dataType match {
                // These Spark types are written unchanged.
                case BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType | TimestampType | StringType
                     | _: ArrayType | _: MapType | _: StructType =>
                    df
                case _: DecimalType =>
                    logger.debug(s"saving dataframe column ${field.name} as double")
                    // A decimal such as 12.50 is stored as the double 12.5.
                    df.withColumn(field.name, df.col(field.name).cast(DoubleType))
                case _: DateType =>
                    if (sc != null && sc.getType == com.daltetra.dip.datasets.Type.DATE) {
                        val tzId = TimeZone.getDefault().getID()
                        logger.debug(s"saving dataframe column ${field.name} as datetime with tz switch from ${tzId}")
                        // The date is cast to a midnight timestamp, then shifted like the datetime
                        // case above.
                        df.withColumn(field.name, functions.from_utc_timestamp(df.col(field.name).cast(TimestampType), tzId))
                    } else {
                        df
                    }
                case _ =>
                    logger.debug(s"saving dataframe column ${field.name} as string")
                    // Any remaining type, such as binary, is cast to string.
                    df.withColumn(field.name, df.col(field.name).cast(StringType))
            }
        }
    }
}
