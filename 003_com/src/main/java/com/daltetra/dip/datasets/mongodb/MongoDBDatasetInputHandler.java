/*
 * Base for reading a MongoDB collection as rows on behalf of MongoDBDatasetHandler, whose parsed
 * query, projection and config it reads directly. GlobalSplit builds the query for a push and
 * hands it to executePush. executePush opens a connection, runs find with the projection and
 * optional limit, converts each document with MongoDBTypeConverter and emits one row per document.
 * Subclasses supply partition listing, split creation, counting, clearing and collection creation,
 * which the dataset handler forwards to after its lazy initialisation.
 */
package com.daltetra.dip.datasets.mongodb;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.jspecify.annotations.Nullable;

public abstract class MongoDBDatasetInputHandler {
    /**
     * Supplies query and queryFields, which are only set after the dataset handler's
     * initInputHandler has run.
     */
    protected MongoDBDatasetHandler datasetHandler;

    public class GlobalSplit extends RowsInputSplit {

        protected InputFilter filter;

        GlobalSplit() {
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit,
                         InputSplitProgressListener listener, WarningsContext warningsContext)
                throws Exception {
            // When out is non-null the filter part is an empty document, which matches every
            // document. Combined with a dataset query {a: 1} the result is {$and: [{}, {a: 1}]};
            // without a dataset query the empty filter is used alone.
            DBObject filterQuery = null;
            if (out != null) {
                filterQuery = new BasicDBObject();
            }

            DBObject combinedQuery;

            if (datasetHandler.query == null) {
                combinedQuery = filterQuery;
            } else if (filterQuery == null) {
                combinedQuery = datasetHandler.query;
            } else {
                BasicDBList conditions = new BasicDBList();
                conditions.add(filterQuery);
                conditions.add(datasetHandler.query);
                combinedQuery = new BasicDBObject("$and", conditions);
            }

            return executePush(combinedQuery, out, cf, rf, limit, listener, warningsContext);
        }

        @Override
        public String getDesc() {
            return "MongoDB";
        }
    }

    protected long executePush(DBObject query, ProcessorOutput out, ColumnFactory cf, RowFactory rf,
                               @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext)
            throws Exception {

        MongoDBTypeConverter typeConverter = new MongoDBTypeConverter();
        // rowsBefore lets progress reports continue from the records the same listener has already
        // counted.
        long rowsBefore = listener == null ? 0 : listener.getReadRecords();

        try (MongoDBConnectionWrapper mongoConn = datasetHandler.getNewConnection()) {
            MongoCollection<Document> coll = mongoConn.db.getCollection(datasetHandler.config.collection);
            logger.info("Enumerating collection: " + datasetHandler.config.collection +
                    " with filter " + query.toString() + (datasetHandler.queryFields != null ?
                    " with fields " + datasetHandler.queryFields : "") +
                    (limit != null && limit.maxRecords > 0 ? " with limit " + limit.maxRecords : ""));

            // Filter and projection are copied from their maps into new BasicDBObject instances
            // before being given to the collection API.
            Bson bsonFilter = new BasicDBObject(query.toMap());
            FindIterable<Document> curs = coll.find(bsonFilter);
            if (datasetHandler.queryFields != null)
                curs = curs.projection(new BasicDBObject(datasetHandler.queryFields.toMap()));

            try (MongoCursor<Document> iterator = getMongoDocumentIterator(limit, curs)) {

                // In strict mode with a schema, only schema columns are read, in schema order;
                // otherwise every key of each document is read.
                List<SchemaColumn> restrictToColumns = null;

                Map<String, SchemaColumn> schemaColumnsMap = new HashMap<>();
                if (datasetHandler.config.strictInputFormat && datasetHandler.getDataset().getSchema() != null) {
                    restrictToColumns = datasetHandler.getDataset().getSchema().getColumns();
                }

                // Schema columns are registered with the column factory before any row, in schema
                // order, and indexed by name for type lookup during conversion.
                if (datasetHandler.getDataset().getSchema() != null) {
                    for (SchemaColumn col : datasetHandler.getDataset().getSchema().getColumns()) {
                        schemaColumnsMap.put(col.getName(), col);
                        cf.column(col.getName());
                    }
                }

                long rowsPushed = 0;

                while (iterator.hasNext()) {
                    Document obj = iterator.next();
                    Row r = rf.row();
                    if (restrictToColumns != null) {
                        // We only keep columns of the schema, so everything is strict
                        for (SchemaColumn col : restrictToColumns) {
                            String colName = col.getName();
                            // A field absent from the document reaches the converter as null, and
                            // a null converted value is not put, so that cell stays empty.
                            String colValue = typeConverter.fromMongoValue(obj.get(colName),
                                    col, datasetHandler.config.readDataTypeMismatchBehavior,
                                    warningsContext);
                            if (colValue != null)
                                r.put(cf.column(colName), colValue);
                        }
                    } else {
                        for (String colName : obj.keySet()) {
                            // Keys not in the schema are looked up as a null SchemaColumn and
                            // still passed to the converter.
                            String colValue = typeConverter.fromMongoValue(obj.get(colName),
                                    schemaColumnsMap.get(colName),
                                    datasetHandler.config.readDataTypeMismatchBehavior,
                                    warningsContext);
                            // We do not discard columns not listed in the schema
                            if (colValue != null)
                                r.put(cf.column(colName), colValue);
                        }
                    }
                    rowsPushed++;
                    // Progress is reported every 50 rows: with rowsBefore at 100, the listener
                    // sees 150 after the 50th row and 200 after the 100th.
                    if (listener != null && (rowsPushed % 50) == 0) {
                        listener.setData(0, 0, rowsBefore + rowsPushed);
                    }
                    out.emitRow(r);
                }
                // Counts only the rows pushed by this call, without rowsBefore.
                return rowsPushed;
            }
        }
    }

    /**
     * A positive maxRecords becomes a cursor limit, clamped to Integer.MAX_VALUE because the limit
     * takes an int, and the clamp is written back into the caller's ExtractionLimit. A null limit
     * or a maxRecords of zero or below leaves the cursor unlimited.
     */
    private static MongoCursor<Document> getMongoDocumentIterator(ExtractionLimit limit, FindIterable<Document> curs) {
        if (limit != null && limit.maxRecords > 0) {
            if (limit.maxRecords > Integer.MAX_VALUE) limit.maxRecords = Integer.MAX_VALUE;
            return curs.limit((int) limit.maxRecords).iterator();
        } else {
            return curs.iterator();
        }
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.mongodb");

    /**
     * Implemented by the partitioned and unpartitioned subclasses; MongoDBDatasetHandler calls
     * each of these only after initInputHandler.
     */
    public abstract void createManaged() throws Exception;

    public abstract List<Partition> listPartitions() throws Exception;

    public abstract RowsInputSplit getPartitionSplit(Partition partition) throws Exception;

    public abstract FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception;

    public abstract RowsInputSplit getSingleSplit() throws Exception;

    public abstract RowsInputSplit getSampleSplit() throws Exception;

    public abstract long computePartitionRecords(Partition p) throws Exception;

    public abstract void clearPartitions(List<Partition> partitions) throws Exception;
}
