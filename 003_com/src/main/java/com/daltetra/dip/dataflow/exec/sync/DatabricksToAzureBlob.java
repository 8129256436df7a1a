/*
 * Copies a Databricks SQL table into files on Azure Blob storage, filling in the Azure-specific
 * hooks of the generic Databricks-to-cloud unload. setCompatible is a static check that marks the
 * recipe status non-selectable at the first failing condition. run resolves the copy mode from the
 * output format, then opens the input SQL handler, the output Azure handler and a Databricks
 * connection, and passes them to executeCopy. During the copy, getCredentials decides between an
 * explicit storage credential clause and session credentials set through setUpCredentials.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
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

public class DatabricksToAzureBlob extends DatabricksToCloud<AzureBlobDatasetHandler> {

    /**
     * Checks run in order and stop at the first failure: the input must use the Databricks meta,
     * the output must count as Azure, and the input must be a SQL table; only then are the Azure
     * connection and output format checked. isSelectable is set to true first, so a dataset pair
     * that passes every check stays selectable.
     */
    public static void setCompatible(AuthCtx authCtx, Dataset inputDS,
            Dataset outputDS, RecipeEngineStatus status) throws IOException, DKUSecurityException {
        DatasetHandler.DatasetMeta<?, ?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
        status.isSelectable = true;
        if (inputMeta != BuiltinSQLDatasets.DATABRICKS_META) {
            status.markAsNonSelectable("Input dataset is not in Databricks", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }
        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(outputDS, "Azure")) {
            status.markAsNonSelectable("Output dataset is not in Azure", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }
        if (!DatasetInspector.isSQLTable(inputDS)) {
            status.markAsNonSelectable("Input dataset is not a SQL table dataset", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }
        try {
            DatabricksSupport.validateAzureConnection(authCtx, outputDS, inputDS);
            // The returned mode is discarded; the call is made so that an unsupported output
            // format throws CloudBlobToSQLImpossibleException and makes the recipe non-selectable.
            getCopyMode(outputDS);
        } catch (CloudBlobSupport.CloudBlobToSQLImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    @Override
    String getRoot(AzureBlobDatasetHandler blobHandler) throws CodedException, IOException, DKUSecurityException {
        // The root is taken in its ABFS form, because it is embedded as the LOCATION of the
        // Databricks table built during the copy.
        return blobHandler.getFullyQualifiedRootPath(AzureBlobDatasetHandler.HDFSInterface.ABFS);
    }

    @Override
    CloudToDatabricks.DisplayableSQLChunk getCredentials(AzureBlobDatasetHandler blobHandler,
            SQLConnectionProvider.SQLConnectionData connData) throws SQLException, IOException, DKUSecurityException {
        // The three outcomes steer executeCopy. Null means no credential is configured, so session
        // credentials are set up instead. Blank gives an empty chunk, and the catalog depends on
        // the Unity Catalog probe. Any other value, such as cred1, gives WITH ( CREDENTIAL `cred1`
        // ).
        String storageCredential = getStorageCredentials(blobHandler, connData);
        logger.info("Will use storage credentials " + storageCredential);
        if (storageCredential == null) {
            return null;
        }
        if (StringUtils.isBlank(storageCredential)) {
            return new CloudToDatabricks.DisplayableSQLChunk("");
        }
        return new CloudToDatabricks.DisplayableSQLChunk(String.format("WITH ( CREDENTIAL `%s` )", storageCredential));
    }

    @Override
    void setUpCredentials(AzureBlobDatasetHandler blobHandler, SQLConnectionProvider.SQLConnectionData connData,
                          Statement stmt) throws SQLException, DKUSecurityException, IOException {
        AzureConnection azure = blobHandler.getConnection();
        // Called only when getCredentials returned null; the credentials are applied on the same
        // statement that later runs the unload SQL.
        DatabricksSupport.setAzureCredentials(authCtx, stmt, azure);
    }

    @Override
    String getStorageCredentials(AzureBlobDatasetHandler blobHandler, SQLConnectionProvider.SQLConnectionData connData) {
        AzureConnection azure = blobHandler.getConnection();
        // The Databricks connection's storage credentials are looked up by the storage account
        // name of the Azure connection.
        return ((DatabricksConnection) connData.getConnection()).params.getStorageCredentials(azure.params.storageAccount);
    }

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.databrickstoazureblob");

    @Override
    public void run() throws Exception {
        // The copy mode is resolved before any handler or connection is opened, so an unsupported
        // output format fails without touching Databricks.
        CloudBlobSupport.CopyMode mode = getCopyMode(outputDS);
        // Both handlers are closed by try-with-resources, after the inner connection has been
        // closed.
        try (AbstractSQLTableDatasetHandler dsh = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, inputDS);
             AzureBlobDatasetHandler abdh = (AzureBlobDatasetHandler) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, outputDS)) {
            SQLUtils.SQLTable inputTable = dsh.getResolvedTable();
            try (SQLConnectionProvider.SQLConnectionWrapper connWrapper = dsh.newConnection()) {
                executeCopy(connWrapper, abdh, mode, inputTable);
            } catch (Exception e) {
                // The failure is logged here and rethrown unchanged, so the caller still sees the
                // original exception.
                logger.error("Databricks unload failed", e);
                throw e;
            }
        }
    }
}
