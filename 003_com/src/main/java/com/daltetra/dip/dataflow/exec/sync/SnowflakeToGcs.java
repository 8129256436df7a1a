/*
 * Adapts the Snowflake unload fastpath to Google Cloud Storage. It checks that the GCS connection
 * names a Snowflake storage integration or external stage, and gives the temporary table prefix
 * and the GCS root path. It then builds the COPY INTO statement, adding a STORAGE_INTEGRATION
 * clause unless the target path is a stage reference starting with "@".
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.GCSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class SnowflakeToGcs extends SnowflakeToCloud<GCSDatasetHandler> {

    private final static DKULogger logger = DKULogger.getLogger("dku.recipes.sync.snowflaketogcs");

    public SnowflakeToGcs(SyncRecipeParams.UnloadToCloudParams unloadToCloudParams) {
        super(unloadToCloudParams);
    }

    /**
     * Starts by marking the engine selectable; any SnowflakeCloudFastpathImpossibleException from
     * the dataset or connection checks flips it to non-selectable with the exception message.
     * IOException and DKUSecurityException still propagate to the caller.
     */
    public static void setCompatible(AuthCtx authCtx, Dataset inputDS, Dataset outputDS, RecipeEngineStatus status)
            throws IOException, DKUSecurityException {
        status.isSelectable = true;
        try {
            checkCompatible(inputDS, outputDS, "GCS");
            GCSConnection gcsConnection = (GCSConnection) new FastPathDatasetTypeStraightener().getMandatoryConnectionUnsafeUnexpanded(authCtx, outputDS, "GCS");
            checkGcsConnectionParams(gcsConnection);
        } catch (SnowflakeCloudFastpathImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    /**
     * Passes when at least one of the storage integration and the external stage name is
     * non-blank; only both blank throws.
     */
    static void checkGcsConnectionParams(GCSConnection gcsConnection) {
        if (StringUtils.isBlank(gcsConnection.params.snowflakeStorageIntegration)
                && StringUtils.isBlank(gcsConnection.params.snowflakeExternalStageName)) {
            throw new SnowflakeCloudFastpathImpossibleException("Snowflake external stage or storage integration is not defined for GCS connection: " + gcsConnection.name);
        }
    }

    @Override
    protected String getTemporaryTablePrefix() {
        return "synctogcs";
    }

    @Override
    protected String createDestinationRootUri(GCSDatasetHandler gcsDatasetHandler) throws IOException, DKUSecurityException, CodedException {
        return PathUtils.slashes(gcsDatasetHandler.getRootPathForSnowflakeFastPath(), null, true, false, null);
    }

    /**
     * Checks the connection again at generation time, since it can be reached without
     * setCompatible.
     */
    @Override
    protected String generateCopyStatementToCloud(String inputTableFullName, String outputFSPath, CloudToSnowflake.CopyMode mode,
                                        GCSDatasetHandler blobDSHandler, StringBuilder displayableSql) {
        GCSConnection connection = (GCSConnection) blobDSHandler.getConnection();
        checkGcsConnectionParams(connection);

        SnowflakeSQLDialect dialect = new SnowflakeSQLDialect();
        String storageIntegrationSql = "";
        // A target starting with "@" names a Snowflake stage and gets no integration clause. Any
        // other path requires a storage integration, even when the connection has an external
        // stage name.
        if(!outputFSPath.startsWith("@")) {
            if (StringUtils.isBlank(connection.params.snowflakeStorageIntegration)) {
                throw new SnowflakeCloudFastpathImpossibleException("Snowflake storage integration is not defined for GCS connection: " + connection.name);
            }

            storageIntegrationSql = "   STORAGE_INTEGRATION = " + dialect.quoteIdentifier(connection.params.snowflakeStorageIntegration);
        }

        // Yields COPY INTO '<path>' FROM <table>, then the common options, the optional
        // STORAGE_INTEGRATION, FILE_FORMAT, the optional MAX_FILE_SIZE and OVERWRITE = TRUE. As a
        // result, existing files at the target path are replaced.
        String copyIntoStatement = "COPY INTO '" + outputFSPath + "'" +
                " FROM " + inputTableFullName + " " +
                mode.generateFromSnowflakeCommonOptions() +
                storageIntegrationSql +
                "   FILE_FORMAT = (" + mode.generateFormatOptions(true) + ")" +
                "   " + getFileControlParameters() +
                "   OVERWRITE = TRUE ";
        logger.info("Fastpath statement: " + copyIntoStatement);
        // The displayable SQL is the same text as the executed statement for GCS.
        displayableSql.append(copyIntoStatement);
        return copyIntoStatement;
    }
}
