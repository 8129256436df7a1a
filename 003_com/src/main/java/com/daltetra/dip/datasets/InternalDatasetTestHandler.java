/*
 * Runs a backend test of a row-oriented dataset and builds a small typed preview of it. The test
 * checks authorization and the dataset, suggests a unique dataset name and reports the schema
 * given by the subclass. When the subclass allows it, the test pulls a limited sample into an
 * in-memory table, infers column types and serializes the table. Preview failures are logged and
 * returned as a message instead of thrown. The wrapped handler belongs to this object and is
 * released by close.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetHandler.DatasetParams;
import com.daltetra.dip.datasets.SchemaDetection.Mode;
import com.daltetra.dip.datasets.SchemaDetection.SchemaDetectionResult;
import com.daltetra.dip.datasets.SchemaDetection.SchemaHandlingType;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.shaker.services.TypeInferrer2;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base implementations of Dataset Test utilities for backend tested dataset.
 */
public abstract class InternalDatasetTestHandler implements DatasetTestHandler{
    @Autowired
    private DatasetsDAO datasetDAO;

    @Autowired
    private TransactionService transactionService;

    private final TypeInferrer2 inferer = new TypeInferrer2();

    protected RowOrientedDatasetHandler datasetHandler;

    protected InternalDatasetTestHandler(RowOrientedDatasetHandler datasetHandler) {
        this.datasetHandler = datasetHandler;
    }

    @Override
    public void close() throws IOException {
        // The handler is set to null in finally, so a later close does nothing, even when the
        // first close threw.
        if (datasetHandler != null) {
            try {
                datasetHandler.close();
            } finally {
                datasetHandler = null;
            }
        }
    }

    @Override
    public InfoMessages checkManagedDatasetNameSafety(String newDatasetName) throws Exception {
        return new InfoMessages();
    }

    /**
     * The schema comes from getSchema without reading any data, and the result is always marked
     * non-empty with a fixed type and schema.
     */
    @Override
    public SchemaConsistencyResult testSchemaConsistency() {
        SchemaConsistencyResult scr = new SchemaConsistencyResult();
        scr.empty = false;
        scr.result = new SchemaDetectionResult();
        scr.result.detectedSchema = getSchema();
        scr.result.type = SchemaHandlingType.FIXED_TYPE_AND_SCHEMA;
        scr.result.usedMode = Mode.DETECTION_PREFER_DATA;
        return scr;
    }

    /**
     * preview is set only when sampling succeeds and previewErrorMsg only when it fails, so both
     * stay null when canGetTablePreview returns false.
     */
    public static class InternalTestResult {
        public SerializedMemTableSimple preview;
        public String previewErrorMsg;
        public String suggestedName;
        public Schema querySchema;
    }

    public InternalTestResult test(AuthCtx liu) throws IOException, DKUSecurityException, CodedException {
        InternalTestResult ret = new InternalTestResult();
        readTablePreview(liu, ret);
        return ret;
    }

    protected abstract Schema getSchema();

    protected abstract void checkAuthorization(AuthCtx authCtx);

    protected abstract boolean canGetTablePreview(DatasetParams params);

    protected void readTablePreview(AuthCtx liu, InternalTestResult ret) throws DKUSecurityException, CodedException, IOException {
        // Exceptions from these checks and from name suggestion reach the caller; only the preview
        // block below catches its failures.
        checkAuthorization(liu);
        Dataset dataset = datasetHandler.getDataset();
        DatasetInspector.checkDataset(liu, dataset);

        ret.suggestedName = DatasetInspector.slufigyAndUnicize(dataset.getProjectKey(), datasetHandler.suggestName(), datasetDAO, transactionService);
        ret.querySchema = getSchema();

        if (canGetTablePreview(dataset.getParams())) {
            logger.info("Gathering table preview");
            try {
                RowsInputSplit split = datasetHandler.getSampleSplit();
                MemTable mt = new MemTable();
                // The same MemTable fills three argument roles next to its appending output, and
                // the extraction limit of 10 bounds what the sample split pushes.
                split.push(new MemTableAppendingOutput(mt), mt, mt, new ExtractionLimit(10), null, null);

                // Types are inferred on the filled table before serialization, so the preview
                // carries the detected types.
                inferer.processFullAuto(null, mt);

                SerializedMemTableSimple smt = new SerializedMemTableSimple();
                // Every row, from index 0 up to nrows, goes into the serialized preview.
                smt.fromMemTable(mt, 0, mt.nrows());
                ret.preview = smt;
            } catch (Exception e) {
                // Any exception here, including one from inference or serialization, leaves
                // preview null, and previewErrorMsg is null if the exception has no message.
                logger.error("Failed to get preview", e);
                ret.previewErrorMsg = e.getMessage();
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.datasets.internal.test");
}
