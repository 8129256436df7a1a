/*
 * Decides, format by format, whether a dataset can be read or written through Spark's native
 * format support, returning a pair of a usability flag and a reason that is empty on success and
 * otherwise names the first check that failed. Read checks look at the dataset's format settings,
 * any filter expression, the requested sampling and a per-format disable key in the SparkContext
 * configuration. Write checks look at the disable key, the format settings and a column
 * compatibility test on the matching writer object against the DataFrame schema. The disable-key
 * helpers log at info level only when they turn a path off. The universal-format checks instead
 * ask the generic file input and output formats for an adapter.
 */
package com.daltetra.dip.spark

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.log4j.Logger
import com.daltetra.dip.datasets.SamplingParam
import com.daltetra.dip.coremodel.Dataset
import com.daltetra.dip.input.formats.csv.{CSVFormatConfig, CSVFormatExtractor}
import com.daltetra.dip.input.formats.{JSONFormatConfig, JSONFormatExtractor}
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig
import com.daltetra.dip.shaker.mrimpl.formats.{UniversalFileInputFormat, UniversalFileOutputFormat}

object HadoopFormatsSupport {
    /**
     * Shared by every disable-key helper below; it is written to only when a native path is
     * switched off, never on success.
     */
    private val logger = Logger.getLogger("dku.spark.formats")

    /**
     * Checks run in a fixed order and the first failure decides the returned reason, so reordering
     * them changes which message callers see. The assert requires a CSV dataset. When assertions
     * are enabled, any other dataset raises an AssertionError before its format params are read as
     * CSV settings.
     */
    def getCsvReadUsability(sparkSession: SparkSession, dataset: Dataset, sampling: SamplingParam, filterExpression: String, partitions: List[String]) : (Boolean, String) = {
        assert(StdDaltetraSparkContext.isCsvDataset(dataset))

        val csvFormatConfig = dataset.getFormatParamsAs(classOf[CSVFormatConfig])

        // Any non-zero skip count rejects. For example, skipRowsBeforeHeader = 1 with
        // skipRowsAfterHeader = 0 returns (false, "Skipping rows ...").
        if (csvFormatConfig.skipRowsBeforeHeader != 0 || csvFormatConfig.skipRowsAfterHeader != 0) {
            (false, "Skipping rows before or after the header is not supported")
        } else if (csvFormatConfig.arrayMapFormat != CSVFormatConfig.CSVComplexTypeSerialization.json) {
            (false, "Only json formatting of complex types is supported")
        } else if (csvFormatConfig.readAdditionalColumnsBehavior != CSVFormatConfig.ReadAdditionalColumnsBehavior.DISCARD_SILENT) {
            (false, "Only silent discard of additional columns is supported")
        } else if (csvFormatConfig.readMissingColumnsBehavior != CSVFormatConfig.ReadMissingColumnsBehavior.DISCARD_SILENT) {
            (false, "Only silent discard of missing columns is supported")
        } else if (csvFormatConfig.readDataTypeMismatchBehavior != com.daltetra.dip.datasets.StorageTypeVerifier.DataTypeMismatchBehavior.ERROR) {
            (false, "Only error on bad data is supported")
        } else if (filterExpression != null) {
            (false, "filter expression is active")
        }  else {
            // Sampling and the disable key are consulted only after every format setting has
            // passed. A CSV setting mismatch therefore takes priority over a sampling problem, and
            // the "Native Csv reader disabled" log appears only when everything else was
            // acceptable.
            val samplingCompatibility = StdDaltetraSparkContext.isHDFSCompatible(sampling)
            if (!samplingCompatibility) {
                (false, "requested sampling is not supported")
            } else if (isCsvInputDisabled(sparkSession)) {
                (false, "Csv fast-path is disabled in configuration")
            } else {
                (true, "")
            }
        }
    }

    /**
     * Unlike the read side, the disable key is checked first through an early return. A disabled
     * writer is therefore reported without loading the CSV settings or comparing schemas.
     */
    def getCsvWriteUsability(dataset: Dataset, df: DataFrame): (Boolean, String) = {
        if (isCsvOutputDisabled(df.sparkSession)) {
            return (false, "Csv fast-path output is disabled in configuration")
        }

        val csvFormatConfig = dataset.getFormatParamsAs(classOf[CSVFormatConfig])

        if (csvFormatConfig.skipRowsBeforeHeader != 0 || csvFormatConfig.skipRowsAfterHeader != 0) {
            (false, "Skipping rows before or after the header is not supported")
        } else if (csvFormatConfig.arrayMapFormat != CSVFormatConfig.CSVComplexTypeSerialization.json) {
            (false, "Only json formatting of complex types is supported")
        } else if (csvFormatConfig.writeDataTypeMismatchBehavior != com.daltetra.dip.datasets.StorageTypeVerifier.DataTypeMismatchBehavior.ERROR) {
            (false, "Only error on bad data is supported")
        } else if (!CsvWriter.checkColumns(dataset.getSchema.getColumns, df.schema, false)) {
            (false, s"Dataset ${dataset.getFullName} is not compatible with native Csv writer: incompatible schemas")
        } else {
            (true, "")
        }
    }

    /**
     * The default here is "true", so the native CSV reader stays off unless the key is explicitly
     * set to "false". The value is parsed with Scala's toBoolean, which accepts only true/false in
     * any case and throws IllegalArgumentException for anything else.
     */
    def isCsvInputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.csv.reader"
        val value = sparkSession.sparkContext.getConf.get(key, "true").toBoolean
        if (value) {
            logger.info("Native Csv reader disabled")
        }
        value
    }

    /**
     * Also defaults to "true", so native CSV writing is off unless the key is set to "false"; the
     * same parsing rule applies.
     */
    def isCsvOutputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.csv.writer"
        val value = sparkSession.sparkContext.getConf.get(key, "true").toBoolean
        if (value) {
            logger.info("Native Csv writer disabled")
        }
        value
    }

    /**
     * canUnnest relaxes only the expansion-depth check. maxExpansionDepth = 2 is rejected when
     * canUnnest is false but passes this check when it is true, and a depth of 1 always passes it.
     * The assert requires a JSON dataset.
     */
    def getJsonReadUsability(sparkSession: SparkSession, dataset: Dataset, sampling: SamplingParam, filterExpression: String, partitions: List[String], canUnnest : Boolean) : (Boolean, String) = {
        assert(StdDaltetraSparkContext.isJsonDataset(dataset))
        val jsonFormatConfig = dataset.getFormatParamsAs(classOf[JSONFormatConfig])

        if (jsonFormatConfig.extractFromSingleElement) {
           (false, "Extracting from a single element is not supported")
        } else if (jsonFormatConfig.maxExpansionDepth != 1 && !canUnnest) {
           (false, "Cannot unnest fields at read-time")
        } else if (jsonFormatConfig.nestedArraysHandling != JSONFormatExtractor.NestedArraysHandling.PRESERVE) {
            (false, "Arrays can only be preserved as is")
        } else if (filterExpression != null) {
            (false, "filter expression is active")
        } else {
            val samplingCompatibility = StdDaltetraSparkContext.isHDFSCompatible(sampling)
            if (!samplingCompatibility) {
                (false, "requested sampling is not supported")
            } else if (isJsonInputDisabled(sparkSession)) {
                (false, "Json fast-path is disabled in configuration")
            } else {
                (true, "")
            }
        }
    }

    /**
     * The disable key wins over every other reason. Only two conditions follow: single-element
     * extraction, and the column test in JsonWriter.checkColumns.
     */
    def getJsonWriteUsability(dataset: Dataset, df: DataFrame) : (Boolean, String) = {
        if (isJsonOutputDisabled(df.sparkSession)) {
            return (false, "Json fast-path output is disabled in configuration")
        }

        val jsonFormatConfig = dataset.getFormatParamsAs(classOf[JSONFormatConfig])
        if (jsonFormatConfig.extractFromSingleElement) {
            (false, "Writing to a root element is not supported")
        } else if (!JsonWriter.checkColumns(dataset.getSchema.getColumns, df.schema, false)) {
            (false, s"Dataset ${dataset.getFullName} is not compatible with native Json writer: incompatible schemas")
        } else {
            (true, "")
        }
    }

    /**
     * Defaults to "false", so the native JSON reader is on unless the key is set to "true". This
     * is the opposite default from the CSV keys.
     */
    def isJsonInputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.json.reader"
        val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
        if (value) {
            logger.info("Native Json reader disabled")
        }
        value
    }

    /**
     * This is not a disable switch but a read option for the caller. It is true only when the key
     * is set to "true", meaning each JSON record may span several lines; it defaults to false.
     */
    def isJsonInputMultiline(sparkSession: SparkSession) = {
        val key = "spark.dku.native.json.reader.multiline"
        val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
        if (value) {
            logger.info("Read json as single-record multiline")
        }
        value
    }

    def isJsonOutputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.json.writer"
        val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
        if (value) {
            logger.info("Native Json writer disabled")
        }
        value
    }

    /**
     * Parquet reads depend on no format settings at all. Only the filter expression, the sampling
     * request and the disable key decide, checked in that order; the assert requires a Parquet
     * dataset.
     */
    def getParquetReadUsability(sparkSession: SparkSession, dataset: Dataset, sampling: SamplingParam, filterExpression: String, partitions: List[String]): (Boolean, String) = {
        assert(StdDaltetraSparkContext.isParquetDataset(dataset))

        if (filterExpression != null) {
            (false, "filter expression is active")
        } else {
            val samplingCompatibility = StdDaltetraSparkContext.isHDFSCompatible(sampling)
            if (!samplingCompatibility) {
                (false, "requested sampling is not supported")
            } else if (isParquetInputDisabled(sparkSession)) {
                (false, "Parquet fast-path is disabled in configuration")
            } else {
                (true, "")
            }
        }
    }

    /**
     * The disable key is checked before the Parquet settings are loaded. After it come flavor,
     * identifier case and the column test in ParquetWriter.checkColumns.
     */
    def getParquetWriteUsability(dataset: Dataset, df: DataFrame) : (Boolean, String) = {
        if (isParquetOutputDisabled(df.sparkSession)) {
            return (false, "Parquet fast-path output is disabled in configuration")
        }

        val parquetFormatConfig = dataset.getFormatParamsAs(classOf[ParquetFormatConfig])
        // Only the HIVE and SPARK flavors pass; any other flavor value is rejected with the
        // dataset's full name in the reason.
        if ((parquetFormatConfig.parquetFlavor != ParquetFormatConfig.Flavor.HIVE) && (parquetFormatConfig.parquetFlavor != ParquetFormatConfig.Flavor.SPARK)) {
            (false, s"Dataset ${dataset.getFullName} is not compatible with native Parquet writer: not Hive or Spark flavor")
        } else if (parquetFormatConfig.parquetLowerCaseIdentifiers) {
            (false, s"Dataset ${dataset.getFullName} is not compatible with native Parquet writer: lowercase identifiers")
        } else if (!ParquetWriter.checkColumns(dataset.getSchema.getColumns, df.schema, false)) {
            (false, s"Dataset ${dataset.getFullName} is not compatible with native Parquet writer: incompatible schemas")
        } else {
            (true, "")
        }
    }

    def isParquetInputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.parquet.reader"
        val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
        if (value) {
            logger.info("Native Parquet reader disabled")
        }
        value
    }

    def isParquetOutputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.parquet.writer"
        val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
        if (value) {
            logger.info("Native Parquet writer disabled")
        }
        value
    }

    /**
     * A session that is not Hive-aware is rejected before anything else. The partition-path check
     * runs last, after the disable key, so it is reached only when every cheaper check has passed.
     */
    def getORCReadUsability(sparkSession: SparkSession, dataset: Dataset, sampling: SamplingParam, filterExpression: String, partitions: List[String]): (Boolean, String) = {
        assert(StdDaltetraSparkContext.isORCDataset(dataset))
        if (!com.daltetra.dip.spark.compat.isHiveContext(sparkSession)) {
            (false, "passed SparkSession is not Hive-aware")
        } else if (filterExpression != null) {
            (false, "filter expression is active")
        } else {
            val samplingCompatibility = StdDaltetraSparkContext.isHDFSCompatible(sampling)
            if (!samplingCompatibility) {
                (false, "requested sampling is not supported")
            } else if (isORCInputDisabled(sparkSession)) {
                (false, "ORC fast-path is disabled in configuration")
            } else if (!StdDaltetraSparkContext.arePathsOrcCompatible(sparkSession, dataset, partitions)) {
                (false, "Requested partition paths are not compatible with ORC fast-path")
            } else {
                (true, "")
            }
        }
    }

    /**
     * The assert requires an ORC dataset. Unlike Parquet and JSON, the Hive-awareness test comes
     * before the disable key, so a non-Hive session reports that reason even when ORC output is
     * also disabled.
     */
    def getORCWriteUsability(dataset: Dataset, df: DataFrame) : (Boolean, String) = {
        assert(StdDaltetraSparkContext.isORCDataset(dataset))
        if (!com.daltetra.dip.spark.compat.isHiveContext(df.sparkSession)) {
            (false, "passed SparkSession is not Hive-aware")
        } else if (isORCOutputDisabled(df.sparkSession)) {
            (false, "ORC fast-path is disabled in configuration")
        } else if (!ORCWriter.checkColumns(dataset.getSchema.getColumns, df.schema, false)) {
            (false, s"Dataset ${dataset.getFullName} is not compatible with native ORC writer: incompatible schemas")
        } else {
            (true, "")
        }
    }

    def isORCInputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.orc.reader"
        val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
        if (value) {
            logger.info("Native ORC reader disabled")
        }
        value
    }

    def isORCOutputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.orc.writer"
        val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
        if (value) {
            logger.info("Native ORC writer disabled")
        }
        value
    }


    /**
     * Defaults to "false", so native Delta writing is on unless this key is set to "true".
     */
    def isDeltaOutputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.delta.writer"
        val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
        if (value) {
            logger.info("Native Delta writer disabled")
        }
        value
    }

    /**
     * The result depends only on Hive-awareness, the filter expression and sampling. Sampling is
     * judged by isDeltaCompatible rather than isHDFSCompatible, and no configuration key is read
     * here.
     */
    def getDeltaReadUsability(sparkSession: SparkSession, dataset: Dataset, sampling: SamplingParam, filterExpression: String, partitions: List[String]): (Boolean, String) = {
        if (!com.daltetra.dip.spark.compat.isHiveContext(sparkSession)) {
            (false, "passed SparkSession is not Hive-aware")
        } else if (filterExpression != null) {
            (false, "filter expression is active")
        } else if (! StdDaltetraSparkContext.isDeltaCompatible(sampling)) {
            (false, "requested sampling is not supported")
        } else {
            (true, "")
        }
    }

    /**
     * The assert requires a Delta dataset. The checks follow the ORC write order: Hive-awareness,
     * then the disable key, then the column test in DeltaWriter.checkColumns.
     */
    def getDeltaWriteUsability(dataset: Dataset, df: DataFrame) : (Boolean, String) = {
        assert(StdDaltetraSparkContext.isDeltaDataset(dataset))
        if (!com.daltetra.dip.spark.compat.isHiveContext(df.sparkSession)) {
            (false, "passed SparkSession is not Hive-aware")
        } else if (isDeltaOutputDisabled(df.sparkSession)) {
            (false, "Delta fast-path is disabled in configuration")
        } else if (!DeltaWriter.checkColumns(dataset.getSchema.getColumns, df.schema, false)) {
            (false, s"Dataset ${dataset.getFullName} is not compatible with native Delta writer: incompatible schemas")
        } else {
            (true, "")
        }
    }

    /**
     * Sampling is checked first for every format. CSV is then handled separately from all other
     * formats, which pass as soon as the generic input format can supply an adapter for their
     * params.
     */
    def getUniversalFormatReadUsability(dataset: Dataset, sampling: SamplingParam) : (Boolean, String) = {
        val samplingCompatibility = StdDaltetraSparkContext.isHDFSCompatible(sampling)
        if (!samplingCompatibility) {
            (false, "requested sampling is not supported")
        } else {
            if (dataset.getFormatType() == CSVFormatExtractor.META.getType) {
                // The params are cast to CSV settings. A null value stays null through the cast,
                // and the null test on the next line turns it into the rejection branch rather
                // than a NullPointerException.
                val csvConfig = dataset.getFormatParams.asInstanceOf[CSVFormatConfig]
                // CSV is accepted only with no header parsing and zero skipped rows on both sides.
                // For example, parseHeaderRow = true alone is enough to return the header
                // rejection.
                if (csvConfig != null && csvConfig.skipRowsBeforeHeader == 0 && !csvConfig.parseHeaderRow && csvConfig.skipRowsAfterHeader == 0) {
                    (true, "")
                } else {
                    (false, ": non-empty header in CSV is not supported")
                }
            } else if (UniversalFileInputFormat.getFormatAdapter(dataset.getFormatParams) != null) {
                (true, "")
            } else {
                (false, "file format not supported for input")
            }
        }
    }

    /**
     * Mirrors the read check without the sampling test. CSV gets the same header and skip-row
     * rule, and every other format depends on UniversalFileOutputFormat producing an adapter.
     */
    def getUniversalFormatWriteUsability(dataset: Dataset) : (Boolean, String) = {
        if (dataset.getFormatType() == CSVFormatExtractor.META.getType) {
            val csvConfig = dataset.getFormatParams.asInstanceOf[CSVFormatConfig]
            if (csvConfig != null && csvConfig.skipRowsBeforeHeader == 0 && !csvConfig.parseHeaderRow && csvConfig.skipRowsAfterHeader == 0) {
                (true, "")
            } else {
                (false, ": non-empty header in CSV is not supported")
            }
        } else if (UniversalFileOutputFormat.getFormatAdapter(dataset.getFormatParams) != null) {
            (true, "")
        } else {
            (false, "file format not supported for output")
        }
    }

    /**
     * Reads the key through SparkConf.getBoolean with a default of false, so the native Iceberg
     * reader is on unless the key is set to true.
     */
    def isIcebergInputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.iceberg.reader"
        val value = sparkSession.sparkContext.getConf.getBoolean(key, false)
        if (value) {
            logger.info("Native Iceberg reader disabled")
        }
        value
    }

    /**
     * Same default and parsing as the Iceberg reader key; it logs only when native Iceberg writing
     * is turned off.
     */
    def isIcebergOutputDisabled(sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.iceberg.writer"
        val value = sparkSession.sparkContext.getConf.getBoolean(key, false)
        if (value) {
            logger.info("Native Iceberg writer disabled")
        }
        value
    }
}
