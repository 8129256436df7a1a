/*
 * Runs the connection test of an HDFS dataset. testConnection reads a sample split through the
 * data handler and, for a stream split, notes whether it is empty, filling the
 * FSLikeDatasetTestResult it is given. Name checks for managed datasets go to FSDatasetUtils.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamDatasetUtils;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;

import org.apache.log4j.Logger;

/**
 * Tests an HDFS dataset by reading a sample of its files. A failure while reading is recorded in
 * the result rather than thrown.
 */
public class HDFSDatasetTestHandler extends FSLikeDatasetTestHandler {
    private static Logger logger = Logger.getLogger("dku.input.hdfs");

    public HDFSDatasetTestHandler(AuthCtx authCtx, HDFSDatasetHandler handlerForData, DatasetHandler handlerForName, Dataset dataset) {
        super(authCtx, handlerForData, handlerForName, dataset);
    }

    @Override
    public InputSplit testConnection(FSLikeDatasetTestResult ret) throws Exception {
        try {
            InputSplit sampleSplit = handlerForData.getSampleSplit();
            if (sampleSplit instanceof StreamsInputSplit) {
                // Only stream splits are checked for emptiness; other split kinds leave ret.empty
                // as it was.
                ret.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit) sampleSplit);
            }
            // Set only after sampling and the emptiness check both succeed, so a failure in
            // isStreamEmpty also counts as a connection error.
            ret.connectionOK = true;
            return sampleSplit;
        } catch (Exception e) {
            logger.warn("HDFS dataset test failed", e);
            // Stored in the result rather than rethrown, so the caller sees the failure through
            // ret.connectionError.
            ret.connectionError = new SerializedError(e, false);
        }
        // Reached only on failure: the caller gets null with connectionError filled in.
        return null;
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        return FSDatasetUtils.checkDatasetName(newDatasetName);
    }
}
