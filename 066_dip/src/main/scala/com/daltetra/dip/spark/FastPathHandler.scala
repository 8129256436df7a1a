/*
 * Chooses how Spark reads a dataset and returns the read object paired with a read mode. get loads
 * the stored schema, switches on the dataset type, and asks StorageBackendsSupport or
 * HadoopFormatsSupport whether a direct read can be used; when it cannot, it falls back to
 * getAsRemote and logs that computation will not be distributed. For file storages,
 * getDataFrameFromHDFSableWithFastPathIfPossible tries CSV, JSON, Parquet, ORC and Delta readers
 * in that order before a universal Hadoop read. The CSV, JSON, Parquet, ORC, Delta, Snowflake,
 * Iceberg and SQL readers work in two steps: they first prepare paths, Hadoop settings, reader
 * options, SQL text or a schema-inference flag, then pass these to a second method with more
 * parameters that builds the result.
 */
package com.daltetra.dip.spark

import scala.collection.JavaConverters._
import com.daltetra.dip.coremodel.{Dataset, SchemaColumn}
import com.daltetra.dip.datasets.fs.{HDFSableDatasetHandler, UploadedFilesDatasetHandler}
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler
import com.daltetra.dip.datasets.SamplingParam
import com.daltetra.dip.input.formats.csv.CSVFormatConfig
import com.daltetra.dip.input.DatasetHandlerFactory
import com.daltetra.dip.security.DSSAuthCtx
import com.daltetra.dip.sql.{OracleSQLDialect, RedshiftSQLDialect, SnowflakeSQLDialect, TeradataSQLDialect}
import com.daltetra.dip.sql.queries.{ExpressionUtils, SimpleSelectQueryBuilder}
import com.daltetra.dip.partitioning.PartitionFactory
import com.daltetra.dip.expressions.{Expression, GrelToQueryMapping, GrelToQueryTranslator}
import com.daltetra.dip.spark.FlowDatasetRef.InputDatasetDataframeReadMode
import org.apache.commons.lang.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.types.{DecimalType, DoubleType, FloatType, LongType, StructField}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.StructType

/**
 * Base class for a fast-path handler per dataset type.
 */
object FastPathHandler extends Serializable {
  /**
   * Kept in the companion object, so every handler instance shares one logger under a fixed name.
   */
  val logger = Logger.getLogger("dip.spark.fast-path")
}

/**
 * sparkObjectType only labels log messages; T is the type of the read object returned in every
 * result pair.
 */
abstract case class FastPathHandler[T](sparkObjectType: String) {

  import FastPathHandler.logger

  /**
   * Default nulls mean no sampling, no partition selection, no column projection and no filter;
   * the SQL and Snowflake readers test partitions and filterExpression against null before adding
   * a clause. The returned pair comes unchanged from whichever branch handles the dataset type.
   */
  def get(sparkSession: SparkSession, dataset: Dataset, sampling: SamplingParam = null,
    partitions: List[String] = null, columnNames: List[String] = null, filterExpression: String = null): (T, InputDatasetDataframeReadMode) = {
    // The stored schema is narrowed to the requested columns and converted to a StructType before
    // the switch; direct-read branches take both forms, while the remote and Hive branches receive
    // only the raw column names.
    val dsSchema = StdDaltetraSparkContext.datasetStoredSchema(dataset)
    val schemaColumns = getSchemaColumns(dsSchema, columnNames)
    val schema: StructType = dkuToSpark(schemaColumns)
    val logPrefix = "get " + dataset.getFullName + ": "
    logger.info(s"${logPrefix}Loading dataset as Spark $sparkObjectType type=" + dataset.getType)
    // Named types are matched first; the AbstractSQLConfig guard is tried only for types not
    // listed, and anything else, including an UploadedFiles dataset that fails its accessibility
    // guard and has no SQL parameters, ends in the remote read.
    dataset.getType match {
      case "HDFS" =>
        // The four storage cases share one shape: the check returns a (Boolean, String) pair, and
        // when the Boolean is false the String is logged as the reason before reading remotely.
        val hdfsAccessibility = StorageBackendsSupport.isHDFSDatasetCompatible(dataset)
        if (!hdfsAccessibility._1) {
          logger.warn(s"${logPrefix}Direct read of HDFS dataset is not supported: " + hdfsAccessibility._2)
          logger.warn(s"${logPrefix}Reading HDFS dataset as remote $sparkObjectType. Computation will not be distributed: " + hdfsAccessibility._2)
          getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
        } else {
          getDataFrameFromHDFSableWithFastPathIfPossible(sparkSession, dataset, sampling, partitions, columnNames, filterExpression, schema,
            schemaColumns)
        }
      case "S3" =>
        // Cloud storage checks run with an empty auth context and false as third argument; the
        // HDFS check takes only the dataset.
        val s3Accessibility = StorageBackendsSupport.isS3DatasetCompatible(dataset, DSSAuthCtx.newNone(), false)
        if (!s3Accessibility._1) {
          logger.warn(s"${logPrefix}Direct read of S3 dataset is not supported: " + s3Accessibility._2)
          logger.warn(s"${logPrefix}Reading S3 dataset as remote $sparkObjectType. Computation will not be distributed: " + s3Accessibility._2)
          getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
        } else {
          getDataFrameFromHDFSableWithFastPathIfPossible(sparkSession, dataset, sampling, partitions, columnNames, filterExpression, schema,
            schemaColumns)
        }
      case "Azure" =>
        val azureAccessibility = StorageBackendsSupport.isAzureDatasetCompatible(dataset, DSSAuthCtx.newNone(), false)
        if (!azureAccessibility._1) {
          logger.warn(s"${logPrefix}Direct read of Azure dataset is not supported: " + azureAccessibility._2)
          logger.warn(s"${logPrefix}Reading Azure dataset as remote $sparkObjectType. Computation will not be distributed: " + azureAccessibility._2)
          getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
        } else {
          getDataFrameFromHDFSableWithFastPathIfPossible(sparkSession, dataset, sampling, partitions, columnNames, filterExpression, schema,
            schemaColumns)
        }
      case "GCS" =>
        val gcsAccessibility = StorageBackendsSupport.isGCSDatasetCompatible(dataset, DSSAuthCtx.newNone(), false)
        if (!gcsAccessibility._1) {
          logger.warn(s"${logPrefix}Direct read of GCS dataset is not supported: " + gcsAccessibility._2)
          logger.warn(s"${logPrefix}Reading GCS dataset as remote $sparkObjectType. Computation will not be distributed: " + gcsAccessibility._2)
          getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
        } else {
          getDataFrameFromHDFSableWithFastPathIfPossible(sparkSession, dataset, sampling, partitions, columnNames, filterExpression, schema,
            schemaColumns)
        }
      // Hive datasets get no compatibility check and go straight to getAsHiveserver2.
      case "hiveserver2" =>
        getAsHiveserver2(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
      case "Snowflake" =>
        // Unlike the file storages, this check also sees the filter and sampling, so their
        // presence takes part in choosing between the fast path and the remote read.
        val snowflakeAccessibility = StorageBackendsSupport.isSnowflakeReadCompatible(dataset, filterExpression, sampling)
        snowflakeAccessibility match {
          case (true, _) =>
            logger.info(s"${logPrefix}Using Snowflake read fast-path")
            // The handler is built only after the check passes; the cast throws ClassCastException
            // if the factory returns any other handler type.
            val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[AbstractSQLTableDatasetHandler]
            getAsSnowflake(sparkSession, dsh, schema, partitions, sampling, schemaColumns, filterExpression)
          case (false, message) =>
            logger.warn(s"${logPrefix}Direct read of Snowflake dataset is not supported: " + message)
            logger.warn(s"${logPrefix}Reading Snowflake dataset as a remote $sparkObjectType. Computation will not be distributed: " + message)
            getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
        }
      case "iceberg" =>
        // The Iceberg check additionally receives the Spark session.
        val icebergAccessibility = StorageBackendsSupport.isIcebergReadCompatible(dataset, filterExpression, sampling, sparkSession)
        icebergAccessibility match {
          case (true, _) =>
            logger.info(s"${logPrefix}Using Iceberg read fast-path")
            val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[IcebergDatasetHandler]
            getAsIceberg(sparkSession, dsh, schema, partitions, sampling, schemaColumns, filterExpression)
          case (false, message) =>
            logger.warn(s"${logPrefix}Direct read of Iceberg dataset is not supported: " + message)
            logger.warn(s"${logPrefix}Reading Iceberg dataset as a remote $sparkObjectType. Computation will not be distributed: " + message)
            getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
        }
      // Matched only when isReadDatasetAccessible holds; the upload's real dataset is then read by
      // calling get again, so it passes through the storage checks and format selection with its
      // own stored schema.
      case "UploadedFiles" if StorageBackendsSupport.isReadDatasetAccessible(dataset) => {
        val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[UploadedFilesDatasetHandler]
        val realDataset = dsh.getRealDataset
        realDataset.getType match {
          case "HDFS" | "S3" | "GCS" | "Azure" => get(sparkSession, realDataset, sampling, partitions, columnNames, filterExpression)
          case _ =>
            // Uploads on other storages are read remotely through the upload dataset itself, not
            // realDataset.
            logger.warn(s"${logPrefix}Reading uploaded dataset as a remote $sparkObjectType. Computation will not be distributed: Uploaded dataset is not on a compatible cloud storage or HDFS")
            getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
        }
      }
      // SQL-backed datasets are recognised by their parameter type, not their type name.
      case _ if dataset.getParams.isInstanceOf[AbstractSQLConfig] =>
        val sqlAccessibility = StorageBackendsSupport.isSQLReadCompatible(dataset, filterExpression, sampling)
        sqlAccessibility match {
          case (true, _) =>
            logger.info(s"${logPrefix}Using SQL read fast-path")
            val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[AbstractSQLTableDatasetHandler]
            getAsSQL(sparkSession, dsh, schema, partitions, sampling, schemaColumns, filterExpression)
          case (false, message) =>
            logger.warn(s"${logPrefix}Direct read of SQL dataset is not supported: " + message)
            logger.warn(s"${logPrefix}Reading SQL dataset as a remote $sparkObjectType. Computation will not be distributed: " + message)
            getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
        }

      case t =>
        logger.warn(s"${logPrefix}Reading dataset as a remote $sparkObjectType. Computation will not be distributed: dataset type $t cannot be read directly in Spark")
        getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
    }
  }

  /**
   * Formats are tried in a fixed order, each only when the dataset is of that format, and the
   * first usable one returns at once. An unusable CSV, JSON, Parquet or ORC reader is only logged,
   * so the dataset falls through to the universal or remote read. get always passes every
   * argument, so the null defaults here are unused by it.
   */
  def getDataFrameFromHDFSableWithFastPathIfPossible(sparkSession: SparkSession, dataset: Dataset,
    sampling: SamplingParam = null, partitions: List[String] = null, columnNames: List[String] = null, filterExpression: String = null,
    schema: StructType, schemaColumns: List[SchemaColumn]): (T, InputDatasetDataframeReadMode) = {
    val logPrefix = "getFromHDFSable " + dataset.getFullName + ": "
    if (StdDaltetraSparkContext.isCsvDataset(dataset)) {
      val csvUsability = HadoopFormatsSupport.getCsvReadUsability(sparkSession, dataset, sampling, filterExpression, partitions)
      csvUsability match {
        case (true, _) =>
          logger.info(s"${logPrefix}Using Csv read fast-path")
          val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[HDFSableDatasetHandler]
          // The return is needed: without it the match value would be discarded and control would
          // continue into the later format checks.
          return getAsCsv(sparkSession, dsh, partitions, schema, sampling, schemaColumns)
        case (false, message) =>
          logger.warn(s"${logPrefix}Cannot use Csv read fast-path on Csv-${dataset.getType} dataset: " + message)
      }
    }
    if (StdDaltetraSparkContext.isJsonDataset(dataset)) {
      // canUnnestJson feeds the usability check, so its answer takes part in choosing the JSON
      // path.
      val jsonUsability = HadoopFormatsSupport.getJsonReadUsability(sparkSession, dataset, sampling, filterExpression, partitions, canUnnestJson())
      jsonUsability match {
        case (true, _) =>
          logger.info(s"${logPrefix}Using Json read fast-path")
          val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[HDFSableDatasetHandler]
          return getAsJson(sparkSession, dsh, partitions, schema, sampling, schemaColumns)
        case (false, message) =>
          logger.warn(s"${logPrefix}Cannot use Json read fast-path on Json-${dataset.getType} dataset: " + message)
      }
    }
    if (StdDaltetraSparkContext.isParquetDataset(dataset)) {
      val parquetUsability = HadoopFormatsSupport.getParquetReadUsability(sparkSession, dataset, sampling, filterExpression, partitions)
      parquetUsability match {
        case (true, _) =>
          logger.info(s"${logPrefix}Using Parquet read fast-path")
          val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[HDFSableDatasetHandler]
          return getAsParquet(sparkSession, dsh, partitions, schema, sampling, schemaColumns)
        case (false, message) =>
          logger.warn(s"${logPrefix}Cannot use Parquet read fast-path on Parquet-${dataset.getType} dataset: " + message)
      }
    }
    if (StdDaltetraSparkContext.isORCDataset(dataset)) {
      val orcUsability = HadoopFormatsSupport.getORCReadUsability(sparkSession, dataset, sampling, filterExpression, partitions)
      orcUsability match {
        case (true, _) =>
          logger.info(s"${logPrefix}Using ORC read fast-path")
          val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[HDFSableDatasetHandler]
          return getAsORC(sparkSession, dsh, partitions, schema, sampling, schemaColumns)
        case (false, message) =>
          logger.warn(s"${logPrefix}Cannot use ORC read fast-path on ORC-${dataset.getType} dataset: " + message)
      }
    }
    if (StdDaltetraSparkContext.isDeltaDataset(dataset)) {
      val deltaUsability = HadoopFormatsSupport.getDeltaReadUsability(sparkSession, dataset, sampling, filterExpression, partitions)
      deltaUsability match {
        case (true, _) =>
          logger.info(s"${logPrefix}Using Delta read fast-path")
          val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[HDFSableDatasetHandler]
          return getAsDeltaFromHDFSAble(sparkSession, dsh, partitions, schema, sampling, schemaColumns)
        case (false, message) =>
          // Delta has no fallback: when its reader cannot be used the read fails with
          // UnsupportedOperationException instead of reaching the universal or remote read.
          throw new UnsupportedOperationException(s"${logPrefix}Cannot read Delta dataset: " + message)
      }
    }
    // Reached only when no format returned; this check sees just the dataset and sampling.
    val universalFormatUsability = HadoopFormatsSupport.getUniversalFormatReadUsability(dataset, sampling)
    universalFormatUsability match {
      case (true, _) =>
        logger.info(s"${logPrefix}Using regular Universal read")
        val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[HDFSableDatasetHandler]
        // Unlike the format readers, this path receives the column names and filter rather than
        // the computed schema.
        getAsHadoopFromHDFSable(sparkSession, dataset, dsh, sampling, columnNames, partitions, filterExpression)
      case (false, message) =>
        logger.warn(s"${logPrefix}Cannot use regular Universal read on ${dataset.getType} dataset: " + message)
        logger.warn(s"${logPrefix}Reading ${dataset.getType} dataset as remote $sparkObjectType. Computation will not be distributed: " + message)
        getAsRemote(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
    }
  }

  /**
   * Fallback for every refused fast path and unknown type; it gets the raw request arguments, not
   * the computed schema.
   */
  def getAsRemote(
    sparkSession: SparkSession,
    dataset: Dataset,
    sampling: SamplingParam = null,
    partitions: List[String] = null,
    columnNames: List[String] = null,
    filterExpression: String = null): (T, InputDatasetDataframeReadMode) = ???

  /**
   * Called for hiveserver2 datasets with the same raw arguments as getAsRemote.
   */
  def getAsHiveserver2(
    sparkSession: SparkSession,
    dataset: Dataset,
    sampling: SamplingParam = null,
    partitions: List[String] = null,
    columnNames: List[String] = null,
    filterExpression: String = null): (T, InputDatasetDataframeReadMode) = ???

  /**
   * Parameter order differs from get: columnNames comes before partitions, so positional callers
   * must follow this order.
   */
  def getAsHadoopFromHDFSable(
    sparkSession: SparkSession,
    dataset: Dataset,
    dsh: HDFSableDatasetHandler,
    sampling: SamplingParam,
    columnNames: List[String] = null,
    partitions: List[String] = null,
    filterExpression: String = null): (T, InputDatasetDataframeReadMode) = ???

  /**
   * Lists the directories for the requested partitions, applies the handler's extra settings to
   * Hadoop configuration, turns the dataset's CSV format settings into Spark reader options, and
   * hands all of it to the eight-argument overload.
   */
  def getAsCsv(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn]): (T, InputDatasetDataframeReadMode) = {

    val paths = HDFSDatasetRDD.listDirectories(handler, partitions)
    logger.info("read csv using sqlcontext")

    // The handler's extra settings go into two configurations, the SparkContext's and the one from
    // getSparkHadoopUtilConf; the JSON, Parquet, ORC and Delta readers do the same.
    handler.addExtraConf(sparkSession.sparkContext.hadoopConfiguration, true)
    handler.addExtraConf(getSparkHadoopUtilConf, true)

    val csvFormatConfig = handler.getDataset.getFormatParamsAs(classOf[CSVFormatConfig])
    // Built with +=, so a later entry for the same key replaces an earlier one.
    var options = Map.empty[String, String]
    // A null or empty charset adds no option, leaving Spark's default encoding.
    if (!(csvFormatConfig.charset == null) && csvFormatConfig.charset.length() > 0) {
      // Replacements are case-sensitive substring edits: "utf8" becomes "utf-8" and "iso8859-1"
      // becomes "iso-8859-1", while "UTF8" or an already hyphenated "utf-8" pass unchanged.
      val cleanCharset = csvFormatConfig.charset.replace("utf8", "utf-8").replace("utf16", "utf-16").replace("utf32", "utf-32").replace("iso8859", "iso-8859") // Replace for Spark Csv charset compatibility
      options += ("charset" -> cleanCharset)
    }
    // header is only ever set to true; otherwise the option is absent and Spark's default applies.
    if (csvFormatConfig.parseHeaderRow) options += ("header" -> "true")
    // The separator is always set, as a single character.
    options += ("sep" -> csvFormatConfig.getSeparatorChar().toString)
    /* For inference */
    options += ("timestampNTZFormat" -> "yyyy-MM-dd HH:mm:ss[.SSS]")

    // The match has no default case, so a style outside these four, or null, throws MatchError.
    csvFormatConfig.style match {
      // Excel style uses the quote character as its own escape, as in doubled quotes inside a
      // quoted field.
      case CSVFormatConfig.CSVStyle.EXCEL =>
        options += ("quote" -> csvFormatConfig.getQuoteChar().toString)
        options += ("escape" -> csvFormatConfig.getQuoteChar().toString)

      case CSVFormatConfig.CSVStyle.UNIX =>
        options += ("quote" -> csvFormatConfig.getQuoteChar().toString)
        options += ("escape" -> csvFormatConfig.getEscapeChar().toString)

      // No quote option is set in this style; quoteMode NONE is added next to the escape
      // character.
      case CSVFormatConfig.CSVStyle.ESCAPE_ONLY_NO_QUOTE =>
        options += ("escape" -> csvFormatConfig.getEscapeChar().toString)
        options += ("quoteMode" -> "NONE")

      case CSVFormatConfig.CSVStyle.NO_ESCAPE_NO_QUOTE =>
        options += ("quoteMode" -> "NONE")
        // The escape is set to an empty string rather than left out.
        options += ("escape" -> "")
    }

    // All four serialization formats map to the same date pattern; any other value, or null,
    // throws MatchError.
    csvFormatConfig.dateSerializationFormat match {
      case CSVFormatConfig.DateSerializationFormat.HIVE => options += ("dateFormat" -> "yyyy-MM-dd")
      case CSVFormatConfig.DateSerializationFormat.ISO => options += ("dateFormat" -> "yyyy-MM-dd")
      case CSVFormatConfig.DateSerializationFormat.ISO_STRICT => options += ("dateFormat" -> "yyyy-MM-dd")
      case CSVFormatConfig.DateSerializationFormat.ISO_FORCED_UTC => options += ("dateFormat" -> "yyyy-MM-dd")
    }

    // paths.toSeq converts the listed directories into the Seq the overload takes.
    getAsCsv(sparkSession, handler, partitions, schema, sampling, schemaColumns, options, paths.toSeq)
  }

  /**
   * Receives the finished options map and directory list; schema is the one built in get, with no
   * CSV-specific change.
   */
  def getAsCsv(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    options: Map[String, String],
    paths: Seq[String]): (T, InputDatasetDataframeReadMode) = ???

  /**
   * Same preparation as getAsCsv but with no format options: the overload receives an empty map.
   */
  def getAsJson(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn]): (T, InputDatasetDataframeReadMode) = {

    val paths = HDFSDatasetRDD.listDirectories(handler, partitions)
    logger.info("read json using sqlcontext")

    handler.addExtraConf(sparkSession.sparkContext.hadoopConfiguration, true)
    handler.addExtraConf(getSparkHadoopUtilConf, true)

    getAsJson(sparkSession, handler, partitions, schema, sampling, schemaColumns, Map.empty, paths.toSeq)
  }

  /**
   * Its answer is passed to getJsonReadUsability, so it decides in part whether the JSON fast path
   * is used.
   */
  def canUnnestJson(): Boolean = ???

  /**
   * Receives the listed directories and an empty options map from the preparing getAsJson.
   */
  def getAsJson(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    options: Map[String, String],
    paths: Seq[String]): (T, InputDatasetDataframeReadMode) = ???

  /**
   * Like getAsCsv it lists directories and applies extra settings, then decides whether the
   * Parquet schema should be inferred.
   */
  def getAsParquet(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn]): (T, InputDatasetDataframeReadMode) = {

    val paths = HDFSDatasetRDD.listDirectories(handler, partitions)
    logger.info("read parquet using sqlcontext")

    handler.addExtraConf(sparkSession.sparkContext.hadoopConfiguration, true)
    handler.addExtraConf(getSparkHadoopUtilConf, true)

    // A column counts as downcast when originalType is non-null, even if empty; the Iceberg reader
    // uses a blank test instead.
    val hasDowncastedTypes = schemaColumns.exists(c => c.originalType != null)
    if (hasDowncastedTypes) {
      logger.info("Found downcasted types, using native parquet reader with schema inferred by parquet")
    }

    // Example: no downcast column and session inference disabled gives false; one downcast column
    // makes it true whatever the session setting.
    val inferSchema = hasDowncastedTypes || StdDaltetraSparkContext.isParquetInputSchemaInferrenceEnabled(sparkSession)
    getAsParquet(sparkSession, handler, partitions, schema, sampling, schemaColumns, inferSchema, paths.toSeq)
  }

  /**
   * Receives the inference flag and directory list computed by the preparing getAsParquet.
   */
  def getAsParquet(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    inferSchema: Boolean,
    paths: Seq[String]): (T, InputDatasetDataframeReadMode) = ???

  /**
   * Mirrors getAsParquet, using the ORC session setting for inference and also logging the path
   * list.
   */
  def getAsORC(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn]): (T, InputDatasetDataframeReadMode) = {

    val paths = HDFSDatasetRDD.listDirectories(handler, partitions)
    logger.info("read ORC using sqlcontext.")

    handler.addExtraConf(sparkSession.sparkContext.hadoopConfiguration, true)
    handler.addExtraConf(getSparkHadoopUtilConf, true)

    val hasDowncastedTypes = schemaColumns.exists(c => c.originalType != null)
    if (hasDowncastedTypes) {
      logger.info("Found downcasted types, using native ORC reader with schema inferred by ORC")
    }
    // Paths are joined with commas only for this log line.
    logger.info("Accessing dataframe as ORC to " + paths.mkString(","))

    // True when any column is downcast or the session enables ORC inference.
    val inferSchema = hasDowncastedTypes || StdDaltetraSparkContext.isORCInputSchemaInferrenceEnabled(sparkSession)
    getAsORC(sparkSession, handler, partitions, schema, sampling, schemaColumns, inferSchema, paths.toSeq)
  }

  /**
   * Receives the inference flag and directory list from the preparing getAsORC.
   */
  def getAsORC(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    inferSchema: Boolean,
    paths: Seq[String]): (T, InputDatasetDataframeReadMode) = ???

  // Delta is read from the common root path of the dataset
  def getAsDeltaFromHDFSAble(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn]): (T, InputDatasetDataframeReadMode) = {

    // Only the root path is read, so the requested partitions are passed along but take no part in
    // choosing the path.
    val path = handler.getFullyQualifiedRootPath
    logger.info("read Delta using sqlcontext.")

    handler.addExtraConf(sparkSession.sparkContext.hadoopConfiguration, true)
    handler.addExtraConf(getSparkHadoopUtilConf, true)

    // Hands a single root path to getAsDelta instead of a directory list.
    getAsDelta(sparkSession, handler, path, partitions, schema, sampling, schemaColumns)
  }

  /**
   * Called from getAsDeltaFromHDFSAble with the dataset's fully qualified root path.
   */
  def getAsDelta(
    sparkSession: SparkSession,
    handler: HDFSableDatasetHandler,
    path: String,
    partitions: List[String],
    schema: StructType,
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn]): (T, InputDatasetDataframeReadMode) = ???

  /**
   * Builds a SELECT of all columns over the resolved table, narrowed by the translated filter and
   * partition clause when present, then gathers connection options and an inference flag. Unlike
   * getAsSQL it does not project to schemaColumns.
   */
  def getAsSnowflake(
    sparkSession: SparkSession,
    datasetHandler: AbstractSQLTableDatasetHandler,
    schema: StructType,
    partitions: List[String],
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    filterExpression: String): (T, InputDatasetDataframeReadMode) = {
    val dataset = datasetHandler.getDataset
    val query = SimpleSelectQueryBuilder.selectAll().from(datasetHandler.getResolvedTable, datasetHandler.getResolvedTable.getTable)
    if (filterExpression != null) {
      val translator = new GrelToQueryTranslator(new GrelToQueryMapping(new SnowflakeSQLDialect()))
      // The filter is parsed against the dataset's full stored schema, so it may name columns that
      // were not requested.
      val expression = new Expression(filterExpression, datasetHandler.getDataset.getSchema)
      val translated = translator.translateToQuery(expression, true)
      query.where(translated.result)
    }

    if (partitions != null) {
      val partitioningScheme = dataset.getPartitioningSchema
      // Partition identifiers are joined with commas into one spec, e.g. List("a", "b") gives
      // "a,b", parsed against the dataset's partitioning scheme.
      val sourcePartitions = PartitionFactory.fromPartitionSpec(partitioningScheme, partitions.mkString(","))
      query.where(ExpressionUtils.getPartitionFilterClause(partitioningScheme, dataset, sourcePartitions, new SnowflakeSQLDialect))
    }

    val hasDowncastedTypes = schemaColumns.exists(c => c.originalType != null)
    if (hasDowncastedTypes) {
      logger.info("Found downcasted types, using native Snowflake reader with schema inferred by Snowflake")
    }
    // Options are derived from the connection name, the table's catalog and schema (null when
    // blank), and the project key.
    val options = SnowflakeFastpathSupport.getConnectionOptions(datasetHandler.getConnectionName, datasetHandler.getResolvedTable.getCatalog, datasetHandler.getResolvedTable.getSchemaNullIfBlank, dataset.getProjectKey)
    // The SQL is rendered with SnowflakeFastpathSupport's dialect, while the filter and partition
    // clauses were built with a new SnowflakeSQLDialect.
    val sql = query.toSQL(SnowflakeFastpathSupport.SnowflakeSqlDialect)

    // True when any column is downcast or the session enables Snowflake inference.
    val inferSchema = hasDowncastedTypes || StdDaltetraSparkContext.isSnowflakeInputSchemaInferrenceEnabled(sparkSession)
    getAsSnowflake(sparkSession, datasetHandler, schema, partitions, sampling, schemaColumns, filterExpression, inferSchema, options, sql)
  }

  /**
   * Receives the rendered SQL, connection options and inference flag from the preparing
   * getAsSnowflake.
   */
  def getAsSnowflake(
    sparkSession: SparkSession,
    datasetHandler: AbstractSQLTableDatasetHandler,
    schema: StructType,
    partitions: List[String],
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    filterExpression: String,
    inferSchema: Boolean,
    options: Map[String, String],
    sql: String): (T, InputDatasetDataframeReadMode) = ???

  /**
   * Applies the handler's extra configuration to the session, resolves the table name parts and
   * computes the inference flag; the filter and partitions are passed on untouched.
   */
  def getAsIceberg(
    sparkSession: SparkSession,
    datasetHandler: IcebergDatasetHandler,
    schema: StructType,
    partitions: List[String],
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    filterExpression: String): (T, InputDatasetDataframeReadMode) = {

    logger.info("read iceberg using sqlcontext")

    val extraConf = datasetHandler.getExtraConf.asScala
    // Settings are split by prefix: "spark.hadoop.fs.x" is set in both Hadoop configurations as
    // "fs.x", while any other name becomes session SQL configuration. These writes change the
    // shared session and context, so later work on them sees the values too.
    val extraHadoopConf = extraConf.filter(p => p.name.startsWith("spark.hadoop."))
    val extraCatalogConf = extraConf.filter(p => !p.name.startsWith("spark.hadoop."))
    extraCatalogConf.foreach(p => sparkSession.sqlContext.setConf(p.name, p.value))
    val hadoopConfiguration = sparkSession.sparkContext.hadoopConfiguration
    val hadoopConfiguration2 = getSparkHadoopUtilConf

    extraHadoopConf.foreach { p =>
      // Strips the prefix by length, e.g. "spark.hadoop.fs.defaultFS" becomes "fs.defaultFS".
      val key = p.name.substring("spark.hadoop.".length)
      hadoopConfiguration.set(key, p.value)
      hadoopConfiguration2.set(key, p.value)
    }

    // The resolved table name is carried as a list of parts rather than one string.
    val qualifiedTable = datasetHandler.getResolvedTableChunks.asScala.toList

    // Here an empty originalType does not count as downcast, unlike the other readers' null test.
    val hasDowncastedTypes = schemaColumns.exists(c => StringUtils.isNotBlank(c.originalType))
    if (hasDowncastedTypes) {
      logger.info("Found downcasted types, using native Iceberg reader with schema inferred by Iceberg")
    }

    val inferSchema = hasDowncastedTypes || StdDaltetraSparkContext.isIcebergInputSchemaInferrenceEnabled(sparkSession)

    // The options map is empty; the table parts and inference flag carry the prepared state.
    getAsIceberg(sparkSession, datasetHandler, qualifiedTable, schema, partitions, sampling, schemaColumns, filterExpression, inferSchema, Map.empty)
  }

  /**
   * Receives the table name parts, inference flag and an empty options map from the preparing
   * getAsIceberg.
   */
  def getAsIceberg(
    sparkSession: SparkSession,
    datasetHandler: IcebergDatasetHandler,
    qualifiedTable: List[String],
    schema: StructType,
    partitions: List[String],
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    filterExpression: String,
    inferSchema: Boolean,
    options: Map[String, String]): (T, InputDatasetDataframeReadMode) = ???

  /**
   * Builds a projected SELECT in the connection's dialect, adjusts the Spark schema for a few
   * dialects, adds filter and partition clauses, merges JDBC options and settles numPartitions
   * before handing off.
   */
  def getAsSQL(
    sparkSession: SparkSession,
    datasetHandler: AbstractSQLTableDatasetHandler,
    schema: StructType,
    partitions: List[String],
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    filterExpression: String): (T, InputDatasetDataframeReadMode) = {
    val dataset = datasetHandler.getDataset
    val connData = datasetHandler.getConnectionData
    val dialect = connData.getDialect
    // Only the requested schema columns are selected, in schema order.
    val query = SimpleSelectQueryBuilder.select().from(datasetHandler.getResolvedTable, datasetHandler.getResolvedTable.getTable)
    schemaColumns.foreach { sc =>
      query.column(sc.getName)
    }

    /* Adjust the Spark schema for some dialects: lower-cased names for Redshift,
     * decimal instead of long for Oracle, float instead of double for Teradata
     */
    val schemaFixedUp = dialect match {
      case _: RedshiftSQLDialect =>
        // Rebuilding a field keeps only name and type: nullability returns to Spark's default of
        // true and metadata is dropped. Example: "CustomerId" becomes "customerid".
        new StructType(schema.fields.map { f => StructField(f.name.toLowerCase(), f.dataType) })
      case _: OracleSQLDialect =>
        new StructType(schema.fields.map { f =>
          // Only fields typed exactly LongType change; DecimalType(38, 0) can hold any 64-bit
          // value.
          if (f.dataType == LongType)
            StructField(f.name, DecimalType(38, 0))
          else
            f
        })
      case _: TeradataSQLDialect =>
        new StructType(schema.fields.map { f =>
          // Only fields typed exactly DoubleType become FloatType; all other fields are kept as
          // they are.
          if (f.dataType == DoubleType)
            StructField(f.name, FloatType)
          else
            f
        })
      // Other dialects keep the schema from get unchanged.
      case _ => schema
    }

    if (filterExpression != null) {
      // The filter is translated with the connection's own dialect, the same one that renders the
      // query.
      val translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect))
      val expression = new Expression(filterExpression, datasetHandler.getDataset.getSchema)
      val translated = translator.translateToQuery(expression, true)
      query.where(translated.result)
    }

    if (partitions != null) {
      val partitioningScheme = dataset.getPartitioningSchema
      val sourcePartitions = PartitionFactory.fromPartitionSpec(partitioningScheme, partitions.mkString(","))
      query.where(ExpressionUtils.getPartitionFilterClause(partitioningScheme, dataset, sourcePartitions, dialect))
    }

    val hasDowncastedTypes = schemaColumns.exists(c => c.originalType != null)
    if (hasDowncastedTypes) {
      logger.info("Found downcasted types, using native SQL reader with schema inferred by Spark")
    }

    // Supplies the JDBC URL, driver and connection properties used below.
    val connectionInfo = connData.getSparkConnectionInfo(datasetHandler.getAuthCtx, dataset.getProjectKey)
    // Wrapping the query as "(...) tbl" makes it a derived table with an alias, the form Spark's
    // JDBC source accepts where a table name is expected.
    val sql = "(" + query.toSQL(dialect) + ") tbl"

    // Unlike the other readers, the session setting is looked up per connection.
    val inferSchema = hasDowncastedTypes || StdDaltetraSparkContext.isSQLInputSchemaInferrenceEnabled(sparkSession, dataset.getParams.getConnection)

    // options can come from the connection or the dataset...
    val connectionOptions = connectionInfo.properties.stringPropertyNames().asScala.map(n => (n, connectionInfo.properties.getProperty(n).toString)).toMap
    val datasetOptions = datasetHandler.getSparkConnectionInfo.asScala
    // Dataset options come after connection options, so for a key present in both, toMap keeps the
    // dataset value.
    val allOptions: Map[String, String] = (connectionOptions.toSeq ++ datasetOptions.toSet).toMap

    // Set the number of partitions to the number of executor instances when the numPartitions option is negative
    val allOptionsWithNumPartitions = if (allOptions.getOrElse("numPartitions", "0").toInt < 0) {
      // A negative numPartitions is replaced by spark.executor.instances, or 1 when unset; e.g.
      // "-1" with 4 executors gives "4". A missing key counts as "0" and stays absent, and a
      // non-numeric value throws NumberFormatException.
      val numExecutors = sparkSession.sparkContext.getConf.get("spark.executor.instances", "1").toInt
      (allOptions.filter(kv =>
        "numPartitions" != kv._1
      ).toSeq ++ Seq(("numPartitions" -> s"$numExecutors"))).toMap
    } else allOptions
    // The logged schema is the one from get, before the dialect adjustments.
    logger.info("Read in " + allOptionsWithNumPartitions.getOrElse("numPartitions", "N/A") + " partitions with schema " + schema + " and sql : " + sql)

    // The adjusted schema, JDBC URL and driver, merged options and wrapped SQL go to the overload.
    getAsSQL(sparkSession, datasetHandler, schemaFixedUp, partitions, sampling, schemaColumns, filterExpression, inferSchema, connectionInfo.url, connectionInfo.driver, allOptionsWithNumPartitions, sql)
  }

  /**
   * Receives the dialect-adjusted schema and the final JDBC options from the preparing getAsSQL.
   */
  def getAsSQL(
    sparkSession: SparkSession,
    datasetHandler: AbstractSQLTableDatasetHandler,
    schema: StructType,
    partitions: List[String],
    sampling: SamplingParam,
    schemaColumns: List[SchemaColumn],
    filterExpression: String,
    inferSchema: Boolean,
    jdbcUrl: String,
    jdbcDriver: String,
    jdbcOptions: Map[String, String],
    sql: String): (T, InputDatasetDataframeReadMode) = ???
}
