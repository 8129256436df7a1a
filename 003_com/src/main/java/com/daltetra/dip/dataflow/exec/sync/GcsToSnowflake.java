/*
 * Checks whether a GCS-to-Snowflake fast path can serve a sync and, when it can, builds the
 * Snowflake COPY INTO statement that loads the input files directly. setCompatible starts the
 * status as selectable and downgrades it to a non-selectable error at the first failed check:
 * input equivalent to GCS, output exactly the Snowflake meta, valid GCS connection parameters and
 * a usable copy mode. The CloudToSnowflake base class runs the load, calling getRootPath for the
 * source location and generateCopyStatementFromCloud for the SQL, which is both returned and
 * appended to the caller's displayable buffer.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.GCSDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class GcsToSnowflake extends CloudToSnowflake<GCSDatasetHandler> {

    public static void setCompatible(AuthCtx authCtx, Dataset inputDS, Dataset outputDS, RecipeEngineStatus status)
            throws IOException, DKUSecurityException {

        DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);

        // The status starts selectable, and only a SnowflakeCloudFastpathImpossibleException from
        // the checks below flips it, so other exception types propagate to the caller instead of
        // being recorded in the status.
        status.isSelectable = true;
        try {

            if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "GCS")) {
                throw new SnowflakeToCloud.SnowflakeCloudFastpathImpossibleException("Input dataset is not in GCS");
            }

            if (outputMeta != BuiltinSQLDatasets.SNOWFLAKE_META) {
                throw new SnowflakeToCloud.SnowflakeCloudFastpathImpossibleException("Output dataset is not in Snowflake");
            }

            GCSConnection gcsConnection = (GCSConnection) new FastPathDatasetTypeStraightener().getMandatoryConnectionUnsafeUnexpanded(authCtx, inputDS, "GCS");
            SnowflakeToGcs.checkGcsConnectionParams(gcsConnection);
            // Called for its checks only; the returned copy mode is not used here.
            SnowflakeToCloud.getCopyMode(inputDS, true);
        } catch (SnowflakeToCloud.SnowflakeCloudFastpathImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }

    }

    @Override
    protected String getRootPath(GCSDatasetHandler blobDShandler) throws DKUSecurityException, CodedException, IOException {
        return blobDShandler.getRootPathForSnowflakeFastPath();
    }

    @Override
    protected String generateCopyStatementFromCloud(String outputTableFullName, String inputRootPath, String specifiedFilePaths, CloudToSnowflake.CopyMode mode,
            GCSDatasetHandler blobDsHandler, boolean append, StringBuilder displayableSql) {
        GCSConnection inputConnection = (GCSConnection) blobDsHandler.getConnection();
        SnowflakeToGcs.checkGcsConnectionParams(inputConnection);
        SnowflakeSQLDialect dialect = new SnowflakeSQLDialect();
        String storageIntegrationSql = "";
        // A root path starting with @ is a Snowflake stage reference and gets no storage
        // integration clause; any other path needs the connection's storage integration, quoted as
        // an identifier, or the fast path is refused.
        if (!inputRootPath.startsWith("@") ) {
            if (StringUtils.isBlank(inputConnection.params.snowflakeStorageIntegration)) {
                throw new SnowflakeToCloud.SnowflakeCloudFastpathImpossibleException("Snowflake storage integration is not defined for GCS connection: " + inputConnection.name);
            }
            storageIntegrationSql = "STORAGE_INTEGRATION=" + dialect.quoteIdentifier(inputConnection.params.snowflakeStorageIntegration);
        }
        // The Parquet logical-type options go inside the FILE_FORMAT parentheses after the format
        // options, and FORCE mirrors the append flag, so append runs load the files even if
        // Snowflake has loaded them before.
        String copyStatement = String.format("COPY INTO %s FROM '%s' " +
                "  %s " +
                "  %s " +
                "  FILE_FORMAT = (%s "
                + mode.generateSnowflakeParquetLogicalTypes()
                + " ) " +
                "  FORCE=%s",
                        outputTableFullName, inputRootPath,
                mode.generateToSnowflakeCommonOptions(), storageIntegrationSql,
                mode.generateFormatOptions(false), (append? "true" : "false"));
        // A non-blank file list restricts the COPY to those files; blank means every file under
        // the root path.
        if (StringUtils.isNotBlank(specifiedFilePaths)) {
            copyStatement += "   FILES = ("+specifiedFilePaths+")";
        }
        logger.info("Executing: "+copyStatement);
        displayableSql.append(copyStatement);
        return copyStatement;
	}

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.gcstosnowflake");
}
