/*
 * Checks that a MongoDB dataset's connection, collection and filter query work, and gathers a
 * schema guess and a row preview. test() runs these stages in order and stops at the first stage
 * that fails. It records that failure in a TestResult rather than throwing, except for wrong type
 * or missing names. testSchemaConsistency and checkManagedDatasetNameSafety use the handler given
 * to the constructor, which close() releases. The injected DAO and transaction service are used
 * only to make the suggested name unique in the project.
 */
package com.daltetra.dip.datasets.mongodb;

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
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.json.JsonParseException;
import org.springframework.beans.factory.annotation.Autowired;

public class MongoDBDatasetTestHandler implements DatasetTestHandler {
    @Autowired private DatasetsDAO dao;
    @Autowired private TransactionService transactionService;

    /**
     * close() sets this to null, so a second close does nothing, while the other instance methods
     * dereference it and need it still set.
     */
    private MongoDBDatasetHandler handler;
    private final AuthCtx authCtx;

    public MongoDBDatasetTestHandler(AuthCtx authCtx, MongoDBDatasetHandler handler) {
        this.authCtx = authCtx;
        this.handler = handler;
    }

    @Override
    public void close() throws IOException {
        if (handler != null) {
            try {
                handler.close();
            } finally {
                handler = null;
            }
        }
    }

    /**
     * test() fills this step by step, and fields of stages it never reaches keep their defaults,
     * for example preview stays null when only the connection was tested.
     */
    public static class TestResult {
       public boolean testedConnectionOnly;
       public String suggestedName;
       public boolean connectionOK;
       public String connectionErrorMsg;
       public List<String> collectionList;
       public boolean collectionExists;
       public String filterErrorMsg;
       public String previewErrorMsg;
       public SchemaDetection.SchemaDetectionResult schemaDetection;
       public SerializedMemTableSimple preview;
    }

    public TestResult test(String projectKey, Dataset dataset, boolean connectionOnly, boolean forConsistencyCheck, boolean inferStorageTypes) throws Exception {
        if (!MongoDBDatasetHandler.META.getType().equals(dataset.getType())) {
            throw new IllegalArgumentException("Incorrect dataset type");
        }
        logger.info("Testing, dataset = " + dataset.getName() + " connectionOnly = " + connectionOnly);
        TestResult result = new TestResult();
        // This starts true and turns false only once the preview stage is reached, so every early
        // return reports a connection-only test.
        result.testedConnectionOnly = true;

        // The temporary handler only suggests a name and is closed at once, and the name is then
        // made unique within the project.
        try (DatasetHandler dhForName = DatasetHandlerFactory.build(authCtx, dataset)) {
            result.suggestedName = DatasetInspector.slufigyAndUnicize(projectKey, dhForName.suggestName(), dao, transactionService);
        }
        MongoDBDatasetHandler.Config config = dataset.getParamsAs(MongoDBDatasetHandler.Config.class);
        if (StringUtils.isBlank(config.connection)) {
            throw new IllegalArgumentException("missing connection name");
        }
        // An external dataset may leave the collection blank because the test then lists the
        // collections to choose from, but a managed dataset may not.
        if (StringUtils.isBlank(config.collection) && dataset.isManaged()) {
            throw new IllegalArgumentException("missing collection name");
        }
        MongoDBConnectionWrapper mongoConn = null;
        try {
            try {
                // Both Mongo exception handlers below return early with connectionOK still false,
                // and the outer finally still closes this wrapper.
                mongoConn = MongoDBConnectionWrapper.get(authCtx, config.connection);

                if (!dataset.isManaged()) {
                    // list available collection names
                    List<String> collectionList = new ArrayList<String>();
                    // Collections whose names start with "system." are left out of the list
                    // offered to the user.
                    for (String coll : mongoConn.db.listCollectionNames()) {
                        if (!coll.startsWith("system.")) collectionList.add(coll);
                    }
                    result.collectionList = collectionList;
                } else {
                    // Managed datasets skip the listing and only run the wrapper's connection
                    // check.
                    mongoConn.test(); // just the usual test : generate an exception if not authorized, etc
                }
                // With a blank collection, collectionExists stays false, which later skips the
                // preview.
                if (!StringUtils.isBlank(config.collection)) {
                    result.collectionExists = MongoDBDatasetHandler.collectionExists(mongoConn, config.collection);
                }
                result.connectionOK = true;
            } catch (MongoCommandException e) {
                result.connectionErrorMsg = e.getErrorMessage();
                logger.warn("Server connection error for connection " + config.connection + " : " + e.getMessage());
                return result;
            } catch (MongoException e) { // server errors, ConfigurationException, security...
                result.connectionErrorMsg = e.getMessage();
                logger.warn("Server connection failed for connection " + config.connection + " : " + e.getMessage());
                return result;
            }

            // Test the query (filter)
            if (!dataset.isManaged()) {
                String queryParam = config.query;
                if (queryParam != null && !queryParam.isEmpty()) {
                    try {
                        JSON.parse(queryParam, Object.class);
                    } catch (JsonParseException e) {
                        result.filterErrorMsg = e.getMessage();
                        logger.warn("invalid JSON query : " + queryParam + " : " + e.getMessage());
                    }
                }
            }

            // preview and infer schema if connection is OK and collection exists
            if (connectionOnly || !result.collectionExists || result.filterErrorMsg != null) {
                return result;
            }
            result.testedConnectionOnly = false;
            logger.info("Gathering collection preview");
            try {
                // The storage-type flag chooses between the two schema detection helpers, and both
                // return the detected schema paired with the rows they read as a MemTable.
                Pair<SchemaDetection.SchemaDetectionResult, MemTable> res = inferStorageTypes ? DatasetUtils.detectSchemaWithStorageTypeInference(authCtx, dataset, forConsistencyCheck) : DatasetUtils.simpleDetectSchema(authCtx, dataset, forConsistencyCheck);
                res.first.makesSenseToInferStorageTypes = true;
                result.schemaDetection = res.first;

                SerializedMemTableSimple smt = new SerializedMemTableSimple();
                // Every row of the returned table, from index 0 up to nrows, goes into the
                // serialized preview.
                smt.fromMemTable(res.second, 0, res.second.nrows());
                result.preview = smt;
            } catch (MongoCommandException e) {
                logger.warn("Error getting preview for collection " + config.collection + " : " + e.getMessage());
                result.previewErrorMsg = e.getErrorMessage();
            } catch (MongoException e) {
                logger.warn("Failed to get preview for collection " + config.collection + " : " + e.getMessage());
                result.previewErrorMsg = e.getMessage();
            }

            return result;
        } finally {
            if (mongoConn != null) mongoConn.close();
        }
    }

    @Override
    public SchemaConsistencyResult testSchemaConsistency() throws Exception {
        SchemaConsistencyResult ret = new SchemaConsistencyResult();
        // This runs a full test in consistency-check mode without storage type inference. A
        // missing collection is reported as empty, and the schema stays null when the preview
        // stage was skipped or failed.
        TestResult result = test(handler.getDataset().getProjectKey(), handler.getDataset(), false, true, false);
        ret.empty = !result.collectionExists;
        ret.result = result.schemaDetection;
        return ret;
    }

    /**
     * This matches only when the first character is an ASCII letter or '_', so a leading digit or
     * dot triggers the warning below.
     */
    private static final Pattern startWithAlphanumOrUnderscore = Pattern.compile("^[a-zA-Z_]");

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // A blank name returns at once with a single fatal message, while every other check runs
        // and adds to the same messages.
        if (StringUtils.isBlank(newDatasetName)) {
            ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name is empty");
            return ret;
        }
        if (newDatasetName.contains("$")) ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name should not contain '$'");
        if (newDatasetName.contains("\000")) ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name should not contain a null character");
        // The lowercase comparison means "System.x" warns as well.
        if (newDatasetName.toLowerCase().startsWith("system.")) ret.withWarning(DatasetCodes.WARN_DATASET_UNSAFE_NAME, "Dataset name should not start with 'system'");
        if (!startWithAlphanumOrUnderscore.matcher(newDatasetName).find()) ret.withWarning(DatasetCodes.WARN_DATASET_UNSAFE_NAME, "Dataset name should start with a letter or '_'");
        try
        {
            // This looks up the handler's configured collection rather than newDatasetName. Any
            // exception, such as an unreachable server, becomes a warning instead of a fatal
            // message.
            if (!StringUtils.isBlank(handler.config.collection) && MongoDBDatasetHandler.collectionExists(handler.getNewConnection(), handler.config.collection)) {
                ret.withWarningV(DatasetCodes.WARN_DATASET_MANAGED_UNSAFE_NAME, "A collection named '%s' already exists, it may get overwritten", handler.config.collection);
            }
        } catch(Exception e) {
            logger.info("Failed to check if the new dataset name is safe", e);
            ret.withWarning(DatasetCodes.ERR_DATASET_GENERIC_ERROR, "Failed to check if the new dataset name is safe, there could be a problem with mongodb: " + ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mongodb");
}
