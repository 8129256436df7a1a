/*
 * Supports dataset setup. testSchemaConsistency returns the fixed schema for the configured scope
 * and format. test checks the caller's project read privilege, suggests a unique name and builds a
 * preview of up to 10 rows with inferred types. The class wraps one ExperimentsDBDatasetHandler
 * and closes it on close; afterwards the handler reference is null and neither test method can
 * run. test reads the three autowired fields, so they must be set before it is called.
 */
package com.daltetra.dip.datasets.experimentsdb;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class ExperimentsDBDatasetTestHandler implements DatasetTestHandler {
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    protected DatasetsDAO datasetDAO;

    @Autowired
    protected TransactionService transactionService;

    /**
     * Nulled by close, which makes a second close do nothing.
     */
    private ExperimentsDBDatasetHandler datasetHandler;

    private final TypeInferrer2 inferer = new TypeInferrer2();

    public ExperimentsDBDatasetTestHandler(ExperimentsDBDatasetHandler datasetHandler) {
        this.datasetHandler = datasetHandler;
    }

    @Override
    public void close() throws IOException {
        if (datasetHandler != null) {
            try {
                datasetHandler.close();
            } finally {
                datasetHandler = null;
            }
        }
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) throws Exception {
        return new InfoMessage.InfoMessages();
    }

    @Override
    public SchemaConsistencyResult testSchemaConsistency() throws Exception {
        Dataset dataset = datasetHandler.getDataset();
        // Reads scope and format again from the dataset, not from the handler's cached params.
        ExperimentsDBDatasetParams params = dataset.getParamsAs(ExperimentsDBDatasetParams.class);
        SchemaConsistencyResult scr = new SchemaConsistencyResult();
        // The result is declared non-empty and of fixed type and schema, so the schema comes from
        // getSchema instead of being detected from data; no runs are queried here.
        scr.empty = false;
        scr.result = new SchemaDetection.SchemaDetectionResult();
        scr.result.detectedSchema = ExperimentsDBDatasetHandler.getSchema(params.scope, params.format);
        scr.result.type = SchemaDetection.SchemaHandlingType.FIXED_TYPE_AND_SCHEMA;
        scr.result.usedMode = SchemaDetection.Mode.DETECTION_PREFER_DATA;
        return scr;
    }

    public static class ExperimentsDBDatasetTestResult {
        public SerializedMemTableSimple preview;
        public String previewErrorMsg;
        public String suggestedName;

        public Schema querySchema;
    }

    public ExperimentsDBDatasetTestResult test(AuthCtx liu) throws IOException, DKUSecurityException {
        Dataset dataset = datasetHandler.getDataset();

        // The read transaction covers only the privilege check and closes before the preview
        // query; a failed check propagates out of test instead of becoming a preview error.
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(liu, dataset.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

            ExperimentsDBDatasetTestResult ret = new ExperimentsDBDatasetTestResult();

            // Starts from the scope-based name given by suggestName and passes it through
            // slufigyAndUnicize with the project key, DAO and transaction service.
            ret.suggestedName = DatasetInspector.slufigyAndUnicize(dataset.getProjectKey(), datasetHandler.suggestName(),
                    datasetDAO, transactionService);

            ret.querySchema = dataset.getSchema();

            PublicAPIControllerBase.logger.info("Gathering table preview");
            try {
                RowsInputSplit split = datasetHandler.getSampleSplit();
                MemTable mt = new MemTable();
                // The MemTable serves as output, column factory and row factory at once; the limit
                // of 10 caps the preview rows, and no progress listener or warnings context is
                // given.
                split.push(new MemTableAppendingOutput(mt), mt, mt, new ExtractionLimit(10L), null, null);
                // Types are inferred only after all preview rows are in the table.
                inferer.processFullAuto(null, mt);

                SerializedMemTableSimple smt = new SerializedMemTableSimple();
                smt.fromMemTable(mt, 0, mt.nrows());
                ret.preview = smt;

            } catch (Exception e) {
                PublicAPIControllerBase.logger.error("Failed to get preview", e);
                ret.previewErrorMsg = e.getMessage();
                if (ret.previewErrorMsg == null)
                    ret.previewErrorMsg = e.toString();
            }
            return ret;
    }
}
