/*
 * Tests an HTTP-backed file dataset by delegating connection, naming and sampling work to an
 * HTTPDatasetHandler, while the parent class supplies parameter checks and format testing. A test
 * normally calls testConnection to obtain a sample split and fill a result object, and
 * testSchemaConsistency reruns format detection to report schema detection. The handler is shared
 * by every method and released by close, so close should come last.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.server.services.TransactionService;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class HTTPDatasetTestHandler extends FileFormatDatasetTestHandler {

    @Autowired
    private DatasetsDAO dao;
    @Autowired
    private TransactionService transactionService;

    /**
     * Set to null by close, which makes a second close do nothing.
     */
    private HTTPDatasetHandler handler;

    public HTTPDatasetTestHandler(HTTPDatasetHandler handler, Dataset dataset) {
        super(dataset);
        this.handler = handler;
    }

    @Override
    public void close() throws IOException {
        if (handler != null) {
            try {
                handler.close();
            } finally {
                // The finally block clears the reference even when handler.close throws, so a
                // failed close is not retried.
                handler = null;
            }
        }
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) throws Exception {
        // Performs no checks and always reports an empty message list.
        return new InfoMessage.InfoMessages();
    }

    @Override
    protected String suggestName() throws Exception {
        // The handler proposes the base name; the project key, DAO and transaction service are
        // passed along with it for the final name.
        return DatasetInspector.slufigyAndUnicize(dataset.getProjectKey(), handler.suggestName(), dao, transactionService);
    }

    @Override
    public StreamsInputSplit testConnection(FSLikeDatasetTestHandler.FSLikeDatasetTestResult result) throws Exception {
        // When the dataset parameters fail the check, no request is attempted and null is
        // returned.
        if (!checkDatasetParams(handler.authCtx, dataset, result)) {
            return null;
        }

        HTTPDatasetHandler.InputSplit sampleSplit;

        try {
            sampleSplit = handler.getSampleSplit();
        } catch (IOException e) {
            logger.info("HTTP dataset test failed", e);
            result.connectionError = new SerializedError(e, false);
            return null;
        }

        // An empty sample still counts as a successful connection.
        if (sampleSplit.isEmpty()) {
            result.empty = true;
        }

        result.connectionOK = true;
        return sampleSplit;
    }

    @Override
    public DatasetTestHandler.SchemaConsistencyResult testSchemaConsistency() throws Exception {
        DatasetTestHandler.SchemaConsistencyResult ret = new DatasetTestHandler.SchemaConsistencyResult();
        FSLikeDatasetTestHandler.FSLikeDatasetTestResult result = testFormat(handler.authCtx, true, false);
        ret.empty = result.empty;
        // When no format was detected, ret.result keeps its default value.
        if (result.format != null) {
            ret.result = result.format.schemaDetection;
        }
        return ret;
    }

    @Override
    protected HTTPDatasetHandler.InputSplit getSampleSplitForShapeFile() throws Exception {
        return handler.getSingleSplit();
    }

    private static Logger logger = Logger.getLogger("dku.input.http");
}
