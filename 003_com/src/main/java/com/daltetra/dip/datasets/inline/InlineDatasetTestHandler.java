/*
 * Tests an inline dataset by handing file-based imports to a filesystem test handler that reads
 * the dataset's upload box directory. For a FILE source, detectFormats and testFormat read the
 * InlineDatasetConfig and build a temporary Filesystem dataset rooted at that directory. They then
 * ask DatasetHandlerFactory for a filesystem test handler, run the same test on it, and copy its
 * result into an InlineDatasetTestResult along with a suggested name. Other source types,
 * testAsEditable and the schema and name checks report success without inspecting anything. The
 * DAO and transaction service arrive through Spring field injection, not the constructor.
 */
package com.daltetra.dip.datasets.inline;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.datasets.FileUploadService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class InlineDatasetTestHandler extends FSLikeDatasetTestHandler implements DatasetTestHandler {
    /**
     * Set by Spring after construction, not by the constructor; detectFormats and testFormat pass
     * it to slufigyAndUnicize, so the handler must be wired before either runs.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * Each format call reads the import config from this dataset, and its project key scopes the
     * suggested name.
     */
    private Dataset dataset;

    public InlineDatasetTestHandler(AuthCtx authCtx,
                                    InlineDatasetHandler handlerForData,
                                    DatasetHandler handlerForName,
                                    Dataset dataset) throws IOException {
        super(authCtx, null, handlerForName, dataset);
        this.dataset = dataset;
    }

    @Override
    public SchemaConsistencyResult testSchemaConsistency() throws Exception {
        // The detection result is left empty, so no stored schema is compared.
        SchemaConsistencyResult scr = new SchemaConsistencyResult();
        scr.result = new SchemaDetection.SchemaDetectionResult();
        return scr;
    }

    static public class InlineDatasetTestResult extends FSLikeDatasetTestResult {
        public InlineDatasetTestResult() {}
        /**
         * Copies the connection and format fields only; suggestedName stays unset until
         * detectFormats or testFormat fills it.
         */
        public InlineDatasetTestResult(FSLikeDatasetTestResult fsres) {
            this.connectionError = fsres.connectionError;
            this.connectionMetadata = fsres.connectionMetadata;
            this.connectionOK = fsres.connectionOK;
            this.empty = fsres.empty;
        	this.format = fsres.format;
        }
    }

    /**
     * Reports a working connection for any arguments without reading the dataset.
     */
    public InlineDatasetTestResult testAsEditable(AuthCtx liu, Dataset ds) throws IllegalArgumentException, IOException {
        InlineDatasetTestResult ret = new InlineDatasetTestResult();
        ret.connectionOK = true;
        return ret;
    }

    @Override
    public InlineDatasetTestResult detectFormats(AuthCtx authCtx) throws Exception {
        InlineDatasetConfig params = dataset.getParamsAs(InlineDatasetConfig.class);
        // Only checked when the JVM runs with assertions enabled; without them, a non-FILE source
        // still goes on to the upload box lookup.
        assert params.importSourceType == InlineDatasetConfig.ImportSourceType.FILE;
        // This dataset exists only so the filesystem test handler can be built over the upload box
        // directory.
        Dataset fakeDataset = new Dataset();
        fakeDataset.setType("Filesystem");
        fakeDataset.setFullName("fakeP.fake");
        File uploadBoxDir = FileUploadService.uploadBoxDir(params.uploadBoxId);
        FilesystemDatasetConfig fakeConfig = new FilesystemDatasetConfig(null, uploadBoxDir.getAbsolutePath());
        fakeDataset.setParams(fakeConfig);
        // try-with-resources closes the delegate handler once its result is copied, or when
        // detection throws. The handler is built with a none auth context, while the caller's
        // authCtx goes to detectFormats.
        try (FSLikeDatasetTestHandler testHandler = DatasetHandlerFactory.buildTestHandlerAs(DSSAuthCtx.newNone(), fakeDataset, FSLikeDatasetTestHandler.class)) {
            FSLikeDatasetTestResult fsres = testHandler.detectFormats(authCtx);
            InlineDatasetTestResult ret = new InlineDatasetTestResult(fsres);
            // The name from handlerForName goes through slufigyAndUnicize with this dataset's
            // project key before it is returned.
            ret.suggestedName = DatasetInspector.slufigyAndUnicize(dataset.getProjectKey(), handlerForName.suggestName(), datasetsDAO, transactionService);
            return ret;
        }
    }

    @Override
    public InlineDatasetTestResult testFormat(AuthCtx authCtx, boolean forConsistencyCheck, boolean inferStorageTypes) throws Exception {
        InlineDatasetConfig params = dataset.getParamsAs(InlineDatasetConfig.class);
        // Only FILE sources have uploaded files to inspect; this follows the same steps as
        // detectFormats and passes both flags to the delegate.
        if(params.importSourceType == InlineDatasetConfig.ImportSourceType.FILE) {
            Dataset fakeDataset = new Dataset();
            fakeDataset.setType("Filesystem");
            fakeDataset.setFullName("fakeP.fake");
            File uploadBoxDir = FileUploadService.uploadBoxDir(params.uploadBoxId);
            FilesystemDatasetConfig fakeConfig = new FilesystemDatasetConfig(null, uploadBoxDir.getAbsolutePath());
            fakeDataset.setParams(fakeConfig);
            try (FSLikeDatasetTestHandler testHandler = DatasetHandlerFactory.buildTestHandlerAs(DSSAuthCtx.newNone(), fakeDataset, FSLikeDatasetTestHandler.class)) {
                FSLikeDatasetTestResult fsres = testHandler.testFormat(authCtx, forConsistencyCheck, inferStorageTypes);
                InlineDatasetTestResult ret = new InlineDatasetTestResult(fsres);
                ret.suggestedName = DatasetInspector.slufigyAndUnicize(dataset.getProjectKey(), handlerForName.suggestName(), datasetsDAO, transactionService);
                return ret;
            }
	} else {
            // Other source types are reported as connected, with no format or name filled in.
            InlineDatasetTestResult res = new InlineDatasetTestResult();
            res.connectionOK = true;
            return res;
        }
    }

    @Override
    public StreamsInputSplit testConnection(FSLikeDatasetTestResult result) throws Exception {
        // Always throws, so callers must not ask this handler for a connection test.
        throw new IllegalStateException();
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        // Always an empty message list, so every new name passes this check.
        return new InfoMessage.InfoMessages();
    }

    static DKULogger logger = DKULogger.getLogger("dku.datasets.inline");
}
