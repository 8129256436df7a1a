/*
 * Checks a DynamoDB dataset's settings. test validates the connection and table names, reaches the
 * service and can list tables. When the table exists and more than a connection check is wanted,
 * it also detects the schema and builds a preview, gathering everything into a TestResult.
 * testSchemaConsistency reuses test, checkManagedDatasetNameSafety vets names for new managed
 * datasets, and the handler given at construction is released by close.
 */
package com.daltetra.dip.datasets.dynamodb;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DynamoDBDatasetTestHandler implements DatasetTestHandler {

    @Autowired
    private DatasetsDAO dao;
    @Autowired
    private TransactionService transactionService;

    private DynamoDBDatasetHandler handler;
    private AuthCtx authCtx;

    public DynamoDBDatasetTestHandler(AuthCtx authCtx, DynamoDBDatasetHandler handler) {
        this.authCtx = authCtx;
        this.handler = handler;
    }

    @Override
    public void close() throws IOException {
        // handler is nulled in finally even if its close throws, so a second close does nothing.
        if (handler != null) {
            try {
                handler.close();
            } finally {
                handler = null;
            }
        }
    }

    /**
     * Outcome of test. testedConnectionOnly stays true unless the preview step was attempted, and
     * in that case schemaDetection and preview stay null.
     */
    public static class TestResult {
        public boolean testedConnectionOnly;
        public String suggestedName;
        public boolean connectionOK;
        public String connectionErrorMsg;
        public boolean tableExists;
        public List<String> tablesList;
        public String previewErrorMsg;
        public SchemaDetection.SchemaDetectionResult schemaDetection;
        public SerializedMemTableSimple preview;
    }

    /**
     * Connection failures come back as connectionErrorMsg with connectionOK false rather than as
     * an exception. A blank connection name, or a blank table on a managed dataset, throws
     * IllegalArgumentException. Preview failures from DynamoDB go to previewErrorMsg, while other
     * exceptions from schema detection propagate.
     */
    public TestResult test(String projectKey, final Dataset dataset, boolean connectionOnly, boolean forConsistencyCheck, boolean inferStorageTypes,
                           boolean listTables) throws Exception {
        assert DynamoDBDatasetHandler.META.getType().equals(dataset.getType());
        logger.info("Testing, dataset = " + dataset.getName() + " connectionOnly = " + connectionOnly);
        TestResult result = new TestResult();
        result.testedConnectionOnly = true;

        // The temporary handler, built only to get a name suggestion, is closed at once by
        // try-with-resources.
        try (DatasetHandler dhForName = DatasetHandlerFactory.build(authCtx, dataset)) {
            result.suggestedName = DatasetInspector.slufigyAndUnicize(projectKey, dhForName.suggestName(), dao, transactionService);
        }

        DynamoDBDatasetHandler.Config config = dataset.getParamsAs(DynamoDBDatasetHandler.Config.class);

        if (StringUtils.isBlank(config.connection)) {
            throw new IllegalArgumentException("Missing connection name");
        }

        // An unmanaged dataset with a blank table passes this check; only the connection is then
        // tested, and no preview runs because tableExists stays false.
        if (StringUtils.isBlank(config.table) && dataset.isManaged()) {
            throw new IllegalArgumentException("Missing table name");
        }

        try (DynamoDBConnectionWrapper dynamoConn = DynamoDBConnectionWrapper.get(authCtx, config.connection)) {
            // For unmanaged datasets, listing all table names through the paginator also serves as
            // the connection check; otherwise testConnection is called.
            if (!dataset.isManaged() && listTables) {
                result.tablesList = new ArrayList<>();
                dynamoConn.client.listTablesPaginator().tableNames().forEach(result.tablesList::add);
            } else {
                dynamoConn.testConnection();
            }
            if (StringUtils.isNotBlank(config.table)) {
                // Throws ResourceNotFoundException when the table is missing. Then tableExists
                // stays false while the connection is still reported as working.
                try {
                    dynamoConn.client.describeTable((b) -> b.tableName(config.table));
                    result.tableExists = true;
                } catch (ResourceNotFoundException e) {
                    logger.info("Table " + config.table + " does not exist yet");
                }
            }
            // Reached only if no DynamoDbException escaped above; a missing table is caught inside
            // and does not count as a failure.
            result.connectionOK = true;
        } catch (DynamoDbException e) {
            result.connectionErrorMsg = e.getMessage();
            logger.warn("Server connection error for connection " + config.connection + " : " + e);
            return result;
        }
        // The preview needs an existing table, so a missing table returns with tableExists false
        // and no error message.
        if (connectionOnly || !result.tableExists) {
            return result;
        }
        result.testedConnectionOnly = false;
        logger.info("Gathering table preview");
        try {
            Pair<SchemaDetection.SchemaDetectionResult, MemTable> res = null;
            if (inferStorageTypes) {
                res = DatasetUtils.detectSchemaWithStorageTypeInference(authCtx, dataset, forConsistencyCheck);
            } else {
                res = DatasetUtils.simpleDetectSchema(authCtx, dataset, forConsistencyCheck);
            }
            // This flag is set on every successful detection result before it is returned.
            res.first.makesSenseToInferStorageTypes = true;
            result.schemaDetection = res.first;
            SerializedMemTableSimple smt = new SerializedMemTableSimple();
            // The preview copies every row of the detected sample, from 0 to nrows.
            smt.fromMemTable(res.second, 0, res.second.nrows());
            result.preview = smt;
        } catch (DynamoDbException e) {
            logger.warn("Error getting preview for table " + config.table + " : " + e);
            result.previewErrorMsg = e.getMessage();
        }

        return result;
    }

    /**
     * With the leading ^, find checks only the first character: "_orders" and "Orders" match,
     * while "1orders" and "-x" do not.
     */
    private static final Pattern startWithAlphanumOrUnderscore = Pattern.compile("^[a-zA-Z_]{1}");

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        if (StringUtils.isBlank(newDatasetName)) {
            ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name is empty");
            return ret;
        }

        if (newDatasetName.contains("$")) {
            ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name should not contain '$'");
        }

        if (newDatasetName.contains("\000")) {
            ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name should not contain a null character");
        }

        if (!startWithAlphanumOrUnderscore.matcher(newDatasetName).find()) {
            ret.withWarning(DatasetCodes.WARN_DATASET_UNSAFE_NAME, "Dataset name should start with a letter or '_'");
        }

        return ret;
    }

    @Override
    public SchemaConsistencyResult testSchemaConsistency() throws Exception {
        SchemaConsistencyResult ret = new SchemaConsistencyResult();
        TestResult result = test(handler.getDataset().getProjectKey(), handler.getDataset(), false, true, false, false);
        ret.empty = !result.tableExists;
        ret.result = result.schemaDetection;
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.dynamodb");
}
