/*
 * Exposes a MongoDB collection as a row-oriented dataset: it validates settings, counts documents,
 * reports readiness, clears or drops data, and builds outputs, test handlers and input splits.
 * Reading is delegated to a partitioned or unpartitioned input handler that initInputHandler
 * creates once. Before creating it, initInputHandler parses the configured JSON query into query
 * and turns the schema and id settings into the queryFields projection, which the input handlers
 * then read. Every method that needs the input handler calls initInputHandler first. Each database
 * access opens a fresh MongoDBConnectionWrapper through getNewConnection and closes it with
 * try-with-resources.
 */
package com.daltetra.dip.datasets.mongodb;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MongoDBConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonParseException;
import org.jspecify.annotations.Nullable;

public class MongoDBDatasetHandler implements RowOrientedDatasetHandler {
    /**
     * Dataset parameters stored on the dataset, which the constructor casts from
     * dataset.getParams(); both data-type mismatch behaviors default to discarding with a warning.
     */
    public static class Config implements DatasetHandler.DatasetParams {
        private static final long serialVersionUID = -1;

        public String connection;
        public boolean notReadyIfEmpty;

        public String collection;
        public String query;
        /**
         * When false, the projection built in initInputHandler excludes _id unless a strict schema
         * lists it.
         */
        public boolean importIds;
        /**
         * When true and a schema exists, only the schema columns are projected and read.
         */
        public boolean strictInputFormat;
        public boolean strictOutputFormat;
        public boolean partitioned;
        public String explicitPartitionsList;
        public String partitioningColumn;
        public StorageTypeVerifier.DataTypeMismatchBehavior readDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING;
        public StorageTypeVerifier.DataTypeMismatchBehavior writeDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING;

        @Override
        public String getConnection() {
            return connection;
        }

        @Override
        public boolean isNotReadyIfEmpty() {
            return notReadyIfEmpty;
        }
    }

    public static final DatasetHandler.DatasetMeta<MongoDBDatasetHandler, Config> META = new MongoDBDatasetMeta();

    private final AuthCtx authCtx;
    private final Dataset dataset;
    protected final Config config;
    /**
     * Parsed form of config.query, set by initInputHandler and left null when the query is empty.
     */
    protected DBObject query;
    /**
     * Projection passed to find; null means whole documents are returned.
     */
    protected DBObject queryFields;

    /**
     * Created on first use; stays null if parsing the query throws, so the next call parses again.
     */
    private MongoDBDatasetInputHandler inputHandler;

    /**
     * The cast assumes the dataset's params are a Config; any other params type throws
     * ClassCastException here.
     */
    public MongoDBDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.config = (Config) dataset.getParams();
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return META;
    }

    @Override
    public String suggestName() {
        return config.collection;
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public boolean isManaged() {
        return dataset.isManaged();
    }

    @Override
    public void close() {
    }

    /**
     * Checks, in order, that the connection exists as a MongoDB connection for authCtx, that a
     * collection is named, and that a non-empty query parses as JSON; the first failure is thrown.
     */
    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException, DKUSecurityException {
        ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connection, MongoDBConnection.class);

        if (StringUtils.isBlank(config.collection))
            throw ErrorContext.iae("Missing collection parameter");

        String queryParam = config.query;
        if (queryParam != null && !queryParam.isEmpty()) {
            try {
                BasicDBObject.parse(queryParam);
            } catch (JsonParseException e) {
                throw new IllegalArgumentException("Invalid JSON query : " + queryParam + " : " + e.getMessage());
            }
        }
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.mongodb");

    @Override
    public List<Partition> listPartitions() throws Exception {
        initInputHandler();
        return inputHandler.listPartitions();
    }

    @Override
    public long getRecords() throws Exception {
        // initInputHandler is called here for its effect of parsing config.query into query; with
        // no query the whole collection is counted with an empty filter, copied from its map into
        // a fresh BasicDBObject.
        initInputHandler();
        try (MongoDBConnectionWrapper mongoConn = getNewConnection()) {
            MongoCollection<Document> coll = mongoConn.db.getCollection(config.collection);
            final DBObject filterObj = query == null ? new BasicDBObject() : query;
            logger.infoV("Counting collection %s with filter %s", config.collection, filterObj.toString());
            Bson bsonFilter = new BasicDBObject(filterObj.toMap());
            return coll.countDocuments(bsonFilter);
        }
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        initInputHandler();
        return inputHandler.computePartitionRecords(p);
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        try {
            checkConfiguration();
            initInputHandler();
            try (MongoDBConnectionWrapper mongoConn = getNewConnection()) {
                if (collectionExists(mongoConn, config.collection)) {
                    if (dataset.getParams().isNotReadyIfEmpty()) {
                        logger.info("Checking whether partition " + p.id() + " is empty");
                        return RowOrientedDatasetHandler.Utils.getReadinessNotEmpty((RowsInputSplit) getPartitionSplit(p));
                    } else {
                        return DatasetReadiness.ready(null);
                    }
                } else {
                    return DatasetReadiness.notReady(new IOException("Collection does not exist: " + config.collection));
                }
            }
        } catch (Exception e) {
            return DatasetReadiness.error(e);
        }
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        return listPartitions().contains(p);
    }

    @Override
    public boolean executeFastPostCreateOperations() throws IOException {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
    }

    @Override
    public void createManaged() throws Exception {
        initInputHandler();
        inputHandler.createManaged();
    }

    @Override
    public void clearAllData() throws Exception {
        // Partitioned datasets delete the listed partitions through the input handler and keep the
        // collection; unpartitioned ones drop the whole collection.
        if (dataset.getPartitioningSchema().isPartitioned()) {
            clearPartitions(listPartitions());
        } else {
            clearAllDataAndStructure();
        }
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        return getMeta().isParallelWritable(dataset.getModel().readWriteOptions);
    }

    @Override
    public boolean outputHandlesClear() {
        return true;
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        initInputHandler();
        inputHandler.clearPartitions(partitions);
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        // Drops the collection only when it is listed, so clearing a collection that does not
        // exist does nothing.
        try (MongoDBConnectionWrapper mongoConn = getNewConnection()) {
            if (collectionExists(mongoConn, config.collection)) {
                mongoConn.db.getCollection(config.collection).drop();
            }
        }
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new MongoDBDatasetTestHandler(authCtx, this);
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor,
                              WarningsContext warningsContext) throws Exception {
        // Validates the configuration first, so a bad connection, collection or query fails before
        // any output is created.
        checkConfiguration();
        return new MongoDBOutput(authCtx, dataset, targetPartition, warningsContext);
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        initInputHandler();
        return inputHandler.getPartitionSplit(partition);
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        initInputHandler();
        return inputHandler.getFilterSplits(filter);
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        initInputHandler();
        return inputHandler.getSingleSplit();
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        initInputHandler();
        return inputHandler.getSampleSplit();
    }

    /**
     * Scans every collection name in the wrapper's database for an exact, case-sensitive match.
     */
    static boolean collectionExists(MongoDBConnectionWrapper mongoConn, String collectionName) {
        for (String s : mongoConn.db.listCollectionNames()) {
            if (Objects.equals(s, collectionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does its work only while inputHandler is null. With strictInputFormat, a schema of name and
     * age, and importIds false, the projection is {name: 1, age: 1, _id: 0}; if the schema also
     * has _id, _id stays included. Outside strict mode, importIds false gives {_id: 0}, and
     * importIds true leaves the projection null.
     */
    private void initInputHandler() {
        if (inputHandler == null) {
            String queryParam = config.query;
            if (queryParam != null && !queryParam.isEmpty()) {
                try {
                    query = (DBObject) JSON.parse(queryParam, BasicDBObject.class);
                } catch (JsonParseException e) {
                    // The failure is logged and rethrown before inputHandler is assigned, leaving
                    // the handler uninitialised.
                    logger.warn("invalid JSON query : " + queryParam + " : " + e.getMessage());
                    throw e;
                }
            }

            if (config.strictInputFormat && dataset.getSchema() != null) {
                boolean hasIdsInSchema = false;
                queryFields = new BasicDBObject();
                for (SchemaColumn sc : dataset.getSchema().getColumns()) {
                    queryFields.put(sc.getName(), 1);
                    if (sc.getName().equals("_id"))
                        hasIdsInSchema = true;
                }
                if (!hasIdsInSchema && !config.importIds)
                    queryFields.put("_id", 0);
            } else if (!config.importIds) {
                queryFields = new BasicDBObject("_id", 0);
            }

            // The handler type follows the partitioning schema at first use; later changes to the
            // schema or config are not picked up by this instance.
            if (dataset.getPartitioningSchema().isPartitioned()) {
                inputHandler = new PartitionedMongoDBDatasetInputHandler(this);
            } else {
                inputHandler = new UnpartitionedMongoDBDatasetInputHandler(this);
            }

        }
    }

    /**
     * Each call opens a new client, which the caller owns and must close.
     */
    protected MongoDBConnectionWrapper getNewConnection() throws IOException, DKUSecurityException {
        logger.info("Connecting to database, connection=" + config.connection);
        return MongoDBConnectionWrapper.get(authCtx, config.connection);
    }

}
