/*
 * Builds the Snowflake COPY INTO statement that unloads a Snowflake table to S3 for the sync
 * recipe fast path, supplying the S3 specifics to the shared SnowflakeToCloud flow. setCompatible
 * decides whether the fast path can be offered. The instance supplies a temporary-table prefix,
 * the destination root URI and the statement itself. The statement is formatted twice from one
 * pattern: the real form is returned, and a form with masked credentials is appended to the
 * caller's displayableSql buffer.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class SnowflakeToS3 extends SnowflakeToCloud<S3DatasetHandler> {

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.snowflaketos3");

    /**
     * Marks the engine selectable first, then downgrades it to non-selectable at ERROR level if
     * checkCompatible rejects the dataset pair for the "S3" target; the exception message becomes
     * the reason shown.
     */
    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) {
        status.isSelectable = true;
        try {
            checkCompatible(inputDS, outputDS, "S3");
        } catch (SnowflakeCloudFastpathImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    public SnowflakeToS3(SyncRecipeParams.UnloadToCloudParams unloadToCloudParams) {
        super(unloadToCloudParams);
    }

    @Override
    protected String getTemporaryTablePrefix() {
        // Prefix for temporary tables created during this unload; the Azure variant uses
        // "synctoazure".
        return "synctos3";
    }

    @Override
    protected String generateCopyStatementToCloud(String inputTableFullName, String outputFSPath, CloudToSnowflake.CopyMode mode, S3DatasetHandler blobDSHandler, StringBuilder displayableSql)
            throws IOException, DKUSecurityException {

        EC2Connection outputConnection = blobDSHandler.getConnection();

        // Credentials are fetched on every path, including stage paths, because getEncryption
        // reads the connection's encryption settings from them.
        EC2Connection.S3FastPathCredentials s3Credentials = outputConnection.getS3CredentialsForFastPath(authCtx);

        final String creds;
        final String displayCreds;
        // Chooses the authentication clause. A path starting with "@" is a Snowflake stage, so no
        // clause is added. Otherwise a configured storage integration is referenced by its quoted
        // name. Otherwise raw S3 credentials are inlined, which is the only case where the
        // displayed clause differs from the real one.
        if (outputFSPath.startsWith("@")) {
            creds = "";
            displayCreds = "";
        } else if (StringUtils.isNotBlank(outputConnection.params.snowflakeStorageIntegration)) {
            final SnowflakeSQLDialect dialect = new SnowflakeSQLDialect();
            creds = String.format("   STORAGE_INTEGRATION=%s", dialect.quoteIdentifier(outputConnection.params.snowflakeStorageIntegration));
            displayCreds = creds;
        } else {
            logger.info("Using access key: " + s3Credentials.getAccessKey());
            creds = String.format("   CREDENTIALS=(%s)", s3Credentials.getCredentialStringForSnowflake());
            displayCreds = "   CREDENTIALS=(****)";
        }

        // Placeholders in order: target path, source table, common options, credentials clause,
        // file format options, file control parameters, encryption suffix; both format calls below
        // must pass arguments in this order.
        String copyQueryPattern = "COPY INTO '%s' FROM %s" +
                " %s" + // common params
                "   %s" + // creds
                "   FILE_FORMAT = (%s)" +
                "   %s" +  // file control (header etc) parameters
                "    OVERWRITE = TRUE " +
                "%s";


        // The display form differs from the returned statement only in using displayCreds, so
        // inline credentials appear as "****" in the shown SQL.
        displayableSql.append(String.format(copyQueryPattern, outputFSPath, inputTableFullName, mode.generateFromSnowflakeCommonOptions(),
            displayCreds, mode.generateFormatOptions(true), getFileControlParameters(), getEncryption(s3Credentials)));

        return String.format(copyQueryPattern, outputFSPath, inputTableFullName, mode.generateFromSnowflakeCommonOptions(),
            creds, mode.generateFormatOptions(true), getFileControlParameters(), getEncryption(s3Credentials));
    }

    /**
     * Maps the connection's encryption mode to an ENCRYPTION clause appended at the end of the
     * statement. Null params or NONE give an empty string, and SSE_S3 gives AWS_SSE_S3. SSE_KMS
     * with key id "k1" gives " ENCRYPTION = (TYPE = 'AWS_SSE_KMS' KMS_KEY_ID = 'k1')"; with a
     * blank key id the KMS_KEY_ID part is dropped. Any other mode throws
     * UnsupportedOperationException, which aborts statement generation.
     */
    private String getEncryption(EC2Connection.S3FastPathCredentials s3Credentials) {
        final EC2Connection.Params params = s3Credentials.getEC2Params();

        if (params == null || S3DatasetHandler.EncryptionMode.NONE.equals(params.encryptionMode)) {
            return "";
        } else if (S3DatasetHandler.EncryptionMode.SSE_S3.equals(params.encryptionMode)) {
            return " ENCRYPTION = (TYPE = 'AWS_SSE_S3')";
        } else if (S3DatasetHandler.EncryptionMode.SSE_KMS.equals(params.encryptionMode)) {
            if (StringUtils.isBlank(params.encryptionKeyId)) {
                return " ENCRYPTION = (TYPE = 'AWS_SSE_KMS')";
            } else {
                return " ENCRYPTION = (TYPE = 'AWS_SSE_KMS' KMS_KEY_ID = '" + params.encryptionKeyId + "')";
            }
        } else {
            throw new UnsupportedOperationException("Encryption method not supported");
        }
    }

    @Override
    protected String createDestinationRootUri(S3DatasetHandler s3dh) throws IOException, DKUSecurityException, CodedException {
        // The root is the handler's fast-path root passed through PathUtils.slashes, with the same
        // arguments the Azure variant uses.
        return PathUtils.slashes(s3dh.getRootPathForSnowflakeFastPath(),
                null,
                true,
                false,
                null);
    }
}
