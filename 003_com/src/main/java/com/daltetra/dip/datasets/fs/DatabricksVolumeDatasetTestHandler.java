/*
 * Tests the connection of a Databricks volume dataset and warns when a new managed dataset name
 * would clash with existing objects. testConnection runs three stages in order: it resolves and
 * probes the connection through a test provider, checks that some volume is set, then reads a
 * sample split. At the first failure it stores the error in the result and returns null. Only when
 * all three stages pass does it mark the connection OK and return the sample split.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamDatasetUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class DatabricksVolumeDatasetTestHandler extends FSLikeDatasetTestHandler {

    private static DKULogger logger = DKULogger.getLogger("dku.input.databricksVolume");

    public DatabricksVolumeDatasetTestHandler(AuthCtx authCtx, DatabricksVolumeDatasetHandler handlerForData, DatasetHandler handlerForName, Dataset dataset) {
        super(authCtx, handlerForData, handlerForName, dataset);
    }

    @Override
    public InputSplit testConnection(FSLikeDatasetTestResult ret) throws Exception {

        // The dataset params are read directly here rather than through the handler's resolved
        // config.
        BuiltinFSDatasets.DatabricksVolumeDatasetConfig config = dataset.getParamsAs(BuiltinFSDatasets.DatabricksVolumeDatasetConfig.class);
        DatabricksVolumeConnection conn;
        try {
            // The connection type is resolved as in the handler's getConnection, but failures are
            // recorded in the result instead of being thrown.
            DSSConnection rawConn = ConnectionsDAO.get().getMandatoryConnection(handlerForData.authCtx, config.connection);
            if (rawConn instanceof DatabricksConnection) {
                conn = (((DatabricksConnection) rawConn).asDatabricksVolumeConnection());
            } else if (rawConn instanceof DatabricksVolumeConnection) {
                conn = (DatabricksVolumeConnection) rawConn;
            } else {
                throw new IOException("Unexpected connection type " + rawConn.type);
            }

            // try-with-resources closes the test provider even when test fails. Its returned
            // metadata is merged into the result.
            try (FSTestProvider testProvider = FSProviderFactory.getTestProvider(handlerForData.authCtx, "DatabricksVolume", config, conn)) {
                ret.connectionMetadata.putAll(testProvider.test(false));
            }

        } catch (Exception e) {
            // Any exception from lookup or probing becomes the result's connection error, and
            // later stages are skipped.
            logger.warn("Databricks connection connection test failed", e);
            ret.connectionError = new SerializedError(e, false);
            return null;
        }

        // The error is raised only when both the connection volume and the dataset volume are
        // blank. Either one suffices, which matches the order used by getVolume.
        if (!StringUtils.isNotBlank(conn.params.chvolume) && !StringUtils.isNotBlank(config.volume)) {
            ret.connectionError = new SerializedError(new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Databricks volume not specified"), false);
            return null;
        }
        try {
            InputSplit sampleSplit = handlerForData.getSampleSplit();
            // Emptiness is computed only for stream splits; for other split types ret.empty stays
            // unchanged.
            if (sampleSplit instanceof StreamsInputSplit) {
                ret.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit) sampleSplit);
            }
            ret.connectionOK = true;
            return sampleSplit;
        } catch (Exception e) {
            logger.info("Connection test failed", e);
            ret.connectionError = new SerializedError(e, false);
            return null;
        }
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) throws Exception {
        DatabricksVolumeDatasetHandler handler = (DatabricksVolumeDatasetHandler) handlerForData;
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        try {
            // A non-null stat result for the new name means objects already exist there, and the
            // check reports it only as a warning.
            if (handler.getProvider().stat(newDatasetName) != null) {
                ret.withWarningV(DatasetCodes.WARN_DATASET_MANAGED_UNSAFE_NAME, "Objects already already exists at '%s', they may get overwritten", newDatasetName);
            }
        } catch (Exception e) {
            // Failures become a warning in the returned messages rather than an exception, so the
            // caller always receives a result.
            logger.info("Failed to check if the new dataset name is safe", e);
            ret.withWarning(DatasetCodes.ERR_DATASET_GENERIC_ERROR, "Failed to check if the new dataset name is safe, there could be a problem with the database: " + ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }

}
