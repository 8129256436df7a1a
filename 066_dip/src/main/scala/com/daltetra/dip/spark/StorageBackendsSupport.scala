/*
 * Decides, backend by backend (plain filesystem, HDFS, S3, Azure Blob, GCS, Snowflake, Iceberg,
 * generic SQL), whether Spark may read or write a dataset natively rather than through the generic
 * path. Most checks return a pair of a flag and a reason; on success the reason is null, except
 * the S3 check, which returns an empty string. Nearly every check looks up the dataset's named
 * connection through ConnectionsDAO with an empty auth context, and a null result is reported as
 * the connection not being authorized in the driver. Read checks first run the matching dataset
 * check, then test the filter expression and the sampling. The only shared state is the logger;
 * the last method preloads a JDBC driver for Iceberg JDBC catalogs.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.connections.{AbstractSQLConnection, ConnectionsDAO, EC2Connection, SnowflakeConnection}
import com.daltetra.dip.coremodel.InfoMessage.Severity
import com.daltetra.dip.coremodel.Dataset
import com.daltetra.dip.datasets.SamplingParam
import com.daltetra.dip.datasets.fs.{AbstractFSDatasetHandler, AzureBlobDatasetHandler, BuiltinFSDatasets, FilesystemDatasetConfig, GCSDatasetHandler, HDFSDatasetHandler, S3DatasetHandler}
import com.daltetra.dip.datasets.iceberg.IcebergDatasetParams
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler
import com.daltetra.dip.expressions.{Expression, GrelToQueryMapping, GrelToQueryTranslator}
import com.daltetra.dip.hadoop.HadoopFlavorUtils
import com.daltetra.dip.input.DatasetHandlerFactory
import com.daltetra.dip.security.{AuthCtx, DSSAuthCtx}
import com.daltetra.dip.sql.SnowflakeSQLDialect
import org.apache.commons.lang.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.execution.datasources.jdbc.DriverRegistry
import org.apache.spark.sql.SparkSession

import scala.collection.JavaConverters._

object StorageBackendsSupport {

    private val logger = Logger.getLogger("dku.spark.context")

    /**
     * The conf key defaults to "true", so native filesystem access is refused unless the Spark
     * configuration sets it to "false". The value goes through toBoolean, so any string other than
     * true or false, in any case, throws instead of returning a pair. A blank connection name
     * skips the lookup and counts as compatible.
     */
    def isFilesystemDatasetCompatible(dataset: Dataset, sparkSession: SparkSession) = {
        val key = "spark.dku.disable.native.filesystem.access"
        if (sparkSession.sparkContext.getConf.get(key, "true").toBoolean) {
            (false, "Native filesystem access is disallowed")
        } else {
            val connectionName = dataset.getParamsAs(classOf[FilesystemDatasetConfig]).connection
            if (StringUtils.isNotBlank(connectionName)) {
                val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
                if (conn == null) {
                    (false, "Filesystem connection details are not available in Spark driver: do you need to authorize it?")
                } else {
                    (true, null)
                }
            } else {
                (true, null)
            }
        }
    }

    /**
     * Both branches end in the same repeating-dataset test, so a blank connection name avoids only
     * the connection lookup, not that test. A missing connection is reported before the repeating
     * test is reached.
     */
    def isHDFSDatasetCompatible(dataset: Dataset) = {
        val connectionName = dataset.getParamsAs(classOf[HDFSDatasetHandler.Config]).connection
        if (StringUtils.isNotBlank(connectionName)) {
            val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
            if (conn == null) {
                (false, "HDFS connection details are not available in Spark driver: do you need to authorize it?")
            } else if (dataset.getParamsAs(classOf[AbstractFSDatasetHandler.AbstractFSConfig]).variablesExpansionLoopConfig.isEnabled) {
                (false, "Repeating dataset is enabled")
            } else {
                (true, null)
            }
        } else if (dataset.getParamsAs(classOf[AbstractFSDatasetHandler.AbstractFSConfig]).variablesExpansionLoopConfig.isEnabled) {
            (false, "Repeating dataset is enabled")
        } else {
            (true, null)
        }
    }

    /**
     * Uses early returns for the connection failures, then falls through to the handler-based
     * checks. The connection is fetched with an empty auth context, while the handler is built
     * with the caller's authCtx.
     */
    def isS3DatasetCompatible(dataset: Dataset, authCtx : AuthCtx, forWrite: Boolean): (Boolean, String) = {

        val connectionName = dataset.getParamsAs(classOf[BuiltinFSDatasets.S3DatasetConfig]).connection
        if (StringUtils.isNotBlank(connectionName)) {
            val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
            if (conn == null) {
                return (false, "S3 connection details are not available in Spark driver: do you need to authorize it?")
            }
            // A write is refused only when all three hold. Example: forWrite true, an encryption
            // mode whose sparkDirectWrite is false, and a Hadoop flavor older than 2.9 gives a
            // refusal. The same mode on Hadoop 2.9 or later passes. Reads never reach the
            // encryption test. The connection is cast to EC2Connection, so a connection of another
            // type throws ClassCastException.
            if (forWrite && !conn.asInstanceOf[EC2Connection].params.encryptionMode.sparkDirectWrite && !HadoopFlavorUtils.isAtLeast(2,9)) {
                return (false, "Encryption mode " + conn.asInstanceOf[EC2Connection].params.encryptionMode + " is not compatible with direct Spark S3 interface")
            }
        }

        // The factory result is cast to S3DatasetHandler, so this check assumes the dataset is of
        // the S3 type.
        val dsh = DatasetHandlerFactory.build(authCtx, dataset).asInstanceOf[S3DatasetHandler]
        if (dsh.getDataset.getParamsAs(classOf[AbstractFSDatasetHandler.AbstractFSConfig]).variablesExpansionLoopConfig.isEnabled) {
            (false, "Repeating dataset is enabled")
        } else {
            // A null fully qualified root path is what this code treats as the direct S3 interface
            // being off for the dataset. Success here returns an empty reason rather than null.
            val rootPath = dsh.getFullyQualifiedRootPath()
            if (rootPath == null) {
                (false, "S3 Spark interface is disabled for dataset")
            } else {
                (true, "")
            }
        }
    }

    /**
     * Follows the same order as the S3 check: connection lookup, repeating-dataset test, then root
     * path. There is no encryption test, so forWrite does not change the outcome.
     */
    def isAzureDatasetCompatible(dataset: Dataset, authCtx : AuthCtx, forWrite: Boolean): (Boolean, String) = {
        val connectionName = dataset.getParamsAs(classOf[BuiltinFSDatasets.AzureBlobDatasetConfig]).connection
        if (StringUtils.isNotBlank(connectionName)) {
            val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
            if (conn == null) {
                return (false, "Azure connection details are not available in Spark driver: do you need to authorize it?")
            }
        }

        // The cast assumes the factory builds an AzureBlobDatasetHandler for this dataset.
        val dsh = DatasetHandlerFactory.build(authCtx, dataset).asInstanceOf[AzureBlobDatasetHandler]
        if (dsh.getDataset.getParamsAs(classOf[AbstractFSDatasetHandler.AbstractFSConfig]).variablesExpansionLoopConfig.isEnabled) {
            (false, "Repeating dataset is enabled")
        } else {
            val rootPath = dsh.getFullyQualifiedRootPath()
            if (rootPath == null) {
                (false, "Azure Blob Spark interface is disabled for dataset")
            } else {
                (true, null)
            }
        }
    }

    /**
     * Mirrors the Azure check for GCS: a missing connection, a repeating dataset or a null root
     * path each refuse.
     */
    def isGCSDatasetCompatible(dataset: Dataset, authCtx : AuthCtx, forWrite: Boolean): (Boolean, String) = {
        val connectionName = dataset.getParamsAs(classOf[BuiltinFSDatasets.GCSDatasetConfig]).connection
        if (StringUtils.isNotBlank(connectionName)) {
            val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
            if (conn == null) {
                return (false, "GCS connection details are not available in Spark driver: do you need to authorize it?")
            }
        }

        val dsh = DatasetHandlerFactory.build(authCtx, dataset).asInstanceOf[GCSDatasetHandler]
        if (dsh.getDataset.getParamsAs(classOf[AbstractFSDatasetHandler.AbstractFSConfig]).variablesExpansionLoopConfig.isEnabled) {
            (false, "Repeating dataset is enabled")
        } else {
            val rootPath = dsh.getFullyQualifiedRootPath()
            if (rootPath == null) {
                (false, "Direct Spark GCS interface is disabled for dataset")
            } else {
                (true, null)
            }
        }
    }

    /**
     * The checks that need only the dataset parameters run first: a blank connection, a mode other
     * than "table", then repeating mode. Only then is the connection fetched.
     */
    def isSnowflakeDatasetCompatible(dataset : Dataset) = {
        val datasetParams = dataset.getParamsAs(classOf[AbstractSQLDatasetHandler.AbstractSQLConfig])
        val connectionName = datasetParams.connection
        if (StringUtils.isBlank(connectionName)) {
            (false, "Connection name is blank")
        } else if (!"table".equals(datasetParams.mode)) {
            (false, "Native Spark-Snowflake integration is only supported for SQL datasets in 'table' mode")
        } else if (datasetParams.variablesExpansionLoopConfig.isEnabled) {
            (false, "Repeating mode enabled on input")
        } else {
            val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
            if (conn != null) {
                // The connection is cast to SnowflakeConnection, so a connection of another type
                // throws.
                val connectionParams = conn.asInstanceOf[SnowflakeConnection].params
                // Refuses when native integration is off, when a custom URL is used, or when a
                // non-blank custom driver is set, in that order.
                if (!connectionParams.useSparkNativeIntegration) {
                    (false, "Native Spark-Snowflake integration is not enabled in Snowflake connection")
                } else if (connectionParams.useURL) {
                    (false, "Native Spark-Snowflake integration is not supported when using a custom JDBC URL")
                } else if (StringUtils.isNotBlank(connectionParams.driver)) {
                    (false, "Native Spark-Snowflake integration is not supported when using a custom JDBC driver")
                } else {
                    (true, null)
                }
            } else {
                (false, "Snowflake connection details are not available in Spark driver: do you need to authorize it?")
            }
        }
    }

    /**
     * The dataset check runs first, and its failing pair is returned unchanged. A passing dataset
     * then goes through the filter test, if a filter is given, and the sampling test.
     */
    def isSnowflakeReadCompatible(dataset : Dataset, filterExpression : String, sampling: SamplingParam): (Boolean, String) = {
        val isDatasetCompatible = isSnowflakeDatasetCompatible(dataset)
        if (!isDatasetCompatible._1) {
            isDatasetCompatible
        } else {
            // A null filter means no filter and skips translation. Any non-null filter must
            // translate fully into Snowflake SQL against the dataset schema, or the read is
            // refused.
            if (filterExpression != null) {
                try {
                    val translator = new GrelToQueryTranslator(new GrelToQueryMapping(new SnowflakeSQLDialect()))
                    val expression = new Expression(filterExpression, dataset.getSchema())
                    if(!translator.translateToQuery(expression, true).isFullyTranslated) {
                        return (false, "Unable to fully translate filter expression to Snowflake SQL")
                    }
                } catch {
                    // Only IllegalArgumentException from parsing or translation becomes a refusal
                    // with its message. Other exception types propagate to the caller.
                    case ex : IllegalArgumentException => {
                        logger.info("Exception while trying to translate filter expression to Snowflake SQL", ex)
                        return (false, "Exception while trying to translate filter expression to Snowflake SQL: " + ex.getMessage)
                    }
                }
            }

            // Sampling acceptance is delegated to the same test used for HDFS reads.
            if (!StdDaltetraSparkContext.isHDFSCompatible(sampling)) {
                (false, "Requested sampling is not supported")
            } else {
                (true, null)
            }
        }
    }

    /**
     * Only checks that a connection is named and can be looked up in the driver. Iceberg
     * parameters beyond the connection name are not inspected here.
     */
    def isIcebergDatasetCompatible(dataset: Dataset) = {
        val datasetParams = dataset.getParamsAs(classOf[IcebergDatasetParams])
        val connectionName = datasetParams.connection
        if (StringUtils.isBlank(connectionName)) {
            (false, "Connection name is blank")
        } else {
            val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
            if (conn == null) {
                (false, "Iceberg connection details are not available in Spark driver: do you need to authorize it?")
            } else {
                (true, null)
            }
        }
    }

    /**
     * Unlike the SQL and Snowflake read checks, any non-null filter expression refuses the read,
     * with no attempt at translation.
     */
    def isIcebergReadCompatible(dataset: Dataset, filterExpression: String, sampling: SamplingParam, sparkSession: SparkSession) = {
        val isDatasetCompatible = isIcebergDatasetCompatible(dataset)
        if (!isDatasetCompatible._1) {
            isDatasetCompatible
        } else if (filterExpression != null) {
            (false, "filter expression is active")
        } else {
            // Sampling acceptance reuses the Delta test, not the HDFS one. After that, the read is
            // refused if the Iceberg input path is disabled in the session configuration.
            val samplingCompatibility = StdDaltetraSparkContext.isDeltaCompatible(sampling)
            if (!samplingCompatibility) {
                (false, "requested sampling is not supported")
            } else if (HadoopFormatsSupport.isIcebergInputDisabled(sparkSession)) {
                (false, "Iceberg fast-path is disabled in configuration")
            } else {
                (true, null)
            }
        }
    }

    /**
     * Returns a plain Boolean, not a pair. A blank connection name counts as accessible. A missing
     * connection is only logged as a warning before returning false.
     */
    def isReadDatasetAccessible(dataset : Dataset) = {
        val connectionName = dataset.getParamsAs(classOf[AbstractFSDatasetHandler.AbstractFSConfig]).connection
        logger.info("Check access to connection " + connectionName)
        if (StringUtils.isNotBlank(connectionName)) {
            val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
            if (conn == null) {
                logger.warn("Don't have connection details in Spark driver, can't use direct real dataset and maybe direct Spark access")
                false
            } else {
                true
            }
        } else {
            true
        }
    }

    /**
     * The readOrWrite flag is true for reads and false for writes, as the two callers below pass
     * it. It is forwarded only to the dataset-level check.
     */
    def isSQLDatasetCompatible(dataset: Dataset, readOrWrite: Boolean): (Boolean, String) = {
        val datasetConfig = dataset.getParamsAs(classOf[AbstractSQLDatasetHandler.AbstractSQLConfig])
        val connectionName = datasetConfig.connection
        if (StringUtils.isBlank(connectionName)) {
            (false, "Connection name is blank")
        } else {
            val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
            if (conn == null) {
                (false, "SQL connection details are not available in Spark driver: do you need to authorize it?")
            } else {
                val connCanHaveSparkIntegration = conn.asInstanceOf[AbstractSQLConnection].canHaveSparkIntegration()
                // Only ERROR severity refuses; warnings pass. The message texts are joined with ";
                // ", so two messages "a" and "b" give "a; b". If there are no messages, or they
                // join to blank text, a default reason is used.
                if (connCanHaveSparkIntegration.maxSeverity == Severity.ERROR) {
                    (false, StringUtils.defaultIfBlank(connCanHaveSparkIntegration.messages.asScala.map(_.message).mkString("; "), "Can't be used directly from spark"))
                } else {
                    // The connection is vetted before the dataset, so a connection error masks any
                    // dataset error.
                    val datasetCanHaveSparkIntegration = datasetConfig.canHaveSparkIntegration(readOrWrite)
                    if (datasetCanHaveSparkIntegration.maxSeverity == Severity.ERROR) {
                        (false, StringUtils.defaultIfBlank(datasetCanHaveSparkIntegration.messages.asScala.map(_.message).mkString("; "), "Can't be used directly from spark"))
                    } else {
                        (true, null)
                    }
                }
            }
        }
    }

    /**
     * Same shape as the Snowflake read check, but the filter is translated with the SQL dialect of
     * the dataset's own connection.
     */
    def isSQLReadCompatible(dataset: Dataset, filterExpression: String, sampling: SamplingParam): (Boolean, String) = {
        val isDatasetCompatible = isSQLDatasetCompatible(dataset, true)
        if (!isDatasetCompatible._1) {
            isDatasetCompatible
        } else {
            if (filterExpression != null) {
                try {
                    // Fetches the connection a second time to get its dialect; the result is not
                    // checked for null here.
                    val connectionName = dataset.getParamsAs(classOf[AbstractSQLDatasetHandler.AbstractSQLConfig]).connection
                    val conn = ConnectionsDAO.get.getConnection(DSSAuthCtx.newNone(), connectionName)
                    val dialect = conn.asInstanceOf[AbstractSQLConnection].getDialect
                    val translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect))
                    val expression = new Expression(filterExpression, dataset.getSchema())
                    if (!translator.translateToQuery(expression, true).isFullyTranslated) {
                        return (false, "Unable to fully translate filter expression to SQL")
                    }
                } catch {
                    case ex: IllegalArgumentException => {
                        logger.info("Exception while trying to translate filter expression to SQL", ex)
                        return (false, "Exception while trying to translate filter expression to SQL: " + ex.getMessage)
                    }
                }
            }

            if (!StdDaltetraSparkContext.isHDFSCompatible(sampling)) {
                (false, "Requested sampling is not supported")
            } else {
                (true, null)
            }
        }
    }

    /**
     * Passes false, which marks the dataset check as being for a write; no filter or sampling
     * tests apply to writes.
     */
    def isSQLWriteCompatible(dataset: Dataset) = {
        isSQLDatasetCompatible(dataset, false)
    }

    /**
     * Acts only when the Iceberg catalog type is JDBC. It registers the configured driver class
     * with Spark's DriverRegistry so that the JDBC catalog can load it; other catalog types do
     * nothing.
     */
    def preloadDriverForIcebergJDBC(handler : com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler) = {
        if (handler.getConnection.getParams.icebergCatalogType == com.daltetra.dip.connections.IcebergConnection.IcebergCatalogType.JDBC) {
            // The driver class name is read as a string from the "jdbcDriver" entry of the catalog
            // parameters.
            val driverClass = handler.getConnection.getParams.icebergCatalogParams.get("jdbcDriver").getAsString
            // A blank driver class only logs a warning, and nothing is registered.
            if (StringUtils.isNotBlank(driverClass)) {
                DriverRegistry.register(driverClass)
            } else {
                logger.warn("Not attempting to preload the driver")
            }
        }
    }
}
