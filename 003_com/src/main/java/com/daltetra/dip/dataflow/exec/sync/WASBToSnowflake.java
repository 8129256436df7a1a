/*
 * Checks whether an Azure blob input and a Snowflake output can use the direct copy path, and
 * builds the Snowflake COPY INTO statement that loads the blob files into the output table.
 * setCompatible is a static check that fills a RecipeEngineStatus. CloudToSnowflake calls
 * getRootPath and generateCopyStatementFromCloud. The statement is built twice: once with real
 * credentials to run, and once with masked credentials that is appended to displayableSql.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WASBToSnowflake extends CloudToSnowflake<AzureBlobDatasetHandler> {
    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    public WASBToSnowflake() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Sets the status to selectable, then runs three checks in order and marks the status as an
     * error at the first one that fails. The input must be equivalent to the Azure type. The
     * output's metadata must be the very Snowflake meta instance. SnowflakeToCloud.getCopyMode
     * must accept the input.
     */
    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) {
        DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
        status.isSelectable = true;
        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "Azure")) {
            status.markAsNonSelectable("Input dataset is not in WASB", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }

        if (outputMeta != BuiltinSQLDatasets.SNOWFLAKE_META) {
            status.markAsNonSelectable("Output dataset is not in Snowflake", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }

        try {
            SnowflakeToCloud.getCopyMode(inputDS, true);
        } catch (SnowflakeToCloud.SnowflakeCloudFastpathImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }

    }

    @Override
    protected String getRootPath(AzureBlobDatasetHandler blobDShandler) throws DKUSecurityException, CodedException, IOException {
        return blobDShandler.getRootPathForSnowflakeFastPath();
    }

    @Override
    protected String generateCopyStatementFromCloud(
            String outputTableFullName,
            String inputRootPath,
            String specifiedFilePaths,
            CopyMode mode,
            AzureBlobDatasetHandler blobDShandler,
            boolean append,
            StringBuilder displayableSql) throws DKUSecurityException, IOException {
        AzureConnection azure = blobDShandler.getConnection();
        // One way of reaching the files is required: a SAS token, a storage integration, or a root
        // path starting with @, which is a Snowflake stage path. With none of these, no statement
        // can be built and the fast path is refused.
        if (StringUtils.isEmpty(azure.getSasTokenForFastPath())
                && StringUtils.isEmpty(azure.params.snowflakeStorageIntegration)
                && !inputRootPath.startsWith("@")) {
            throw new SnowflakeToCloud.SnowflakeCloudFastpathImpossibleException(String.format(
                    "Cannot generate fastpath statement: SAS token, external stage, or storage integration is not defined for connection: %s",
                    azure.name)
            );
        }

        String creds, displayCreds;

        /*
        Allow snowflake stages too
         */
        if (inputRootPath.startsWith("@")) {
            // A stage path gets no credential clause, so the executed and displayed statements are
            // identical.
            creds = "";
            displayCreds = "";
        } else if (StringUtils.isNotBlank(azure.params.snowflakeStorageIntegration)) {
            SnowflakeSQLDialect dialect = new SnowflakeSQLDialect();
            // The integration name is quoted as a Snowflake identifier and carries no token, so
            // the displayed SQL shows it unchanged.
            creds = String.format("   STORAGE_INTEGRATION=%s", dialect.quoteIdentifier(azure.params.snowflakeStorageIntegration));
            displayCreds = creds;
        } else {
            // Use the SAS token from the resolved credentials
            AzureConnection.SerializableAzureStorageAccountCredentials azureCreds = azure.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, contextProjectKey), AzureConnection.SerializableAzureStorageAccountCredentials.class);
            // Credentials are resolved with the authCtx and contextProjectKey inherited from the
            // superclass, and only the displayed copy hides the token.
            creds = String.format("   CREDENTIALS=(azure_sas_token='%s')", azureCreds.getSasTokenForFastPath());
            displayCreds = "   CREDENTIALS=(****)";
        }

        // The placeholders, in order, are table, root path, common options, format options, the
        // FORCE flag and the credential clause. For example, append=true with a SAS token ends in
        // FORCE=true CREDENTIALS=(azure_sas_token='<token>'), and append=false gives FORCE=false.
        String copyQueryPattern =
                "COPY INTO %s FROM '%s'   %s   FILE_FORMAT = (%s "+mode.generateSnowflakeParquetLogicalTypes()+" )   FORCE=%s   %s";

        // The FILES clause goes after the credential clause, and a blank list adds no FILES clause
        // at all.
        if (StringUtils.isNotBlank(specifiedFilePaths)) {
            copyQueryPattern += "   FILES = (" + specifiedFilePaths + ")";
        }

        String formatOptions = mode.generateFormatOptions(false);
        String commonOptions = mode.generateToSnowflakeCommonOptions();

        // The two formats differ only in their last argument, so the displayed SQL matches the
        // executed SQL except for the credentials.
        String displaySql = String.format(copyQueryPattern, outputTableFullName, inputRootPath, commonOptions, formatOptions, append ? "true" : "false", displayCreds);
        displayableSql.append(displaySql);
        return String.format(copyQueryPattern, outputTableFullName, inputRootPath, commonOptions, formatOptions, append ? "true" : "false", creds);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sync.wasbtosnowflake");
}
