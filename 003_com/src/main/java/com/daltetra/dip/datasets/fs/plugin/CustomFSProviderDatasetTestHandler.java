/*
 * Tests a dataset backed by a custom filesystem provider. It checks that a path is configured,
 * opens a sample split through the data handler, and records the outcome on the result object that
 * is passed in. For stream splits it also records whether the sample is empty. It also checks new
 * managed dataset names with the shared filesystem dataset name rules.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.StreamDatasetUtils;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CustomFSProviderDatasetTestHandler extends FSLikeDatasetTestHandler {

    private static Logger logger = Logger.getLogger("dku.datasets.customfsprovider.test");

    /**
     * The same custom handler is passed to the base class twice, so it fills both handler roles
     * there.
     */
    public CustomFSProviderDatasetTestHandler(AuthCtx authCtx, Dataset dataset, CustomFSProviderDatasetHandler<?> handler) {
        super(authCtx, handler, handler, dataset);
    }

    /**
     * Uses the handler's global split, not the sample split that testConnection opens.
     */
    public StreamsInputSplit getMultiFileSampleSplit() throws Exception {
        return this.handlerForData.getGlobalSplit();
    }

    @Override
    public InputSplit testConnection(FSLikeDatasetTestResult ret) throws Exception {
        CustomFSProviderDatasetParams config = dataset.getParamsAs(CustomFSProviderDatasetParams.class);

        // Any failure here, including a blank path, is caught below rather than thrown to the
        // caller.
        try {
            if (StringUtils.isBlank(config.path)) {
                throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Path not specified");
            }

            InputSplit sampleSplit = this.handlerForData.getSampleSplit();
            // The empty flag is set only for stream splits; for any other split type it keeps its
            // prior value.
            if (sampleSplit instanceof StreamsInputSplit) {
                ret.empty = StreamDatasetUtils.isStreamEmpty((StreamsInputSplit) sampleSplit);
            }
            ret.connectionOK = true;
            return sampleSplit;
        } catch(Exception e) {
            logger.info("Failed to open dataset", e);
            ret.connectionError = new SerializedError(e, false);
            return null;
        }
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        return FSDatasetUtils.checkDatasetName(newDatasetName);
    }
}
