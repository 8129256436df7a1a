/*
 * Tests a SharePoint Online dataset before it is used. testConnection looks up the connection
 * named in the dataset params and decrypts its fields. It then runs a provider test that fills the
 * connection metadata, checks that a site and a drive are set, and reads a sample split.
 * checkManagedDatasetNameSafety warns when an object already exists under a proposed dataset name.
 * Failures inside the guarded steps are reported through the result or message objects instead of
 * being thrown.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamDatasetUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class SharePointOnlineDatasetTestHandler extends FSLikeDatasetTestHandler {
    
    /**
     * Fetched from the Spring context each time an instance is built; testConnection uses it to
     * decrypt the connection's fields.
     */
    private final PasswordEncryptionService symetricCryptoService = SpringUtils.getBean(PasswordEncryptionService.class);

    public SharePointOnlineDatasetTestHandler(AuthCtx authCtx, SharePointOnlineDatasetHandler fsHandler,
            DatasetHandler handlerForData, Dataset dataset)
            throws CodedException, IOException, DKUSecurityException {
        super(authCtx, fsHandler, handlerForData, dataset);
    }


    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) throws Exception {
        // The cast runs outside the try, so a handler of another type throws instead of producing
        // a warning.
        SharePointOnlineDatasetHandler handler = (SharePointOnlineDatasetHandler) handlerForData;
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        try {
            // A non-null stat means something already sits under that key; it is reported as a
            // warning, not an error.
            if (handler.getProvider().stat(newDatasetName) != null) {
                ret.withWarningV(DatasetCodes.WARN_DATASET_MANAGED_UNSAFE_NAME, "Object already exists under key '%s', they may get overwritten", newDatasetName);
            }
        } catch (Exception e) {
            // Any failure in the lookup is turned into a warning, so the caller still gets the
            // messages back.
            logger.info("Failed to check if the new dataset name is safe", e);
            ret.withWarning(DatasetCodes.ERR_DATASET_GENERIC_ERROR, "Failed to check if the new dataset name is safe, there could be a problem with the database: " + ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }
    
    @Override
    public InputSplit testConnection(FSLikeDatasetTestResult result) throws Exception {
		BuiltinFSDatasets.SharePointOnlineDatasetConfig config = dataset.getParamsAs(BuiltinFSDatasets.SharePointOnlineDatasetConfig.class);
        try {

			SharePointOnlineConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(handlerForData.authCtx, config.connection, SharePointOnlineConnection.class);
			// Decryption must come before the test provider is built, because the provider
			// receives this connection object.
			connection.decryptFields(authCtx, symetricCryptoService);

            // try-with-resources closes the provider even when test throws; the returned metadata
            // is merged into the result.
            try (FSTestProvider testProvider = FSProviderFactory.getTestProvider(handlerForData.authCtx, "SharePointOnline", config, connection)) {
				result.connectionMetadata.putAll(testProvider.test(false));
            }

        } catch (Exception e) {
            // Returning null with connectionError set leaves connectionOK unchanged and skips the
            // site/drive checks.
            logger.warn("SharePoint Online connection test failed", e);
            result.connectionError = new SerializedError(e, false);
            return null;
        }

        logger.info("Testing connection to :" + (StringUtils.isNotBlank(config.siteId) ? config.siteId : config.site) + " / " + (StringUtils.isNotBlank(config.driveId) ? config.driveId : config.drive));
		// Needs one of siteId/site and one of driveId/drive; for example, site "x" with drive and
		// driveId both blank fails. The check runs only after the connection test has passed.
		if (!(StringUtils.isNotBlank(config.siteId) || StringUtils.isNotBlank(config.site)) || !(StringUtils.isNotBlank(config.driveId) || StringUtils.isNotBlank(config.drive))) {
            result.connectionError = new SerializedError(
                    new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "SharePoint Online site / drive not specified"), false);
            return null;
        }

        try {
            InputSplit sampleSplit = handlerForData.getSampleSplit();
            // Emptiness is set only for stream splits; for other split types, result.empty keeps
            // its prior value.
            if (sampleSplit instanceof StreamsInputSplit) {
                result.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit) sampleSplit);
            }
            result.connectionOK = true;
            return sampleSplit;
        } catch (Exception e) {
            logger.info("Connection test failed", e);
            result.connectionError = new SerializedError(e, false);
            return null;
        }

    }

    static DKULogger logger = DKULogger.getLogger("dku.datasets.fs");
}
