/*
 * Helper code for copying cloud blob data into Databricks. It checks that an Azure input has
 * usable credentials, sends Azure or S3 credentials to the SQL session as SET statements, builds
 * copy-mode format names and option lists, and chooses the catalog and schema for temporary
 * storage. validateAzureConnection is the check that fails early with
 * AzureBlobDatabricksImpossibleException, while the credential setters run on an open Statement.
 * All option builders share addOption, and every member is static, with the logger as the only
 * state.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DatabricksSupport {
    /**
     * This exception is thrown when we know that it is impossible to copy from Azure Blob Storage to databricks.
     */
    public static class AzureBlobDatabricksImpossibleException extends CloudBlobSupport.CloudBlobToSQLImpossibleException {
        private static final long serialVersionUID = 1L;
        /**
         * The constructor is package-private, so only code in this package can throw this
         * exception; callers that catch CloudBlobToSQLImpossibleException also catch it.
         */
        AzureBlobDatabricksImpossibleException(String message) {
            super(message);
        }
    }

    /**
     * Is there some kind of storage credentials available, usable in copy
     */
    private static boolean hasDatabricksStorageCredentials(
        AuthCtx authCtx,
        AzureConnection azure,
        Dataset dbDataset
    ) throws DKUSecurityException, IOException {
        // The Databricks connection name is read from the output dataset's params, not from the
        // Azure side.
        final String dbConnection = dbDataset.getParams().getConnection();

        // Get information about the databricks connection
        DatabricksConnection dbxConnection = ConnectionsDAO.get().getMandatoryConnectionUnsafeUnexpandedAs(
            authCtx, dbConnection, DatabricksConnection.class
        );

        // Credentials are looked up by Azure storage account name; a blank result counts as having
        // none.
        return StringUtils.isNotBlank(dbxConnection.params.getStorageCredentials(azure.params.storageAccount));
    }


    /**
     * In-depth validation that it is possible to read data from the azureDataset (check the connection and authentication).
     */
    static void validateAzureConnection(AuthCtx authCtx, Dataset azureDataset, Dataset dbDataset) throws IOException, DKUSecurityException {
        // Grab the Azure connection of the input dataset
        AzureConnection azure = (AzureConnection) new FastPathDatasetTypeStraightener().getMandatoryConnectionUnsafeUnexpanded(
            authCtx, azureDataset, "Azure"
        );

        // Every auth type below needs the storage account, so it is checked first.
        if (StringUtils.isBlank(azure.params.storageAccount)) {
            throw new AzureBlobDatabricksImpossibleException("Missing storage account name on Azure Blob Storage");
        }

        switch (azure.params.authType) {
            case OAUTH2_APP:
                // OAuth2 is accepted at once if there is a fast-path SAS token or Databricks
                // storage credentials. Otherwise it needs an app id, a global connection also
                // needs an app secret, and a per-user connection must not use a remote credentials
                // provider.
                if (StringUtils.isNotBlank(azure.params.getSasTokenForFastPath()))
                    break;
                else if (hasDatabricksStorageCredentials(authCtx, azure, dbDataset))
                    break;
                else if (StringUtils.isBlank(azure.params.appId)) {
                    throw new DatabricksSupport.AzureBlobDatabricksImpossibleException("Missing app id  for Oauth2 on Azure Blob Storage");
                } else if (azure.credentialsMode == DSSConnection.CredentialsMode.GLOBAL && StringUtils.isBlank(azure.params.appSecret)) {
                    throw new DatabricksSupport.AzureBlobDatabricksImpossibleException("Missing app secret for Oauth2 on Azure Blob Storage (the OAuth2 Client can't be public)");
                }
                else if (azure.credentialsMode == DSSConnection.CredentialsMode.PER_USER && azure.useRemoteCredentialsProvider(authCtx)) {
                    throw new DatabricksSupport.AzureBlobDatabricksImpossibleException("Cannot use a private app for oauth2 when copying to Databricks");
                }
                break;
            case SHARED_KEY:
                if (StringUtils.isBlank(azure.params.accessKey)) {
                    throw new DatabricksSupport.AzureBlobDatabricksImpossibleException("Missing access key for shared access on Azure Blob Storage");
                }
                break;
            case SAS:
                if (StringUtils.isBlank(azure.params.getSasTokenForFastPath())) {
                    throw new DatabricksSupport.AzureBlobDatabricksImpossibleException("Missing SAS token for shared access on Azure Blob Storage");
                }
                break;
            // Any auth type other than OAUTH2_APP, SHARED_KEY and SAS is rejected.
            default:
                throw new DatabricksSupport.AzureBlobDatabricksImpossibleException("Authentication on Azure Blob Storage not supported: " + azure.params.authType);
        }
    }


    /**
     * Set the Azure access properties on the session through SET statements
     */
    static void setAzureCredentials(AuthCtx authCtx, Statement stmt, AzureConnection azure) throws SQLException, DKUSecurityException, IOException {
        // Each property becomes one statement of the form SET `name`= `value`; for example name
        // fs.a and value v give SET `fs.a`= `v`. Secret values are masked as *** in the log but
        // still sent in full in the statement.
        for (AbstractSQLConnection.CustomDatabaseProperty prop : azure.getHadoopConfigForAzureAccess(authCtx)) {
            String sqlSet = "SET `%s`= `%s`";
            String cmd = String.format(sqlSet, prop.name, prop.value);
            logger.info("Run command to setup credentials property " + prop.name + " -> " + (prop.secret ? "***" : prop.value));
            stmt.execute(cmd);
        }

    }

    static void setS3Credentials(
        AuthCtx authCtx,
        Statement stmt,
        EC2Connection ec2,
        String bucket
    ) throws SQLException, IOException, DKUSecurityException {
        // Works like setAzureCredentials, except the S3 properties are limited to the given
        // bucket.
        for (AbstractSQLConnection.CustomDatabaseProperty prop : ec2.getHadoopConfigForS3Access(authCtx, bucket)) {
            String sqlSet = "SET `%s`= `%s`";
            String cmd = String.format(sqlSet, prop.name, prop.value);
            logger.info("Run command to setup credentials property " + prop.name + " -> " + (prop.secret ? "***" : prop.value));
            stmt.execute(cmd);
        }
    }

    public static String generateFormat(CloudBlobSupport.CopyMode mode) {
        // Maps the copy type to a format keyword; any other type returns an empty string.
        switch (mode.type) {
            case CSV: return "CSV";
            case PARQUET: return "PARQUET";
            case ORC: return "ORC";
            case AVRO: return "AVRO";
            default: return "";
        }
    }

    public static String generateFormatOption(CloudBlobSupport.CopyMode mode) {
        // Selects the option builder for the copy type; any other type returns an empty option
        // list.
        switch (mode.type) {
            case CSV: return generateFormatCSVOption(mode);
            case PARQUET: return generateFormatParquetOption(mode);
            case ORC: return generateFormatORCOption(mode);
            case AVRO: return generateFormatAvroOption(mode);
            default: return "";
        }
    }

    /**
     * Escapes a character for use inside a quoted option value. A tab becomes \t and a backslash
     * is doubled. Control characters, characters from 0x7f up and the single quote become a
     * backslash plus octal digits: a single quote (39) gives \047, é (233) gives \351, and codes
     * above 511 produce more than three digits.
     */
    @SuppressWarnings("Duplicates")
    public static String quoteChar(char c) {
        if (c == '\t') {
            return "\\t";
        } else if (c == '\\') {
            return "\\\\";
        } else if (c < 0x20 || c >= 0x7f || c == '\'') {
            return String.format("\\%03o", (int)c);
        } else {
            return Character.toString(c);
        }
    }

    /**
     * A zero char means the option is not set and is skipped. Delimiter and escape go through
     * quoteChar, quote is written as-is, and setting quote also adds quoteAll. For example,
     * delimiter ',' with a header gives " 'delimiter'=',', 'header'='true'".
     */
    public static String generateFormatCSVOption(CloudBlobSupport.CopyMode mode) {
        StringBuilder sb = new StringBuilder();

        if (mode.delimiter != 0) {
            addOption(sb, "delimiter", quoteChar(mode.delimiter));
        }
        if (mode.writeHeader) {
            addOption(sb, "header", "true");
        }
        if (mode.quote != 0) {
            addOption(sb, "quote", String.valueOf(mode.quote));
            addOption(sb, "quoteAll", "true");
        }
        if (mode.escape != 0) {
            addOption(sb, "escape", quoteChar(mode.escape));
        }
        if (mode.multiline) {
            addOption(sb, "multiLine", String.valueOf(mode.multiline));
        }

        return sb.toString();
    }

    /**
     * A null compression method means no option, so the result is an empty string; otherwise the
     * enum constant name is used as the value.
     */
    public static String generateFormatParquetOption(CloudBlobSupport.CopyMode mode) {
        StringBuilder sb = new StringBuilder();

        if (mode.parquetCompressionMethod != null) {
            addOption(sb, "parquet.compression", mode.parquetCompressionMethod.name());
        }

        return sb.toString();
    }

    public static String generateFormatORCOption(CloudBlobSupport.CopyMode mode) {
        StringBuilder sb = new StringBuilder();

        if (mode.orcCompressionMethod != null) {
            addOption(sb, "orc.compress", mode.orcCompressionMethod.name());
        }

        return sb.toString();
    }

    public static String generateFormatAvroOption(CloudBlobSupport.CopyMode mode) {
        StringBuilder sb = new StringBuilder();

        if (mode.avroCompressionMethod!= null) {
            addOption(sb, "avro.compress", mode.avroCompressionMethod.name());
        }

        return sb.toString();
    }

    /**
     * Adds a comma before every pair except the first, and a leading space before each pair,
     * producing the format " 'k'='v'".
     */
    private static void addOption(StringBuilder sb, String key, String value) {
        if (sb.length() > 0) {
            sb.append(",");
        }
        sb.append(" '").append(key).append("'='").append(value).append("'");
    }

    /**
     * Return the catalog in which to create the temporary storage for copy
     */
    public static String getCatalog(SQLUtils.SQLTable inputTable, DatabricksConnection connection, String defaultValue) {
        // Order of preference: the connection's temporary catalog, then the input table's catalog,
        // then the connection's default catalog, then defaultValue. Empty strings are skipped at
        // each step.
        if (StringUtils.isNotEmpty(connection.params.temporaryCatalog)) {
            return connection.params.temporaryCatalog;
        }
        if (StringUtils.isNotEmpty(inputTable.getCatalog())) {
            return inputTable.getCatalog();
        }
        if (StringUtils.isNotEmpty(connection.params.defaultCatalog)) {
            return connection.params.defaultCatalog;
        }
        return defaultValue;
    }

    /**
     * Return the schema in which to create the temporary storage for copy
     */
    public static String getSchema(SQLUtils.SQLTable inputTable, DatabricksConnection connection, String defaultValue) {
        // Same order of preference as getCatalog, using schemas; the input table's schema counts
        // only when it is not blank.
        if (StringUtils.isNotEmpty(connection.params.temporarySchema)) {
            return connection.params.temporarySchema;
        }
        if (StringUtils.isNotEmpty(inputTable.getSchemaNullIfBlank())) {
            return inputTable.getSchemaNullIfBlank();
        }
        if (StringUtils.isNotEmpty(connection.params.defaultSchema)) {
            return connection.params.defaultSchema;
        }
        return defaultValue;
    }

    private static Logger logger = Logger.getLogger("dip.databricks.support");
}
