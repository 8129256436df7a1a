/*
 * Tests an S3 dataset from its raw params in three stages: connection lookup plus provider test, a
 * bucket presence check, and reading a sample split. The first stage to fail records a
 * SerializedError on the result and returns null, so connectionOK is set only when every stage
 * passes. It also warns when a new managed dataset name would land on existing objects.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamDatasetUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class S3DatasetTestHandler extends FSLikeDatasetTestHandler {

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    public S3DatasetTestHandler(AuthCtx authCtx, S3DatasetHandler handlerForData, DatasetHandler handlerForName, Dataset dataset) {
        super(authCtx, handlerForData, handlerForName, dataset);
    }

    @Override
    public InputSplit testConnection(FSLikeDatasetTestResult ret) throws Exception {

        // Reads the dataset params directly, so the bucket here is the unexpanded value, not the
        // handler's resolved one.
        BuiltinFSDatasets.S3DatasetConfig config = dataset.getParamsAs(BuiltinFSDatasets.S3DatasetConfig.class);
        EC2Connection conn;
        try {
            conn = (EC2Connection) ConnectionsDAO.get().getMandatoryConnectionAs(
                    handlerForData.authCtx, config.connection, EC2Connection.class);
            // The test provider is closed by try-with-resources; listBuckets is false, so only
            // bucket existence is probed and no bucket listing is attempted.
            try (FSTestProvider testProvider = FSProviderFactory.getTestProvider(handlerForData.authCtx, "S3", config, conn)) {
                ret.connectionMetadata.putAll(testProvider.test(false));
            }
        } catch (Exception e) {
            logger.warn("S3 connection test failed", e);
            ret.connectionError = new SerializedError(e, false);
            return null;
        }

        // Fails only when both the connection's chbucket and the dataset bucket are blank; either
        // one is enough to continue.
        if (!StringUtils.isNotBlank(conn.params.chbucket) && !StringUtils.isNotBlank(config.bucket)) {
            ret.connectionError = new SerializedError(new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG,"S3 bucket not specified"), false);
            return null;
        }

        try {
            InputSplit sampleSplit = handlerForData.getSampleSplit();

            // Emptiness is only known for stream-based splits; other split types leave ret.empty
            // untouched.
            if (sampleSplit instanceof StreamsInputSplit)
                ret.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit)sampleSplit);
            ret.connectionOK = true;
            return sampleSplit;
        } catch (Exception e) {
            logger.info("Connection test failed", e);
            ret.connectionError = new SerializedError(e, false);
            return null;
        }
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        S3DatasetHandler handler = (S3DatasetHandler) handlerForData;
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        try {
            // A non-null stat means something already exists at that key under the provider root,
            // so writing the managed dataset there could overwrite it.
            if (handler.getProvider().stat(newDatasetName) != null) {
                ret.withWarningV(DatasetCodes.WARN_DATASET_MANAGED_UNSAFE_NAME, "Objects already already exists under key '%s', they may get overwritten", newDatasetName);
            }
        } catch (Exception e) {
            logger.info("Failed to check if the new dataset name is safe", e);
            // A failed lookup does not block the name; it is reported as a warning carrying the
            // full cause chain.
            ret.withWarning(DatasetCodes.ERR_DATASET_GENERIC_ERROR, "Failed to check if the new dataset name is safe, there could be a problem with the database: " +
                    ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.input.s3");
}
