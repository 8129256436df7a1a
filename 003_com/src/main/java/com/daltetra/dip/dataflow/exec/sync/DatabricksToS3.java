/*
 * Unloads a Databricks SQL table into an S3 dataset through the inherited DatabricksToCloud flow.
 * Before the recipe can be chosen, setCompatible checks that the input is a Databricks SQL table,
 * that the output is treated as S3, and that a copy mode can be derived. run derives the same copy
 * mode again, opens both dataset handlers and a connection from the input handler, and passes them
 * to executeCopy. The overridden hooks give that copy its S3 root path, its session credentials,
 * or a credential clause for the output bucket.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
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

public class DatabricksToS3 extends DatabricksToCloud<S3DatasetHandler> {

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    /**
     * The status is first marked selectable and the checks then run in order. The first check that
     * fails marks the status non-selectable with an error and returns, so only one reason is
     * reported. The getCopyMode call is only a probe: its result is dropped and only the message
     * of its CloudBlobToSQLImpossibleException is used.
     */
    public static void setCompatible(AuthCtx authCtx, Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) throws IOException, DKUSecurityException {
        DatasetHandler.DatasetMeta<?, ?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
        status.isSelectable = true;
        if (inputMeta != BuiltinSQLDatasets.DATABRICKS_META) {
            status.markAsNonSelectable("Input dataset is not in Databricks", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }
        // The output is tested for equivalence to the S3 type, whereas the input check above
        // compares the handler meta directly.
        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(outputDS, "S3")) {
            status.markAsNonSelectable("Output dataset is not in AWS S3", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }
        if (!DatasetInspector.isSQLTable(inputDS)) {
            status.markAsNonSelectable("Input dataset is not a SQL table dataset", RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }

        try {
            getCopyMode(outputDS);
        } catch (CloudBlobSupport.CloudBlobToSQLImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
            return;
        }
    }

    @Override
    String getRoot(S3DatasetHandler blobHandler) throws CodedException, IOException, DKUSecurityException {
        return blobHandler.getInformationalRootPath();
    }

    @Override
    void setUpCredentials(S3DatasetHandler blobHandler, SQLConnectionProvider.SQLConnectionData connData, Statement stmt) throws SQLException, IOException, DKUSecurityException {
        EC2Connection ec2 = blobHandler.getConnection();
        String bucket = blobHandler.getBucket();
        DatabricksSupport.setS3Credentials(authCtx, stmt, ec2, bucket);
    }

    @Override
    CloudToDatabricks.DisplayableSQLChunk getCredentials(S3DatasetHandler blobHandler, SQLConnectionProvider.SQLConnectionData connData) throws SQLException, IOException, DKUSecurityException {
        String bucket = blobHandler.getBucket();
        String storageCredential = ((DatabricksConnection) connData.getConnection()).params.getStorageCredentials(bucket);
        logger.info("Will use storage credentials " + storageCredential);
        if (storageCredential == null) {
            return null;
        }
        if(StringUtils.isBlank(storageCredential)){
            return new CloudToDatabricks.DisplayableSQLChunk("");
        }
        return new CloudToDatabricks.DisplayableSQLChunk(String.format("WITH ( CREDENTIAL `%s` )", storageCredential));
    }

    @Override
    String getStorageCredentials(S3DatasetHandler blobHandler, SQLConnectionProvider.SQLConnectionData connData) {
        String bucket = blobHandler.getBucket();
        return ((DatabricksConnection) connData.getConnection()).params.getStorageCredentials(bucket);
    }

    @Override
    public void run() throws Exception {
        // The copy mode is computed before any handler is opened, so an impossible mode fails
        // without opening resources.
        CloudBlobSupport.CopyMode mode = getCopyMode(outputDS);
        try (AbstractSQLTableDatasetHandler dsh = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, inputDS);
             S3DatasetHandler sdh = (S3DatasetHandler) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, outputDS)) {
            SQLUtils.SQLTable inputTable = dsh.getResolvedTable();

            try (SQLConnectionProvider.SQLConnectionWrapper connWrapper = dsh.newConnection()) {
                executeCopy(connWrapper, sdh, mode, inputTable);
            } catch (Exception e) {
                logger.error("Databricks unload failed", e);
                throw e;
            }
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.recipes.sync.databrickstos3");
}
