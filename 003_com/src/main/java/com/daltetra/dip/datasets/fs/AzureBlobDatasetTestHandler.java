/*
 * Tests an Azure blob dataset and checks whether new managed dataset names are safe to use.
 * testConnection reads the dataset's params directly rather than the handler's resolved config,
 * runs the provider test, and requires a container. It then fetches a sample split and marks
 * whether that split is empty. Failures are written into the result object instead of being
 * thrown.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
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
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import org.apache.commons.lang.StringUtils;

public class AzureBlobDatasetTestHandler extends FSLikeDatasetTestHandler {
    private final PasswordEncryptionService symetricCryptoService =   ((PasswordEncryptionService)SpringUtils.getBean(PasswordEncryptionService.class));
      
    public AzureBlobDatasetTestHandler(AuthCtx authCtx, AbstractFSDatasetHandler handlerForData,
            DatasetHandler handlerForName, Dataset dataset) {
        super(authCtx, handlerForData, handlerForName, dataset);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.input.azure");

    @Override
    public InputSplit testConnection(FSLikeDatasetTestHandler.FSLikeDatasetTestResult result) throws Exception {
        try {       	
        	// These params come straight from the dataset, so the container is checked before any
        	// variable expansion.
        	BuiltinFSDatasets.AzureBlobDatasetConfig config = dataset.getParamsAs(BuiltinFSDatasets.AzureBlobDatasetConfig.class);        
        	AzureConnection cnx = ConnectionsDAO.get().getMandatoryConnectionAs(handlerForData.authCtx, config.connection, AzureConnection.class);
        	// Try-with-resources closes the test provider. Its metadata is merged before the
        	// container check, so it stays in the result even when that check fails.
        	try (FSTestProvider testProvider = FSProviderFactory.getTestProvider(handlerForData.authCtx, "Azure", config, cnx)) {
        		result.connectionMetadata.putAll(testProvider.test(false));
        	}            	
        	// The check passes if either the connection's or the dataset's container is non-blank,
        	// the same precedence getContainer uses.
        	if(!(StringUtils.isNotBlank(cnx.params.chcontainer) || StringUtils.isNotBlank(config.container))) {
        		logger.error("No container defined in Azure blob ! ");
        		throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Azure blob container not defined");
        	}
			InputSplit sampleSplit = handlerForData.getSampleSplit();
			// The empty flag is set only for stream splits; for other split types it keeps its
			// previous value.
			if (sampleSplit instanceof StreamsInputSplit) {
				result.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit) sampleSplit);
			} 
			result.connectionOK = true;
			return sampleSplit;
        } catch (Exception e) {
            result.connectionError = new SerializedError(e, false);
            logger.error("Error During connection to Azure blob : ", e);
            return null;
        }
    }
    
    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        // The cast sits outside the try, so a handler of another type would throw
        // ClassCastException to the caller.
        AzureBlobDatasetHandler handler = (AzureBlobDatasetHandler) handlerForData;
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        try{
            // A non-null stat means objects already exist under that key below the provider's
            // root.
            if(handler.getProvider().stat(newDatasetName) != null) {
                ret.withWarningV(DatasetCodes.WARN_DATASET_MANAGED_UNSAFE_NAME, "Objects already already exists under key '%s', they may get overwritten", newDatasetName);    
            }
        } catch(Exception e){
            logger.info("Failed to check if the new dataset name is safe",e);
            ret.withWarning(DatasetCodes.ERR_DATASET_GENERIC_ERROR, "Failed to check if the new dataset name is safe, there could be a problem with the database: " + ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }
}
