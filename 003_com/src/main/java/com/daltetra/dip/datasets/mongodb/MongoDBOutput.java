/*
 * Writes rows into a MongoDB collection for a dataset. getWriter creates a MongoDBOutputWriter,
 * which opens the connection and collection as soon as it is built. init must run next to record
 * the schema and, in overwrite mode, clear the target data. emitRow turns each row into a Document
 * and buffers it, inserting the batch with insertMany once the estimated size reaches 2 MiB.
 * lastRowEmitted inserts the remainder and closes the connection, while cancel closes it without
 * inserting.
 */
package com.daltetra.dip.datasets.mongodb;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonParseException;

public class MongoDBOutput implements Output {
    private final Dataset dataset;
    private final Partition targetPartition;
    private final WarningsContext warnContext;
    private final AuthCtx authCtx;

    public MongoDBOutput(AuthCtx authCtx, Dataset dataset, Partition targetPartition, WarningsContext wc) {
        assert(dataset.getType().equals("MongoDB"));
        this.dataset = dataset;
        this.targetPartition = targetPartition;
        this.warnContext = wc;
        this.authCtx = authCtx;

    }

    @Override
    public OutputWriter getWriter(WriteMode writeMode) throws IOException {
        try {
            // The security exception from the connection lookup is wrapped because this method
            // declares only IOException.
            return new MongoDBOutputWriter(writeMode);
        } catch (DKUSecurityException e) {
            throw new IOException("Failed to create writer", e);
        }
    }

    public class MongoDBOutputWriter extends OutputWriter {
        private final MongoDBConnectionWrapper mongoConn;
        private final MongoCollection<Document> collection;

        /**
         * init sets these fields and emitRow reads cf, schemaColumns and partitioningColumn, so
         * init must run before the first row.
         */
        private ColumnFactory cf;
        private List<SchemaColumn> schemaColumns;
        /**
         * This stays null when no schema column carries the configured partitioning column name.
         */
        private SchemaColumn partitioningColumn;
        // output record may contain columns that are not part of schema
        // in this case it is better to have set of these column names
        // for faster records lookup
        private final HashSet<String> schemaColumnNames = new HashSet<>();

        /**
         * This is the estimated byte total that triggers an insert: 2 * 1024 * 1024 = 2097152.
         */
        private final long maxBatchSize = 2 * 1024 * 1024;
        // MongoDB needs a List or Documents for insertMany
        private final List<Document> batch = new ArrayList<Document>(100);
        /**
         * This is the running sum of the estimated sizes of the buffered documents, reset to zero
         * after each insert.
         */
        private long batchSize = 0;

        private final WriteMode writeMode;

        private final MongoDBTypeConverter typeConverter = new MongoDBTypeConverter();
        private final MongoDBDatasetHandler.Config datasetConfig;

        public MongoDBOutputWriter(WriteMode writeMode) throws IOException, DKUSecurityException {
            String connectionName = dataset.getParamsAs(MongoDBDatasetHandler.Config.class).connection;
            String collectionName = dataset.getParamsAs(MongoDBDatasetHandler.Config.class).collection;
            logger.info("Connecting to database, connection=" + connectionName);
            mongoConn = MongoDBConnectionWrapper.get(authCtx, connectionName);
            collection = mongoConn.db.getCollection(collectionName);
            datasetConfig = dataset.getParamsAs(MongoDBDatasetHandler.Config.class);
            this.writeMode = writeMode;
        }

        @Override
        public void init(ColumnFactory cf) throws Exception {
            this.cf = cf;
            schemaColumns = dataset.getSchema().getColumns();
            String partitioningColumnName = dataset.getParamsAs(MongoDBDatasetHandler.Config.class).partitioningColumn;

            for (SchemaColumn sc: schemaColumns) {
                String colName = sc.getName();
                schemaColumnNames.add(colName);
                // emitRow compares against this exact SchemaColumn instance by reference, not by
                // name.
                if (colName.equals(partitioningColumnName)) {
                    partitioningColumn = sc;
                }

            }

            // Only overwrite mode clears existing data, and the other modes add to what is already
            // there.
            if (writeMode == WriteMode.OVERWRITE) {
                String collectionName = collection.getNamespace().getCollectionName();
                if (dataset.isManaged()) {
                    // A managed unpartitioned dataset's collection is dropped and recreated empty.
                    // A partitioned one loses only the documents whose partition column equals the
                    // target partition id, and then gets an ascending index on that column.
                    if (partitioningColumnName == null) {
                        logger.info("Dropping collection: " + collectionName);
                        collection.drop();
                        mongoConn.db.createCollection(collectionName);
                    } else {
                        logger.info("Deleting partition contents for collection: " + collectionName
                                    + " with column " + partitioningColumnName);
                        collection.deleteMany(new BasicDBObject(partitioningColumnName, targetPartition.id()));
                        collection.createIndex(new BasicDBObject(partitioningColumnName, 1)); // ascending
                    }
                } else {

                    DBObject partitionObj = null;
                    DBObject queryObj = null;

                    // For an external dataset the delete filter combines the partition match and
                    // the user query. Both present gives {$and: [partition, query]}, a single one
                    // is used as is, and none gives {}, which deletes every document but keeps the
                    // collection and its indexes.
                    if (partitioningColumnName != null) {
                        partitionObj = new BasicDBObject(partitioningColumnName, targetPartition.id());
                    }

                    // partition specific query
                    String queryParam = dataset.getParamsAs(MongoDBDatasetHandler.Config.class).query;
                    if (queryParam != null && !queryParam.isEmpty()) {
                        try {
                            // An invalid query is logged and rethrown, so init fails before
                            // anything is deleted.
                            queryObj = (DBObject) JSON.parse(queryParam, Object.class);
                        } catch (JsonParseException e) {
                            logger.warn("invalid JSON query : " + queryParam + " : " + e.getMessage());
                            throw e;
                        }
                    }
                    DBObject deleteObj;
                    if (partitionObj != null && queryObj != null) {
                        BasicDBList l = new BasicDBList();
                        l.add(partitionObj);
                        l.add(queryObj);
                        deleteObj = new BasicDBObject("$and", l);
                    } else if (partitionObj != null) {
                       deleteObj = partitionObj;
                    } else if (queryObj != null) {
                        deleteObj = queryObj;
                    } else {
                        // delete all documents, don't use drop to keep document indexes
                        deleteObj = new BasicDBObject();
                    }
                    logger.info("Deleting partition contents for collection: " + collectionName
                                + " with query " + deleteObj);
                    collection.deleteMany(new BasicDBObject(deleteObj.toMap()));
                }
            }
        }

        @Override
        public void emitRow(Row row) throws Exception {
            Document obj = new Document();
            // The size estimate starts each document at a fixed 20 bytes of overhead.
            long objSize = 20; // mongdb overhead
            // copy values from input record to schema columns
            // this step is quite important for data integrity
            for (SchemaColumn sc : schemaColumns) {

                String colName = sc.getName();

                // partition values are not present in input record
                if (sc == partitioningColumn) {
                    obj.put(colName, targetPartition.id());
                    objSize += colName.length() + targetPartition.id().length();
                    continue;
                }

                String colValue = row.get(cf.column(colName));
                // Null or empty values are left out, so the field is absent from the document
                // instead of stored as an empty string.
                if (colValue != null && !colValue.isEmpty()) {
                    obj.put(colName, typeConverter.toMongoValue(colValue, sc, datasetConfig.writeDataTypeMismatchBehavior, warnContext));
                    objSize += colName.length() + colValue.length();
                }
            }
            // Unless strict output is set, row columns outside the schema are also written,
            // converted without a schema column; here only nulls are skipped and empty strings are
            // kept.
            if (!datasetConfig.strictOutputFormat) {
                /* dump all non schema columns to mongodb document */
                for (Column col : cf.columns()) {
                    String colName = col.getName();
                    if (!schemaColumnNames.contains(colName)) {
                        String colValue = row.get(col);
                        if (colValue != null) {
                            obj.put(colName, typeConverter.toMongoValue(colValue));
                            objSize += colName.length() + colValue.length();
                        }
                    }
                }
            }
            batch.add(obj);
            batchSize += objSize;
            // For example, with rows estimated at 210 bytes, the 9987th row brings the sum to
            // 2097270, which first reaches 2097152, so insertMany runs and the batch restarts from
            // zero.
            if (batchSize >= maxBatchSize) {
                collection.insertMany(batch);
                batch.clear();
                batchSize = 0;
            }
        }

        @Override
        public void lastRowEmitted() throws Exception {
            try {
                // This inserts the partial last batch, and the finally closes the connection even
                // if that insert throws.
                if (!batch.isEmpty()) {
                  collection.insertMany(batch);
                  batch.clear();
                  batchSize = 0;
                }
            } finally {
                mongoConn.close();
            }
        }

        @Override
        public long writtenBytes() throws IOException {
            // The writer always reports zero bytes written, whatever it inserted.
            return 0;
        }

        @Override
        public void cancel() throws Exception {
            // Documents still buffered in batch are not inserted, and only the connection is
            // closed.
            mongoConn.close();
        }
    }
    protected static DKULogger logger = DKULogger.getLogger("dku.mongodb");
}
