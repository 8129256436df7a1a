/*
 * Builds the ordered list of SQL statements that loads one blob-storage location into a Synapse
 * table through Polybase external objects. A database scoped credential comes first. Next come an
 * external data source for the container that uses the credential, then an external file format
 * for the copy mode, then an external table over the location's path that names both. Each of
 * these four objects is given its own drop statement. The loader's statement, which copies from
 * the external table into the target table, is appended last. Only single-location loads are built
 * here; the list overload throws.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AzureBlobToSynapseWithPolybase extends AzureBlobToSynapse.SynapseLoadSQLBuilder {

    /**
     * Reports that this builder handles one location at a time, matching the list overload below,
     * which throws.
     */
    @Override
    boolean canLoadMultipleFiles() {
        return false;
    }

    @Override
    AzureBlobToSynapse.SQLCommandList buildSqlSequence(AzureConnection azure, CloudBlobSupport.CopyMode copyMode, SQLDialect dialect,
            List<CloudBlobSupport.LocationToLoad> azureBlobStorageLocations, SQLUtils.SQLTable table, AzureBlobToSynapse loader) throws DKUSecurityException, IOException {
        throw new UnsupportedOperationException("Polybase does not support multiple files loading.");
    }

    @Override
    public AzureBlobToSynapse.SQLCommandList buildSqlSequence(AzureConnection azure, CloudBlobSupport.CopyMode copyMode, SQLDialect dialect,
            CloudBlobSupport.LocationToLoad azureBlobStorageLocation, SQLUtils.SQLTable table, AzureBlobToSynapse loader) throws DKUSecurityException, IOException {
        // One random suffix is shared by the credential, data source, file format and external
        // table names, so objects from separate runs get distinct names and each drop targets only
        // this run's object.
        String uniqueId = SecretKeyGenerator.generateSmall();

        Dataset inputDS = loader.getInputDS();
        AzureBlobToSynapse.SQLCommandList sqlSequence = new AzureBlobToSynapse.SQLCommandList();

        String dataCredentialsName = String.format("DKU_DSS_CRED_%s", uniqueId);
        // With a managed identity no secret is embedded, so the executed and loggable statements
        // are identical.
        if (useManagedIdentity) {
            sqlSequence.add(new AzureBlobToSynapse.SQLCommand(
                    String.format("CREATE DATABASE SCOPED CREDENTIAL %s WITH IDENTITY = 'Managed Identity';",
                            dataCredentialsName),
                    String.format("CREATE DATABASE SCOPED CREDENTIAL %s WITH IDENTITY = 'Managed Identity';",
                            dataCredentialsName),
                    String.format("DROP DATABASE SCOPED CREDENTIAL [%s]", dataCredentialsName)));
        } else {
            // Credentials are resolved for the loader's auth context and project key; only KEY and
            // OAUTH2_APP auth types are handled below.
            ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds =
                    azure.getFullyResolvedCredentials_fsLike(
                        new ConnectionWithBasicCredential.CredentialResolutionContext(
                        loader.getAuthCtx(), loader.getContextProjectKey()), ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class);
            // The second statement is the loggable form, with the secret masked
            if (creds.authType == ConnectionWithAzureAuthCredentials.AuthType.KEY) {
                sqlSequence.add(new AzureBlobToSynapse.SQLCommand(
                        String.format("CREATE DATABASE SCOPED CREDENTIAL %s WITH IDENTITY = '%s', SECRET = '%s';",
                                dataCredentialsName, azure.params.storageAccount, creds.key),
                        String.format("CREATE DATABASE SCOPED CREDENTIAL %s WITH IDENTITY = '%s', SECRET = '********';",
                                dataCredentialsName, azure.params.storageAccount),
                        String.format("DROP DATABASE SCOPED CREDENTIAL [%s]", dataCredentialsName)));
            } else if (creds.authType == ConnectionWithAzureAuthCredentials.AuthType.OAUTH2_APP) {
                // OAuth2 app auth combines app id and auth endpoint as the identity, e.g. app id
                // "app1" and endpoint "ep" give "app1@ep".
                String appIdentity = String.format("%s@%s", creds.oauth2AppId, creds.oauth2AuthEndpoint);
                sqlSequence.add(new AzureBlobToSynapse.SQLCommand(
                        String.format("CREATE DATABASE SCOPED CREDENTIAL %s WITH IDENTITY = '%s', SECRET = '%s';",
                                dataCredentialsName, appIdentity, creds.oauth2AppSecret),
                        String.format("CREATE DATABASE SCOPED CREDENTIAL %s WITH IDENTITY = '%s', SECRET = '********';",
                                dataCredentialsName, appIdentity),
                        String.format("DROP DATABASE SCOPED CREDENTIAL [%s]", dataCredentialsName)));
            } else {
                // Any other auth type aborts the build, so no load statement is produced.
                throw new IllegalArgumentException("Invalid authType " + creds.authType);
            }
        }

        String scheme = azure.getHDFSScheme();
        // A null scheme falls back to "wasbs" with a warning rather than producing a malformed
        // LOCATION.
        if (scheme == null) {
            logger.warn("Invalid HDFS interface, it cannot be None, so assuming wasbs");
            scheme = "wasbs";
        }
        String dataSourceName = String.format("DKU_DSS_AST_%s", uniqueId);
        sqlSequence.add(new AzureBlobToSynapse.SQLCommand(String.format("CREATE EXTERNAL DATA SOURCE %s WITH ( "
                        + "       TYPE = HADOOP, "
                        + "       LOCATION ='%s://%s@%s.blob.core.windows.net', "
                        + "       CREDENTIAL = %s" +
                        " );",
                dataSourceName, scheme,
                azureBlobStorageLocation.container,
                azureBlobStorageLocation.storageAccount, dataCredentialsName
        ), null, String.format("DROP EXTERNAL DATA SOURCE [%s]", dataSourceName)));

        String dataFormatName = String.format("DKU_DSS_TFF_%s", uniqueId);
        // Each of CSV, PARQUET and ORC adds exactly one file-format statement under the same name,
        // which the external table refers to.
        switch (copyMode.type) {
            case CSV:
                String stringDelimiter = "";
                if(copyMode.useQuoting){
                    logger.info("Will use string_delimiter in temporary file format");
                    // The quote character is written as a two-digit hex code, e.g. a double quote
                    // (34) gives STRING_DELIMITER = '0x22'. When quoting is off, the clause is
                    // left out entirely.
                    stringDelimiter = String.format("         STRING_DELIMITER = '0x%02x',", (int) copyMode.quote);
                }else {
                    logger.info("Use string_delimiter in temporary file format has been suppressed");
                }
                String skippedFirstRows = "";
                // FIRST_ROW is one past the number of header lines, e.g. ignoreHeader 1 gives
                // FIRST_ROW = 2. With no header lines the clause is omitted.
                if (copyMode.ignoreHeader > 0) skippedFirstRows = "         FIRST_ROW = " + (copyMode.ignoreHeader + 1) + ",";
                // The field terminator is written as a single character. CSV files are always
                // declared as gzip-compressed, whatever the copy mode says.
                sqlSequence.add(new AzureBlobToSynapse.SQLCommand(String.format("CREATE EXTERNAL FILE FORMAT %s WITH ( " +
                        "      FORMAT_TYPE = DELIMITEDTEXT, " +
                        "       FORMAT_OPTIONS ( "+
                        "        FIELD_TERMINATOR ='%c', %s%s " +
                        "        USE_TYPE_DEFAULT = FALSE " +
                        "       ), " +
                        "       DATA_COMPRESSION = 'org.apache.hadoop.io.compress.GzipCodec' );",
                        dataFormatName, copyMode.delimiter, stringDelimiter, skippedFirstRows), null,
                        String.format("DROP EXTERNAL FILE FORMAT [%s]", dataFormatName)));
                break;
            case PARQUET:
                String compression = "";
                // Only SNAPPY and GZIP map to a codec clause; any other Parquet compression method
                // adds no DATA_COMPRESSION.
                if (copyMode.parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.SNAPPY)
                    compression = ",        DATA_COMPRESSION = 'org.apache.hadoop.io.compress.SnappyCodec' ";
                else if (copyMode.parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.GZIP)
                        compression = ",        DATA_COMPRESSION = 'org.apache.hadoop.io.compress.GzipCodec' ";
                sqlSequence.add(
                        new AzureBlobToSynapse.SQLCommand(String.format("CREATE EXTERNAL FILE FORMAT %s WITH ("
                                        + "       FORMAT_TYPE = PARQUET%s);",
                                dataFormatName, compression), null,
                        String.format("DROP EXTERNAL FILE FORMAT [%s]", dataFormatName)));
                break;
            case ORC:
                compression = "";
                // For ORC, ZLIB maps to the Hadoop DefaultCodec and SNAPPY to SnappyCodec; any
                // other method adds no compression clause.
                if (copyMode.orcCompressionMethod == ORCFileFormatConfig.CompressionMethod.SNAPPY)
                    compression = ",        DATA_COMPRESSION = 'org.apache.hadoop.io.compress.SnappyCodec' ";
                else if (copyMode.orcCompressionMethod == ORCFileFormatConfig.CompressionMethod.ZLIB)
                    compression = ",        DATA_COMPRESSION = 'org.apache.hadoop.io.compress.DefaultCodec' ";
                sqlSequence.add(
                        new AzureBlobToSynapse.SQLCommand(String.format("CREATE EXTERNAL FILE FORMAT %s WITH ("
                                        + "       FORMAT_TYPE = ORC%s);",
                                dataFormatName, compression), null,
                        String.format("DROP EXTERNAL FILE FORMAT [%s]", dataFormatName)));
                break;
        }

        // The external table lives in the dbo schema, and its name is bracket-quoted so the same
        // string works in CREATE, DROP and the final load.
        String temporaryTableName = String.format("[dbo].[DKU_DSS_TMP_%s]", uniqueId);
        List<String> temporaryTableColumnFields = new ArrayList<>();
        // Column order follows the input schema, so the external table's columns line up
        // positionally with the fields in the files.
        for (SchemaColumn col : inputDS.getSchema().columns) {
            // Temporal, complex and geo columns are staged as strings in the external table
            if (col.getType().isTemporal()) {
                // Temporal values are read as text of up to 100 characters and left to the final
                // load statement to handle.
                col = new SchemaColumn(col.getName(), Type.STRING).withMaxLength(100);
            } else if (!col.getType().isPrimitive() || col.getType().isGeo()) {
                // Non-primitive and geo columns are likewise staged as strings of at most 100
                // characters.
                col = new SchemaColumn(col.getName(), Type.STRING).withMaxLength(100);
            }
            // Each column is declared as the dialect-quoted name followed by the dialect's SQL
            // type for that column, e.g. a date column becomes its quoted name plus the dialect's
            // declaration for a 100-character string.
            temporaryTableColumnFields.add(dialect.quoteIdentifier(col.getName()) + " " +
                    dialect.getSQLType(col, inputDS).sqlDecl);
        }
        String temporaryTableColumns = Joiner.on(", ").join(temporaryTableColumnFields);

        // LOCATION is the path inside the container, resolved relative to the data source's
        // container URL.
        sqlSequence.add(new AzureBlobToSynapse.SQLCommand(String.format("CREATE EXTERNAL TABLE %s ( %s )" +
                        "WITH (" +
                        "LOCATION='%s'," +
                        "        DATA_SOURCE = %s," +
                        "        FILE_FORMAT = %s);",
                temporaryTableName, temporaryTableColumns, azureBlobStorageLocation.pathInContainer,
                dataSourceName, dataFormatName), null,
                String.format("DROP EXTERNAL TABLE %s", temporaryTableName)));

        // The load from the external table must come last, since it reads through every object
        // created above.
        sqlSequence.add(loader.buildLoadFromTempTable(dialect, table, temporaryTableName, copyMode));
        return sqlSequence;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.azureblobtosynapse.polybase");
}
