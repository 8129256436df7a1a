/*
 * Builds the Snowflake COPY INTO statement that unloads a table to Azure Blob storage for the sync
 * recipe fast path; it is the Azure counterpart of SnowflakeToS3 within the SnowflakeToCloud flow.
 * The object is created with new, so the constructor asks Spring to autowire the encryption
 * service into it. Statement generation first rejects connections with no usable way to
 * authenticate. It then picks a credentials clause and formats the statement twice: masked for
 * display and logging, and real for execution.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SnowflakeToWASB extends SnowflakeToCloud<AzureBlobDatasetHandler> {

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    public SnowflakeToWASB(SyncRecipeParams.UnloadToCloudParams unloadToCloudParams) {
        super(unloadToCloudParams);
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Same selectability rule as the S3 variant, checked against the "Azure" target kind.
     */
    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) {
        status.isSelectable = true;
        try {
            checkCompatible(inputDS, outputDS, "Azure");
        } catch (SnowflakeCloudFastpathImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    @Override
    protected String getTemporaryTablePrefix() {
        return "synctoazure";
    }

    @Override
    protected String createDestinationRootUri(AzureBlobDatasetHandler azureDh) throws IOException, DKUSecurityException, CodedException {
        // The root is the handler's fast-path root normalized by PathUtils.slashes.
        final String providerRoot = azureDh.getRootPathForSnowflakeFastPath();
        return PathUtils.slashes(providerRoot,
                null,
                true,
                false,
                null);
    }

    @Override
    protected String generateCopyStatementToCloud(String inputTableFullName, String outputFSPath, CloudToSnowflake.CopyMode mode, AzureBlobDatasetHandler  blobDSHandler, StringBuilder displayableSql)
            throws DKUSecurityException, IOException
    {
        final AzureConnection azure = blobDSHandler.getConnection();
        // At least one of a SAS token, a storage integration or a stage path beginning with "@"
        // must be present, or SnowflakeCloudFastpathImpossibleException is thrown naming the
        // connection. This check treats only empty strings as missing, while the branch below
        // tests the integration with isNotBlank. A whitespace-only integration name therefore
        // passes here but leads to the SAS-token clause.
        if (StringUtils.isEmpty(azure.getSasTokenForFastPath()) && StringUtils.isEmpty(azure.params.snowflakeStorageIntegration)
                && !outputFSPath.startsWith("@")) {
            throw new SnowflakeCloudFastpathImpossibleException(String.format("Cannot generate fastpath statement: SAS token, external stage, or storage integration is not defined for connection: %s", azure.name));
        }

        final String creds;
        final String displayCreds;
        // Same precedence as the S3 variant: a stage path first, then a storage integration, then
        // an inline SAS token. Only the SAS-token clause is masked in the displayed form.
        if (outputFSPath.startsWith("@")) {
            creds = "";
            displayCreds = "";
        } else if (StringUtils.isNotBlank(azure.params.snowflakeStorageIntegration)) {
            final SnowflakeSQLDialect dialect = new SnowflakeSQLDialect();
            creds = String.format("   STORAGE_INTEGRATION=%s", dialect.quoteIdentifier(azure.params.snowflakeStorageIntegration));
            displayCreds = creds;
        } else {
            final AzureConnection.SerializableAzureStorageAccountCredentials azureCreds = azure.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, contextProjectKey), AzureConnection.SerializableAzureStorageAccountCredentials.class);
            creds = String.format("   CREDENTIALS=(azure_sas_token='%s')", azure.getSasTokenForFastPath());
            displayCreds = "   CREDENTIALS=(****)";
        }


        // Unlike the S3 pattern, the credentials clause comes before the common options and there
        // is no encryption suffix; the argument order in both format calls must follow this
        // placeholder order.
        String copyQueryPattern =   "COPY INTO '%s' FROM %s" +
                                    "   %s" + // creds
                                    "   %s" + // common params
                                    "   FILE_FORMAT = (%s)" +
                                    "   %s" + // file control (header etc) parameters
                                    "   OVERWRITE = TRUE";
        final String formatOptions = mode.generateFormatOptions(true);
        final String commonOptions = mode.generateFromSnowflakeCommonOptions();

        // Only the masked statement is logged and appended to displayableSql; the statement
        // containing the SAS token is only returned.
        final String displayableStatement = String.format(copyQueryPattern, outputFSPath, inputTableFullName, displayCreds,
                commonOptions, formatOptions, getFileControlParameters());
        logger.info(displayableStatement);
        displayableSql.append(displayableStatement);
        return String.format(copyQueryPattern, outputFSPath, inputTableFullName, creds,
                commonOptions, formatOptions, getFileControlParameters());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.snowflaketowasb");

}
