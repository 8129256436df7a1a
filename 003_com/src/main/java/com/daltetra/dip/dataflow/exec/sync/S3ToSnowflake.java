/*
 * Builds the Snowflake COPY INTO statement that loads files from an S3 dataset straight into a
 * Snowflake table, and decides whether that fast path can be offered for a pair of datasets. The
 * static compatibility check runs before execution and marks the recipe status non-selectable with
 * the first reason it finds. During execution, the inherited flow asks this class for the S3 root
 * path and then for the statement. The statement is built twice: once with real credentials to
 * run, and once with a masked credential clause that is appended to the caller's buffer for
 * display.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class S3ToSnowflake extends CloudToSnowflake<S3DatasetHandler> {

    /**
     * Selectability starts true, and each check can turn it off with an ERROR message, in this
     * order: input type, output type, copy mode. The first two return at once, so only one reason
     * is ever recorded.
     */
    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) {
        final DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
        status.isSelectable = true;
        if(!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "S3")) {
            status.markAsNonSelectable("Input dataset is not in S3", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }
        if(outputMeta!= BuiltinSQLDatasets.SNOWFLAKE_META) {
            status.markAsNonSelectable("Output dataset is not in Snowflake", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }

        try {
            // Called only for its exception: the returned mode is discarded, and the exception's
            // message becomes the non-selectable reason.
            SnowflakeToCloud.getCopyMode(inputDS, true);
        } catch (SnowflakeToCloud.SnowflakeCloudFastpathImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    @Override
    protected String getRootPath(S3DatasetHandler blobDShandler) throws DKUSecurityException, CodedException, IOException {
        return blobDShandler.getRootPathForSnowflakeFastPath();
    }

    @Override
    protected String generateCopyStatementFromCloud(String outputTableFullName, String inputFullPath, String specifiedFilePaths,
            CopyMode mode, S3DatasetHandler blobDShandler, boolean append, StringBuilder displayableSql) throws IOException, DKUSecurityException {
        final EC2Connection inputConnection = blobDShandler.getConnection();
        final EC2Connection.S3FastPathCredentials s3Credentials = inputConnection.getS3CredentialsForFastPath(authCtx);
        String creds, displayCreds;

        // A path starting with @ names a Snowflake stage, which carries its own access settings,
        // so no credential clause is added.
        if (inputFullPath.startsWith("@")) {
        	// external stage   
        	creds = "";
        	displayCreds = creds;
        } else if (StringUtils.isNotBlank(inputConnection.params.snowflakeStorageIntegration)) {
        	final SnowflakeSQLDialect dialect = new SnowflakeSQLDialect();
        	// Configure with Storage Integration
            creds = String.format( "   STORAGE_INTEGRATION=%s", dialect.quoteIdentifier(inputConnection.params.snowflakeStorageIntegration));
   
        	displayCreds = creds;
        } else {
	        // Configure Snowflake with S3 credentials
	        logger.info("Using access key: " + s3Credentials.getAccessKey());
        	creds = String.format( "   CREDENTIALS=(%s)", s3Credentials.getCredentialStringForSnowflake());
	        // Display SQL has the credentials obfuscated
	        displayCreds = "   CREDENTIALS=(****)";
        }
        
        // FORCE follows append: in append mode Snowflake loads the files even if its load history
        // marks them as already loaded.
        String copyStatement = String.format(
                "COPY INTO %s FROM '%s'  %s  %s   FILE_FORMAT = (%s %s )   FORCE=%s",
                outputTableFullName,
                inputFullPath,
                mode.generateToSnowflakeCommonOptions(),
                creds,
                mode.generateFormatOptions(false),
                mode.generateSnowflakeParquetLogicalTypes(),
                append ? "true" : "false");

        String displaySql = String.format(
                "COPY INTO %s FROM '%s'   %s   %s   FILE_FORMAT = (%s)   FORCE=%s",
                outputTableFullName,
                inputFullPath,
                mode.generateToSnowflakeCommonOptions(),
                displayCreds,
                mode.generateFormatOptions(false),
                append ? "true" : "false");
        
        // An explicit file list restricts the copy to those files under the path, and it is
        // appended the same way to both the executed and the displayed statement.
        if (StringUtils.isNotBlank(specifiedFilePaths)) {
            copyStatement += "   FILES = (" + specifiedFilePaths + ")";
            displaySql += "   FILES = (" + specifiedFilePaths + ")";
        }
        displayableSql.append(displaySql);
        return copyStatement;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sync.s3tosnowflake");
}
