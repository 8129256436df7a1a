/*
 * Reads a DynamoDB table into rows and manages its global secondary indexes, while creation,
 * partition listing, splits and record counts are left to subclasses. Splits call executePush,
 * which opens a fresh connection from the dataset handler and registers the schema columns. It
 * then pages through a query when one is given, or scans the whole table otherwise, and hands each
 * page to pushItemsFromResponse. That helper turns each item's attributes into string cells, emits
 * the row, reports progress and stops at the extraction limit. The running count it returns is fed
 * back in for the next page. deleteAllGlobalSecondaryIndexes removes indexes one at a time and
 * blocks on waitForIndexDelete after each.
 */
package com.daltetra.dip.datasets.dynamodb;

import com.daltetra.dip.coremodel.Schema;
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.DeleteGlobalSecondaryIndexAction;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexUpdate;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.IndexStatus;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.TableDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;
import com.google.common.primitives.Ints;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public abstract class DynamoDBDatasetInputHandler {

    /**
     * executePush and deleteAllGlobalSecondaryIndexes callers rely on this for the connection, the
     * table name, the type-mismatch setting and the dataset schema, so it must be set before a
     * split is pushed.
     */
    protected DynamoDBDatasetHandler datasetHandler;

    public abstract void createManaged() throws Exception;

    public abstract List<Partition> listPartitions() throws Exception;
    public abstract void updateIndex() throws Exception;
    public abstract RowsInputSplit getPartitionSplit(Partition partition) throws Exception ;

    public abstract FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception ;
    public abstract RowsInputSplit getSingleSplit() throws Exception;
    public abstract RowsInputSplit getSampleSplit() throws Exception;

    public abstract long computePartitionRecords(Partition partition) throws  Exception;

    public abstract void clearPartitions(List<Partition> partitions) throws Exception;

    /**
     * Split covering the whole table: push passes a null query, so executePush takes the scan
     * branch. It is an inner (non-static) class so it can reach the enclosing handler's
     * executePush and datasetHandler.
     */
    public class GlobalSplit extends RowsInputSplit {
        protected InputFilter filter;

        GlobalSplit() {
        }
        @Override
        public long push(final ProcessorOutput out,
                         final ColumnFactory cf,
                         final RowFactory rf,
                         @Nullable final ExtractionLimit limit,
                         InputSplitProgressListener listener,
                         WarningsContext warningsContext) throws Exception {
            return executePush(null, out, cf, rf, limit, listener, warningsContext);
        }

        @Override
        public String getDesc() {
            return "DynamoDB";
        }
    }

    /**
     * Pushes every item matched by q, or by a full table scan when q is null, and returns the
     * number of rows emitted by this call alone. Progress sent to the listener is offset by the
     * count the listener held before the call. The connection is closed by try-with-resources even
     * when conversion or emission throws.
     */
    protected long executePush(final QueryRequest q,
                             final ProcessorOutput out,
                             final ColumnFactory cf,
                             final RowFactory rf,
                             @Nullable final ExtractionLimit limit,
                             InputSplitProgressListener listener,
                             WarningsContext warningsContext) throws Exception {
        final DynamoDBTypeConverter typeConverter = new DynamoDBTypeConverter();
        long rowsBefore = listener == null ? 0 : listener.getReadRecords();

        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            // The log line shows only the first expression attribute name and the first value, and
            // only when both maps are non-empty.
            logger.info("Enumerating table :" + datasetHandler.config.table + ((q != null && !q.expressionAttributeValues().isEmpty() && !q.expressionAttributeNames().isEmpty()) ? " with fields " + q.expressionAttributeNames().values().iterator().next() + " = " + q.expressionAttributeValues().values().iterator().next() : "") + ((limit != null && limit.maxRecords > 0) ? " with limit " + limit.maxRecords : ""));
            // Clamps the limit so the later int conversions cannot overflow: a limit of
            // 3,000,000,000 becomes 2,147,483,647. This writes into the caller's ExtractionLimit,
            // so the clamped value stays after the push.
            if (limit != null && limit.maxRecords > 0 && limit.maxRecords > Integer.MAX_VALUE) {
                limit.maxRecords = Integer.MAX_VALUE;
            }
            // Schema columns are registered in cf in schema order before any item is read, so they
            // exist even if no item carries them. The map lets the converter look up each
            // attribute's declared column; attributes absent from the schema get a null column.
            Map<String, SchemaColumn> schemaColumnsMap = new HashMap<>();
            Schema schema = datasetHandler.getDataset().getSchema();
            if (schema != null) {
                for (SchemaColumn col : schema.getColumns()) {
                    schemaColumnsMap.put(col.getName(), col);
                    cf.column(col.getName());
                }
            }

            long rowsPushed = 0;
            if (q != null) {
                QueryRequest finalQueryRequest = q;
                // In DynamoDB the request limit caps items per page, not the total, so the page
                // loop below still enforces the overall limit itself. Ints.checkedCast cannot
                // throw here because of the earlier clamp.
                if (limit != null && limit.maxRecords > 0) {
                    QueryRequest.Builder queryBuilder = q.toBuilder();
                    queryBuilder.limit(Ints.checkedCast(limit.maxRecords));
                    finalQueryRequest = queryBuilder.build();
                }

                for (QueryResponse queryResponse : dynamoConn.client.queryPaginator(finalQueryRequest)) {
                    // Checked before each page, so once a page has filled the limit no further
                    // page is processed. Example: with limit 120 and a first page of 120 items,
                    // rowsPushed reaches 120 and the loop breaks on the next page.
                    if (limit != null && limit.maxRecords > 0 && rowsPushed >= limit.maxRecords) {
                        break;
                    }
                    rowsPushed = pushItemsFromResponse(queryResponse.items(),
                            rowsPushed,
                            rowsBefore,
                            typeConverter,
                            schemaColumnsMap,
                            out,
                            cf,
                            rf,
                            limit,
                            listener,
                            warningsContext);
                }
            } else {
                ScanRequest.Builder scanRequestBuilder = ScanRequest.builder().tableName(datasetHandler.config.table);
                if (limit != null && limit.maxRecords > 0) {
                    // The plain int cast stays in range because of the earlier clamp.
                    scanRequestBuilder.limit((int) limit.maxRecords);
                }
                ScanRequest scanRequest = scanRequestBuilder.build();

                // Same page-by-page logic as the query branch, but a scan reads every item of the
                // table.
                for (ScanResponse scanResponse : dynamoConn.client.scanPaginator(scanRequest)) {
                    if (limit != null && limit.maxRecords > 0 && rowsPushed >= limit.maxRecords) {
                        break;
                    }
                    rowsPushed = pushItemsFromResponse(scanResponse.items(),
                            rowsPushed,
                            rowsBefore,
                            typeConverter,
                            schemaColumnsMap,
                            out,
                            cf,
                            rf,
                            limit,
                            listener,
                            warningsContext);
                }
            }
            logger.info("Finished emitting rows");
            return rowsPushed;
        }
    }

    /**
     * Emits one row per item, starting the count at currentRowsPushed and returning the new
     * running total. A page can therefore stop part-way once the limit is reached. Values are
     * converted under the configured mismatch behavior, and warnings go to warningsContext.
     */
    private long pushItemsFromResponse(List<Map<String, AttributeValue>> items,
                                     long currentRowsPushed,
                                     long rowsBefore,
                                     DynamoDBTypeConverter typeConverter,
                                     Map<String, SchemaColumn> schemaColumnsMap,

                                     ProcessorOutput out,

                                     ColumnFactory cf,
                                     RowFactory rf,
                                     @Nullable ExtractionLimit limit,
                                     InputSplitProgressListener listener,
                                     WarningsContext warningsContext) throws Exception {
        long rowsPushed = currentRowsPushed;

        for (Map<String, AttributeValue> item : items) {
            // A new row per item; only attributes present in that item are set, so cells for
            // attributes the item lacks are left unset.
            Row r = rf.row();
            for (Map.Entry<String, AttributeValue> entry : item.entrySet()) {
                String key = entry.getKey();
                if (key.equals("__dku_id__")) {
                    // Skip the internal row id attribute
                    continue;
                }
                JsonElement colValue = typeConverter.getDynamoValue(entry.getValue(),
                        schemaColumnsMap.get(key),
                        datasetHandler.config.readDataTypeMismatchBehavior,
                        warningsContext);
                // Null or JSON-null values become null cells. Primitives become their plain text,
                // so the number 12 becomes "12" and a string loses its JSON quotes. Arrays and
                // objects become their JSON text, such as {"a":1}.
                if (colValue == null || colValue.isJsonNull()) {
                    r.put(cf.column(key), null);
                } else if (colValue.isJsonPrimitive()) {
                    r.put(cf.column(key), colValue.getAsString());
                } else {
                    r.put(cf.column(key), colValue.toString());
                }
            }

            rowsPushed += 1;
            // Report progress every 50 rows
            if (listener != null && (rowsPushed % 50) == 0) {
                // Progress is cumulative across pushes: with 100 records read before this push,
                // the 50th row here reports 150. Rows between multiples of 50 are not reported.
                listener.setData(0, 0, rowsBefore + rowsPushed);
            }
            out.emitRow(r);
            // Checked after emitting, so the row that reaches the limit is still sent; with limit
            // 120, exactly 120 rows are emitted.
            if (limit != null && limit.maxRecords > 0 && rowsPushed >= limit.maxRecords) {
                break;
            }
        }
        return rowsPushed;
    }

    /**
     * Describes the table once, then sends a separate UpdateTable delete for each listed global
     * secondary index. It waits for each index to disappear before deleting the next, so only one
     * index deletion runs at a time. A null index list deletes nothing.
     */
    protected void deleteAllGlobalSecondaryIndexes(DynamoDBConnectionWrapper dynamoConn, String tableName) throws InterruptedException {
        logger.info("Deleting all existing " + "Global Secondary Index" + " for table " + tableName);
        DescribeTableResponse describeResponse = dynamoConn.client.describeTable((b) -> b.tableName(tableName));
        List<GlobalSecondaryIndexDescription> gsiList = describeResponse.table().globalSecondaryIndexes();
        if (gsiList != null) {
            for (GlobalSecondaryIndexDescription gsiDesc : gsiList) {
                GlobalSecondaryIndexUpdate deleteIndexUpdate = GlobalSecondaryIndexUpdate.builder().delete(DeleteGlobalSecondaryIndexAction
                        .builder().indexName(gsiDesc.indexName()).build()).build();
                UpdateTableRequest updateRequest = UpdateTableRequest.builder().tableName(tableName).globalSecondaryIndexUpdates(deleteIndexUpdate).build();
                dynamoConn.client.updateTable(updateRequest);
                // Now wait until the secondary index gets removed.
                waitForIndexDelete(dynamoConn, tableName, gsiDesc.indexName());
            }
        }
    }
    /**
     * Re-describes the table every 5 seconds and returns once the index is no longer listed or no
     * index list comes back. If the index is found in any status other than DELETING, it throws
     * IllegalArgumentException instead of waiting. There is no timeout, and an
     * InterruptedException from the sleep propagates.
     */
    private void waitForIndexDelete(DynamoDBConnectionWrapper dynamoConn, String tableName, String indexName) throws InterruptedException {
        poll:
        while (true) {
            TableDescription table = dynamoConn.client.describeTable(b -> b.tableName(tableName)).table();
            List<GlobalSecondaryIndexDescription> list = table.globalSecondaryIndexes();
            if (list == null) {
                return;
            } else {
                for (GlobalSecondaryIndexDescription d : list) {
                    if (d.indexName().equals(indexName)) {
                        IndexStatus status = d.indexStatus();
                        if (status == IndexStatus.DELETING) {
                            Thread.sleep(5000);
                            // The labeled continue restarts the outer polling loop, fetching a
                            // fresh description instead of walking the rest of this stale list.
                            continue poll;
                        } else {
                            throw new IllegalArgumentException("Global Secondary Index " + indexName + " is not being deleted (with status=" + status + ")");
                        }
                    }
                }
                // The index was not in the list, so its deletion has completed.
                return;
            }
        }
    }

    /**
     * Static and shared by all subclasses and instances, under the same logger name the test
     * handler uses.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.dynamodb");

}
