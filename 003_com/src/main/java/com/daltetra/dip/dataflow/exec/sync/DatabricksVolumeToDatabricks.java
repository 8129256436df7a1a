/*
 * Loads files from a Databricks volume dataset into a Databricks SQL table through the inherited
 * CloudToDatabricks flow. Before selection, setCompatible checks that the input is treated as a
 * volume, that the output is a Databricks dataset, and that a copy mode exists. run opens the
 * output table handler and the volume handler, then works on one connection: it prepares the
 * output table, runs the pre-write statements, copies, and runs the post-write statements, in that
 * order. Volumes need no session credentials, so the only credential supplied is a clause keyed by
 * the volume name.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.DatabricksVolumeDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("unused")
public class DatabricksVolumeToDatabricks extends CloudToDatabricks<DatabricksVolumeDatasetHandler> {

    /**
     * The copy-mode probe here uses getCopyModeNoHadoop, and it is the last check, so a failure
     * needs no early return.
     */
    public static void setCompatible(
            Dataset inputDS,
            Dataset outputDS,
            RecipeEngineStatus status
    ) throws IOException, DKUSecurityException {
        DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
        status.isSelectable = true;

        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "DatabricksVolume")) {
            status.markAsNonSelectable("Input dataset is not in Databricks volume", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }

        if (outputMeta != BuiltinSQLDatasets.DATABRICKS_META) {
            status.markAsNonSelectable("Output dataset is not in Databricks", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }

        try {
            getCopyModeNoHadoop(inputDS);
        } catch (CloudBlobSupport.CloudBlobToSQLImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    @Override
    void setUpCredentials(DatabricksVolumeDatasetHandler blobHandler, SQLConnectionProvider.SQLConnectionData connData, Statement stmt) throws SQLException {
        // nothing to be done for Databricks volumes
    }

    @Override
    String getRoot(DatabricksVolumeDatasetHandler blobHandler) throws CodedException, IOException, DKUSecurityException {
        return blobHandler.getInformationalRootPath();
    }

    @Override
    CloudToDatabricks.DisplayableSQLChunk getCredentials(DatabricksVolumeDatasetHandler blobDShandler, SQLConnectionProvider.SQLConnectionData connData) throws DKUSecurityException, IOException {
        String volume = blobDShandler.getVolume();
        String storageCredential = ((DatabricksConnection) connData.getConnection()).params.getStorageCredentials(volume);
        if (storageCredential == null) {
            return new CloudToDatabricks.DisplayableSQLChunk("");
        }
        if(StringUtils.isBlank(storageCredential)){
            return new CloudToDatabricks.DisplayableSQLChunk("");
        }
        return new CloudToDatabricks.DisplayableSQLChunk(String.format("WITH ( CREDENTIAL `%s` )", storageCredential));
    }

    @Override
    public void run() throws Exception {
        try(
            AbstractSQLTableDatasetHandler vti = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, outputDS);
            DatabricksVolumeDatasetHandler sdh = (DatabricksVolumeDatasetHandler) new com.daltetra.dip.dataflow.exec.sync.FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, inputDS)
        ) {
            SQLConnectionProvider.SQLConnectionData connData = vti.getConnectionData();
            SQLUtils.SQLTable outputTable = vti.getResolvedTable();
            CloudBlobSupport.CopyMode copyMode = getCopyMode(inputDS);
            // Append mode is taken from originalWriteMode and passed on to executeCopy.
            boolean isAppendMode = this.originalWriteMode == Output.WriteMode.APPEND;
            // This connection is outside the try-with-resources. On success it is closed
            // explicitly after the post-write statements; on failure the catch rolls it back and
            // closes it.
            SQLConnectionProvider.SQLConnectionWrapper connection = vti.newConnection();
            try {
                // All four steps run in this fixed order on the same connection, and the first
                // exception skips the rest.
                prepareOutputTable(connection, connData);
                SQLUtils.executePreWriteStatements(connData, connection, outputDS);
                executeCopy(connData, connection, sdh, copyMode, outputDS, outputTable, isAppendMode);
                SQLUtils.executePostWriteStatements(connData, connection, outputDS);
            connection.close();
            } catch (Exception e) {
                logger.error("Databricks load failed", e);
                SQLUtils.unsafeRollbackAndClose(connection);
                throw e;
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.dbvolumetodatabricks");
}
