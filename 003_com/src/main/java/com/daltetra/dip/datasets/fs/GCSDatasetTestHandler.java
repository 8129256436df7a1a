/*
 * Tests a GCS dataset in stages and records each outcome in the FSLikeDatasetTestResult it is
 * given. The first stage loads the connection and runs a test provider, collecting its metadata.
 * The second requires a bucket from either the connection or the dataset. The third fetches a
 * sample split and marks the connection OK. When a stage fails, it records connectionError and
 * returns null instead of throwing. checkManagedDatasetNameSafety separately warns when objects
 * already exist under a proposed managed dataset name, and reports a failed check as a warning
 * too.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.GCSConnection;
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
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class GCSDatasetTestHandler extends FSLikeDatasetTestHandler {

	public GCSDatasetTestHandler(AuthCtx authCtx, AbstractFSDatasetHandler handlerForData,
			DatasetHandler handlerForName, Dataset dataset) {
		super(authCtx, handlerForData, handlerForName, dataset);
	}

	@Override
	public InputSplit testConnection(FSLikeDatasetTestResult ret) throws CodedException, DKUSecurityException {
		// Reads params straight from the dataset rather than from the handler's resolved config.
		BuiltinFSDatasets.GCSDatasetConfig config = dataset.getParamsAs(BuiltinFSDatasets.GCSDatasetConfig.class);

		GCSConnection connection;
		try {
			connection = ConnectionsDAO.get().getMandatoryConnectionAs(handlerForData.authCtx,config.connection, GCSConnection.class);
			// try-with-resources closes the test provider even when the test throws.
			try(FSTestProvider testProvider = FSProviderFactory.getTestProvider(handlerForData.authCtx, "GCS", config, connection)) {
				ret.connectionMetadata.putAll(testProvider.test(false));
			}
		} catch(IOException e) {
			ret.connectionError = new SerializedError(e, false);
			logger.warn("Failed initial test of GCS dataset", e);
			return null;
		}

		// Mirrors GCSDatasetHandler.getBucket: a bucket on either the connection or the dataset is
		// enough to continue.
		if(StringUtils.isBlank(connection.params.chbucket) && StringUtils.isBlank(config.bucket)) {
			logger.info("No bucket specified yet, only checking connection");
			ret.connectionError = new SerializedError(new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "GCS bucket not specified"),false);
			return null;
		}

		try {
			InputSplit sampleSplit = handlerForData.getSampleSplit();
			// Emptiness is computed only for stream splits. For any other split type, ret.empty is
			// left as it was.
			if (sampleSplit instanceof StreamsInputSplit) {
				ret.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit) sampleSplit);
			}
			// connectionOK is set only after a sample split has been obtained.
			ret.connectionOK = true;
			return sampleSplit;
		} catch (Exception e) {
			logger.info("Test GCS connection failed ", e);
			ret.connectionError = new SerializedError(e, false);
			return null;
		}
	}

	@Override public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) throws Exception {
		// The cast sits outside the try, so a handler of another type fails with
		// ClassCastException instead of a warning.
		GCSDatasetHandler handler = (GCSDatasetHandler) handlerForData;
		InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

		try {
			// A non-null stat means something already exists under that key relative to the
			// provider root.
			if(handler.getProvider().stat(newDatasetName) != null) {
				ret.withWarningV(DatasetCodes.WARN_DATASET_MANAGED_UNSAFE_NAME, "Objects already already exists under key '%s', they may get overwritten", newDatasetName);
			}
		} catch (Exception e) {
			logger.info("Failed to check if the new dataset name is safe", e);
			// The check's own failure becomes a warning carrying the full chain of cause messages,
			// so the caller still receives messages.
			ret.withWarning(DatasetCodes.ERR_DATASET_GENERIC_ERROR, "Failed to check if the new dataset name is safe, there could be a problem with the database: " + ExceptionUtils.getMessageWithCauses(e));
		}

		return ret;
	}

	private static DKULogger logger = DKULogger.getLogger("dku.input.gcs");
}
