/*
 * Checks whether a filesystem dataset's configuration and location can be used and reports the
 * outcome into a test result object. testConnection first runs basicConfigCheck on the dataset
 * parameters, then looks at the handler's root directory, and finally asks the data handler for a
 * sample split. Every failure is logged and stored as a serialized error in the result rather than
 * thrown, and the method returns null whenever there is no split to offer.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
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

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FilesystemDatasetTestHandler extends FSLikeDatasetTestHandler {

    public FilesystemDatasetTestHandler(AuthCtx authCtx, FilesystemDatasetHandler handlerForData, DatasetHandler handlerForName, Dataset dataset) {
        super(authCtx, handlerForData, handlerForName, dataset);
    }

    /**
     * Hands back the data handler's global split unchanged, as the sample covering multiple files.
     */
    public StreamsInputSplit getMultiFileSampleSplit() throws Exception {
        return handlerForData.getGlobalSplit();
    }

    /**
     * A blank path means null, empty or whitespace only; the root check compares pathnames and
     * does not resolve the file on disk.
     */
    private void basicConfigCheck(FilesystemDatasetConfig config) throws CodedException, IOException, DKUSecurityException {
        if (StringUtils.isBlank(config.path)) {
            throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Missing 'path' parameter");
        }
        File f = ((FilesystemDatasetHandler)handlerForData).getRoot();
        if (f.equals(new File("/"))) {
            throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "The root directory ('/') is not a valid location for a dataset");
        }
    }

    @Override
    public InputSplit testConnection(FSLikeDatasetTestResult ret) throws Exception {
        // The dataset parameters are read again on each call, so the check sees the current
        // configuration.
        FilesystemDatasetConfig config = dataset.getParamsAs(FilesystemDatasetConfig.class);
        try {
            basicConfigCheck(config);
        } catch (Exception e) {
            logger.warn("FS dataset test failed", e);
            // connectionOK is left unset here, so the result records an error and no success.
            ret.connectionError = new SerializedError(e, false);
            return null;
        }

        File f = ((FilesystemDatasetHandler)handlerForData).getRoot();

        // A managed dataset whose root is not yet a directory has simply not been written yet, so
        // it counts as reachable and empty instead of failing.
        if (dataset.isManaged() && !f.isDirectory()) {

            ret.connectionOK = true;
            ret.empty = true;

        } else {
            try {
                InputSplit sampleSplit = handlerForData.getSampleSplit();
                if (sampleSplit instanceof StreamsInputSplit) {
                    // Emptiness is only computed for stream splits; for any other split type
                    // ret.empty keeps its previous value.
                    ret.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit) sampleSplit);
                }
                ret.connectionOK = true;
                return sampleSplit;
            } catch (Exception e) {
                logger.info("FS dataset test failed", e);
                ret.connectionError = new SerializedError(e, false);
                return null;
            }
        }
        return null; // No splits, managed dataset has no data yet
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        // Name checks go to the shared filesystem utility and are not specific to this handler.
        return FSDatasetUtils.checkDatasetName(newDatasetName);
    }

    private static Logger logger = Logger.getLogger("dku.input.fs");
}
