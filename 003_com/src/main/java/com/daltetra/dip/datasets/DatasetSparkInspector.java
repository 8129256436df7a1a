/*
 * Decides whether a dataset can use the Spark fast path, returning an ok status or a not-ok status
 * carrying a human-readable reason. Both public entry points run the same check, which branches on
 * the dataset type string. Each branch loads the dataset's connection through ConnectionsDAO and
 * rejects it if the caller cannot read the connection details, then checks connection-level Hadoop
 * or Spark settings. File-based types go on to a format check. Uploaded files are resolved to
 * their backing dataset, and that dataset is checked instead.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.JSONFormatConfig;
import com.daltetra.dip.input.formats.JSONFormatExtractor;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;

import java.io.IOException;

public class DatasetSparkInspector {

    /**
     * Reading and writing share one check, so a status from either entry point holds for the
     * other.
     */
    public static SparkFastPathStatus isLikelySparkFastReadable(AuthCtx authCtx, Dataset dataset) throws IOException, DKUSecurityException {
        return isLikelySparkFastCapable(authCtx, dataset);
    }

    public static SparkFastPathStatus isLikelySparkFastWritable(AuthCtx authCtx, Dataset dataset) throws IOException, DKUSecurityException {
        return isLikelySparkFastCapable(authCtx, dataset);
    }

    private static SparkFastPathStatus isLikelySparkFastCapable(AuthCtx authCtx, Dataset dataset) throws IOException, DKUSecurityException {
        // The DAO is looked up from the Spring context on every call.
        final ConnectionsDAO connectionsDAO = SpringUtils.getBean(ConnectionsDAO.class);
        // Type strings are matched exactly and case-sensitively: "iceberg" is lowercase while the
        // others are capitalised, and any unmatched type falls to the default rejection.
        switch (dataset.getType()) {
            case "HDFS":
                // HDFS needs no scheme check, only readable connection details, before the format
                // check.
                final DSSConnection conn = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, dataset.getParamsAs(HDFSDatasetHandler.Config.class).connection);
                if (!conn.detailsReadableBy(authCtx)) {
                    return SparkFastPathStatus.nok("Connection details are not readable by user");
                }
                return isFormatLikelyFastReadable(dataset);
            case "S3":
                final EC2Connection ec2Conn = connectionsDAO.getMandatoryConnectionUnsafeUnexpandedAs(authCtx, dataset.getParamsAs(BuiltinFSDatasets.S3DatasetConfig.class).connection, EC2Connection.class);
                if (!ec2Conn.detailsReadableBy(authCtx)) {
                    return SparkFastPathStatus.nok("Connection details are not readable by user");
                }
                // A connection with no HDFS scheme is reported as lacking Hadoop support, so the
                // format is never examined.
                if (ec2Conn.getHDFSScheme() == null) {
                    return SparkFastPathStatus.nok("Hadoop support not enabled on connection");
                }
                return isFormatLikelyFastReadable(dataset);
            case "Azure":
                final AzureConnection azureConn = connectionsDAO.getMandatoryConnectionUnsafeUnexpandedAs(authCtx, dataset.getParamsAs(BuiltinFSDatasets.AzureBlobDatasetConfig.class).connection, AzureConnection.class);
                if (!azureConn.detailsReadableBy(authCtx)) {
                    return SparkFastPathStatus.nok("Connection details are not readable by user");
                }
                if (azureConn.getHDFSScheme() == null) {
                    return SparkFastPathStatus.nok("Hadoop support not enabled on connection");
                }
                return isFormatLikelyFastReadable(dataset);
            case "GCS":
                final GCSConnection gcsConn = connectionsDAO.getMandatoryConnectionUnsafeUnexpandedAs(authCtx, dataset.getParamsAs(BuiltinFSDatasets.GCSDatasetConfig.class).connection, GCSConnection.class);
                if (!gcsConn.detailsReadableBy(authCtx)) {
                    return SparkFastPathStatus.nok("Connection details are not readable by user");
                }
                if (gcsConn.getHDFSScheme() == null) {
                    return SparkFastPathStatus.nok("Hadoop support not enabled on connection");
                }
                return isFormatLikelyFastReadable(dataset);
            case "Snowflake":
                // Snowflake is SQL-based, so there is no format check. It passes only if the
                // details are readable, native Spark integration is on and repeating mode is off,
                // in that order.
                final SnowflakeConnection snfConn = connectionsDAO.getMandatoryConnectionUnsafeUnexpandedAs(authCtx, dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).connection, SnowflakeConnection.class);
                if (!snfConn.detailsReadableBy(authCtx)) {
                    return SparkFastPathStatus.nok("Connection details are not readable by user");
                }
                if (!snfConn.params.useSparkNativeIntegration) {
                    return SparkFastPathStatus.nok("Spark integration not enabled on connection");
                }
                if (dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).variablesExpansionLoopConfig.isEnabled()) {
                    return SparkFastPathStatus.nok("Repeating mode is enabled on input");
                }
                return SparkFastPathStatus.ok();
            case "iceberg":
                // The connection name comes from the generic params rather than a typed config,
                // and after the readability check Iceberg is accepted without any further test.
                final IcebergConnection icbConn = connectionsDAO.getMandatoryConnectionUnsafeUnexpandedAs(authCtx, dataset.getParams().getConnection(), IcebergConnection.class);
                if (!icbConn.detailsReadableBy(authCtx)) {
                    return SparkFastPathStatus.nok("Connection details are not readable by user");
                }
                return SparkFastPathStatus.ok();
            case "UploadedFiles":
                // Inspect the dataset backing the uploaded files instead
                try (UploadedFilesDatasetHandler handler = (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                    final Dataset realDataset = handler.getRealDataset();
                    return isLikelySparkFastCapable(authCtx, realDataset);
                }
            default:
                return SparkFastPathStatus.nok("Dataset type does not support Spark fast-path");
        }

    }

    /**
     * Checks run in this order: repeating mode first, then a missing format, then format-specific
     * options.
     */
    private static SparkFastPathStatus isFormatLikelyFastReadable(Dataset dataset) {
        // The instanceof test ensures the params really are an FS config before the typed access
        // reads the repeating-mode setting.
        if (DatasetInspector.isFS(dataset) && dataset.getParams() instanceof AbstractFSDatasetHandler.AbstractFSConfig && dataset.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).variablesExpansionLoopConfig.isEnabled()) {
            return SparkFastPathStatus.nok("Repeating input dataset is enabled");
        }
        if (dataset.getFormatType() == null) {
            return SparkFastPathStatus.nok("Dataset does not have a format?!");
        }
        switch (dataset.getFormatType()) {
            // Columnar and delta formats are accepted without looking at their options.
            case "parquet":
            case "orcfile":
            case "delta":
                return SparkFastPathStatus.ok();
            case "csv":
                final CSVFormatConfig csvConfig = dataset.getFormatParamsAs(CSVFormatConfig.class);
                // Any non-zero skip fails. For example, skipRowsBeforeHeader = 0 with
                // skipRowsAfterHeader = 1 is rejected even when no header is parsed.
                if (csvConfig.skipRowsBeforeHeader != 0 || csvConfig.skipRowsAfterHeader != 0) {
                    return SparkFastPathStatus.nok("Skipping rows before or after the header is not supported");
                }
                // Only headerless CSV with no skipped rows reaches ok.
                if (csvConfig.parseHeaderRow) {
                    return SparkFastPathStatus.nok("Non-empty CSV header is not supported");
                }
                return SparkFastPathStatus.ok();
            case "json":
                final JSONFormatConfig jsonConfig = dataset.getFormatParamsAs(JSONFormatConfig.class);
                // JSON passes only when records are not extracted from a single element and nested
                // arrays are kept as they are.
                if (jsonConfig.extractFromSingleElement) {
                    return SparkFastPathStatus.nok("Extracting from single element is not supported");
                }
                if (jsonConfig.nestedArraysHandling != JSONFormatExtractor.NestedArraysHandling.PRESERVE) {
                    return SparkFastPathStatus.nok("Only 'preserve' mode is supported for nested arrays");
                }
                return SparkFastPathStatus.ok();
            default:
                return SparkFastPathStatus.nok("Format type does not support Spark fast-path");
        }
    }

    /**
     * Result of a fast-path check: ok() leaves message null, and nok() sets ok to false and stores
     * the reason for display.
     */
    public static class SparkFastPathStatus {
        public boolean ok;
        public String message;

        public static SparkFastPathStatus ok() {
            SparkFastPathStatus ret = new SparkFastPathStatus();
            ret.ok = true;
            return ret;
        }

        public static SparkFastPathStatus nok(String message) {
            SparkFastPathStatus ret = new SparkFastPathStatus();
            ret.ok = false;
            ret.message = message;
            return ret;
        }
    }
}
