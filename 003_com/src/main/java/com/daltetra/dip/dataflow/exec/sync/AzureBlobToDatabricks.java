/*
 * Loads files from Azure blob storage into a Databricks table by plugging Azure-specific pieces
 * into CloudToDatabricks. setCompatible tells the recipe engine whether this path applies.
 * getCredentials and setUpCredentials both choose from the same credential sources: the Databricks
 * connection's stored credential for the storage account, then a SAS token, then the Azure
 * connection's own credentials. run opens the output SQL handler and the input blob handler, then
 * prepares the table and runs the pre-write statements, the copy and the post-write statements on
 * one connection, rolling back on failure.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AzureBlobToDatabricks extends CloudToDatabricks<AzureBlobDatasetHandler> {
    
    @Autowired
    private PasswordEncryptionService symetricCryptoService;
    
    public static void setCompatible(AuthCtx authCtx, Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) throws IOException, DKUSecurityException {
        DatasetHandler.DatasetMeta<?,?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
        // Starts selectable; the checks below run in order, and only the first failure marks it
        // non-selectable with its message.
        status.isSelectable = true;
        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "Azure")) {
            status.markAsNonSelectable("Input dataset is not in Azure", RecipeEngineStatus.WarningLevel.ERROR);
        } else if (outputMeta != BuiltinSQLDatasets.DATABRICKS_META) {
            status.markAsNonSelectable("Output dataset is not in Databricks", RecipeEngineStatus.WarningLevel.ERROR);
        } else {
            try {
                // Either call can throw CloudBlobToSQLImpossibleException, which is caught and
                // reported as an error status; IOException and DKUSecurityException propagate to
                // the caller.
                DatabricksSupport.validateAzureConnection(authCtx, inputDS, outputDS);
                // Checks that the input format can be copied
                getCopyMode(inputDS);
                
            } catch (CloudBlobSupport.CloudBlobToSQLImpossibleException e) {
                status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
            }
        }
    }

    @Override
    DisplayableSQLChunk getCredentials(AzureBlobDatasetHandler blobHandler, SQLConnectionProvider.SQLConnectionData connData) throws DKUSecurityException, IOException {
        AzureConnection azure = blobHandler.getConnection();
        // A null result selects the fallbacks below; a blank but non-null one yields no credential
        // clause at all.
        String storageCredential = ((DatabricksConnection)connData.getConnection()).params.getStorageCredentials(azure.params.storageAccount);
        logger.info("Use storage credentials " + storageCredential);
        // Example: a stored credential named sc gives WITH ( CREDENTIAL `sc` ); with none, a SAS
        // token gives an AZURE_SAS_TOKEN clause; with neither, the clause is empty and
        // setUpCredentials pushes the connection credentials into the session instead.
        if (storageCredential == null) {
            if (StringUtils.isNotBlank(azure.getSasTokenForFastPath())) {
                AzureConnection.SerializableAzureStorageAccountCredentials creds = azure.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, contextProjectKey), AzureConnection.SerializableAzureStorageAccountCredentials.class);
                // The token is read from the fully resolved credentials, while
                // getSasTokenForFastPath is only tested for being non-blank; the second string
                // masks the token for display.
                return new DisplayableSQLChunk(String.format("WITH ( CREDENTIALS (AZURE_SAS_TOKEN = '%s') )", creds.sasToken),
                        "WITH ( CREDENTIALS (AZURE_SAS_TOKEN = '***') )");
            } else {
                return new DisplayableSQLChunk("");
            }
        }
        
        if (StringUtils.isBlank(storageCredential)) {
            return new DisplayableSQLChunk("");
        }
        
        return new DisplayableSQLChunk(String.format("WITH ( CREDENTIAL `%s` )", storageCredential));
    }

    @Override
    void setUpCredentials(AzureBlobDatasetHandler blobHandler, SQLConnectionProvider.SQLConnectionData connData, Statement stmt) throws SQLException, DKUSecurityException, IOException {
        AzureConnection azure = blobHandler.getConnection();
        DatabricksConnection databricksConnection = (DatabricksConnection)connData.getConnection();
        String storageCredential = databricksConnection.params.getStorageCredentials(azure.params.storageAccount);
        // Mirrors getCredentials: session credentials are set only when there is no stored
        // credential and no SAS token, and a blank stored credential does nothing here.
        if (storageCredential == null) {
            if (StringUtils.isNotBlank(azure.getSasTokenForFastPath())) {
                logger.info("Will load using SAS token");
            } else {
                logger.info("Will load using credentials from connection");
                try {
                    DatabricksSupport.setAzureCredentials(authCtx, stmt, azure);
                } catch (SQLException exc) {
                    // When the connection looks like a SQL warehouse, the failure is rethrown
                    // wrapped with a hint about stored credentials; otherwise the original
                    // exception is rethrown unchanged.
                    if (databricksConnection.params.suspectSQLWarehouse()) {
                        throw new SQLException("Error while setting up credentials. If you are running a SQL warehouse cluster, you will need to defined stored credentials.", exc);
                    } else {
                        throw exc;
                    }
                }
            }
        }
    }

    @Override
    String getRoot(AzureBlobDatasetHandler blobHandler) throws CodedException, IOException, DKUSecurityException {
        return blobHandler.getFullyQualifiedRootPath(AzureBlobDatasetHandler.HDFSInterface.ABFS);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.azureblobtodatabricks");

    @Override
    public void run() throws Exception {
        // Both handlers are closed by try-with-resources even on failure; the SQL connection from
        // vti.newConnection is outside it and is closed explicitly in both branches.
        try (AbstractSQLTableDatasetHandler vti = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, outputDS);
                AzureBlobDatasetHandler abdh = (AzureBlobDatasetHandler) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, inputDS)) {
            SQLConnectionProvider.SQLConnectionData connData = vti.getConnectionData();
            SQLUtils.SQLTable outputTable = vti.getResolvedTable();

            abdh.getConnection();
            CloudBlobSupport.CopyMode copyMode = getCopyMode(inputDS);
            // Any write mode other than APPEND is passed to executeCopy as non-append.
            boolean isAppendMode = this.writeMode == Output.WriteMode.APPEND;

            SQLConnectionProvider.SQLConnectionWrapper connection = vti.newConnection();
            try {
                // The output table is prepared before the pre-write statements, and the post-write
                // statements run only after a successful copy. On any exception the connection is
                // rolled back and closed, and the exception is rethrown after logging.
                prepareOutputTable(connection, connData);
                SQLUtils.executePreWriteStatements(connData, connection, outputDS);

                executeCopy(connData, connection, abdh, copyMode, outputDS, outputTable, isAppendMode);

                SQLUtils.executePostWriteStatements(connData, connection, outputDS);
                connection.close();
            } catch (Exception e) {
                logger.error("Databricks load failed", e);
                SQLUtils.unsafeRollbackAndClose(connection);
                throw e;
            }
        }
    }
}
