/*
 * Reads and manages a DynamoDB table partitioned on a single dimension, where each partition is
 * the set of items sharing one value of the partitioning column. Partitions come either from an
 * explicit spec in the config or from scanning the table for that column. Each partition is read
 * by querying a global secondary index named after the column plus "Index", which createManaged
 * and updateIndex set up; PartitionSplit, computePartitionRecords and clearPartitions all query
 * that index. The index attribute type ("N" or "S") read from the table description decides how
 * the partition id is sent in the query.
 */
package com.daltetra.dip.datasets.dynamodb;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowSequenceInputSplit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.TableDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.WriteRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class PartitionedDynamoDBDatasetInputHandler extends DynamoDBDatasetInputHandler {
    
    /**
     * When set from the config spec, it replaces any table scan in listPartitions and
     * getSamplePartition.
     */
    protected List<Partition> explicitPartitionsList;

    /**
     * Name of the partitioning column; the assert in the constructor expects it to equal the
     * scheme's single dimension.
     */
    protected String column;

    protected PartitioningScheme scheme;

    public PartitionedDynamoDBDatasetInputHandler(DynamoDBDatasetHandler datasetHandler) {
        super();
        this.datasetHandler = datasetHandler;
        this.column = datasetHandler.config.partitioningColumn;
        this.scheme = datasetHandler.getDataset().getPartitioningSchema();
        // Only checked when assertions are enabled; otherwise a mismatch between config and scheme
        // goes unnoticed here.
        assert scheme.getSingleDimension().getName().equals(column);
        String explicitPartitionSpec = datasetHandler.config.explicitPartitionsList;
        if (StringUtils.isNotBlank(explicitPartitionSpec)) {
            this.explicitPartitionsList = PartitionFactory.fromPartitionSpec(scheme, explicitPartitionSpec);
        }
    }

    @Override
    public void createManaged() throws Exception {
        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            logger.info("Creating table: " + datasetHandler.config.table + " with partitioning on " + column);
            // Table creation comes first because the index is added to the existing table, with
            // its key type taken from the column's schema type.
            DynamoDBOutput.DynamoDBOutputWriter.createTable(dynamoConn, datasetHandler.config.table);
            String attributeType = new DynamoDBTypeConverter().toDynamoType(datasetHandler.getDataset().getSchema().getColumn(this.column).getType());
            DynamoDBOutput.DynamoDBOutputWriter.createIndexForPartitioning(dynamoConn, this.column, datasetHandler.config.table, attributeType);
        }
    }

    /**
     * Partition ids are the raw text of string or number attributes, so a number partition has the
     * id "7" exactly as DynamoDB returns it.
     */
    private String attributeValueToPartitionValue(AttributeValue value) throws CodedException {
        if (value.s() != null) {
            return value.s();
        } else if (value.n() != null) {
            return value.n();
        }

        throw new CodedException(
                DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                "Attribute value type of '" + value.type() + "' not supported for partitioning column");
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        if (explicitPartitionsList != null) {
            return explicitPartitionsList;
        }
        Dimension dimension = scheme.getSingleDimension();
        List<Partition> result = new ArrayList<Partition>();

        try {
            try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
                // The "#S" placeholder stands for the column name so that names clashing with
                // DynamoDB reserved words still work; only that column is projected.
                ScanRequest scanRequest = ScanRequest.builder().tableName(datasetHandler.config.table)
                    .projectionExpression("#S").expressionAttributeNames(Map.of("#S", column)).build();
                // The paginator follows every page, so this reads the whole table once.
                for (ScanResponse scanResponse : dynamoConn.client.scanPaginator(scanRequest)) {
                    for (Map<String, AttributeValue> item : scanResponse.items()) {
                        Partition part = new Partition(scheme);
                        Iterator<AttributeValue> iterator = item.values().iterator();
                        // Because of the projection, an item without the column is an empty map
                        // and is skipped, while any other item has exactly one value, the
                        // column's.
                        if (iterator.hasNext()) {
                            String v = attributeValueToPartitionValue(iterator.next());
                            DimensionValue value = dimension.getValueFromId(v);
                            part.setDimensionValue(column, value);
                            // Several items share each partition value, so duplicates are dropped
                            // using Partition equality, keeping the order of first appearance.
                            if (!result.contains(part)) {
                                result.add(part);
                            }
                        }
                    }
                }
                return result;
            }
        } catch (ResourceNotFoundException e) {
            // A table that does not exist yet holds no partition.
            logger.info("Table " + datasetHandler.config.table + " does not exist, no partitions");
            // A missing table is treated as an empty dataset rather than an error.
            return result;
        } catch (Exception e) {
            logger.warn("Error while listing partitions : "+e);
            throw e;
        }
    }

    @Override
    public void updateIndex() throws Exception {
        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            // All existing global secondary indexes are deleted before the new one is created, so
            // the table ends with at most the partitioning index.
            deleteAllGlobalSecondaryIndexes(dynamoConn, datasetHandler.config.table);
            if (StringUtils.isNotBlank(column)) {
                // The attribute type is sampled from the data, unlike createManaged which takes it
                // from the schema.
                String attributeType = setGSIAttributeType();
                DynamoDBOutput.DynamoDBOutputWriter.createIndexForPartitioning(dynamoConn, this.column, datasetHandler.config.table, attributeType);
            }
        } catch (DynamoDbException e) {
            logger.warn("Error while creating global secondary index : "+column+"Index "+e);
            throw e;
        }
    }

    private Partition getSamplePartition() throws Exception {
        if (explicitPartitionsList != null) {
            // With an explicit spec, the sample is its first entry, or null when the spec is
            // empty.
            return explicitPartitionsList.size() == 0 ? null : explicitPartitionsList.get(0);
        }
        Dimension dimension = scheme.getSingleDimension();
        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            logger.info("Looking up sample partition value for table " + datasetHandler.config.table + " with partitioning column " + column);
            ScanRequest scanRequest = ScanRequest.builder().tableName(datasetHandler.config.table)
                    .projectionExpression("#S").expressionAttributeNames(Map.of("#S", column)).limit(10).build();
            ScanResponse scanResponse = dynamoConn.client.scan(scanRequest);
            Iterator<Map<String, AttributeValue>> iterator = scanResponse.items().iterator();
            Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
            // Skips empty maps, which stand for items lacking the column, stopping at the first
            // item that has it.
            while (iterator.hasNext() && item.isEmpty())
                item = iterator.next();
            if (item != null && item.containsKey(column)) {
                String v = attributeValueToPartitionValue(item.values().iterator().next());
                Partition part = new Partition(scheme);
                DimensionValue value = dimension.getValueFromId(v);
                part.setDimensionValue(column, value);
                return part;
            } else {
                return null;
            }
        }
    }

    @Override
    public RowsInputSplit getPartitionSplit(Partition partition) throws Exception {
        return new PartitionSplit(partition);
    }

    /**
     * Reads one partition by querying the partitioning index for items whose column equals the
     * partition id.
     */
    class PartitionSplit extends RowsInputSplit {

        Partition partition;

        PartitionSplit(Partition partition) {
            super();
            this.partition = partition;
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, final InputSplitProgressListener listener, final WarningsContext warningsContext) throws Exception {
            DescribeTableResponse describeResponse;
            try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
                // The table description is fetched on each push; the connection is closed before
                // the query, which executePush runs on its own terms.
                describeResponse = dynamoConn.client.describeTable(builder -> builder.tableName(datasetHandler.config.table));
            }
            List<AttributeDefinition> attributes = describeResponse.table().attributeDefinitions();
            String valueType = setValueType(attributes);

            // The column appears in attributeDefinitions only when it is a key attribute, such as
            // the partitioning index key, so a blank type means the index is missing.
            if (StringUtils.isBlank(valueType)) {
                throw new CodedException(
                        DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                        "The index " + column + "Index doesn't exist : either partitioning column doesn't exist or column type is not supported for partitioning");
            }

            QueryRequest queryRequest = prepareQueryRequestForPartition(valueType, partition);
            return executePush(queryRequest, out, cf, rf, limit, listener, warningsContext);
        }

        @Override
        public String getDesc() {
            return "DynamoDB partition " + partition.id();
        }
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        assert filter != null;
        FilterResultWithSplits result = new FilterResultWithSplits();
        // Without a partition clause, every listed partition matches; with one, the requested
        // partitions are used as given, without checking that they exist in the table.
        if (!filter.hasPartitionsFiltering()) {
            for (Partition partition : listPartitions()) {
                result.withMatchingPartition(partition).withSplit(getPartitionSplit(partition));
            }
        } else {
            for (Partition partition : filter.getPartitionsClause()) {
                result.withMatchingPartition(partition).withSplit(getPartitionSplit(partition));
            }
        }

        return result;
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        List<RowsInputSplit> splits = new ArrayList<RowsInputSplit>();
        for (Partition part : listPartitions()) {
            RowsInputSplit split = getPartitionSplit(part);
            splits.add(split);
        }

        // Reads all partitions one after the other, so items lacking the partitioning column,
        // which are in no partition, are not read.
        return new RowSequenceInputSplit(splits);
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        Partition part = getSamplePartition();
        return (part == null) ? null : getPartitionSplit(part);
    }

    @Override
    public long computePartitionRecords(Partition partition) throws Exception {
        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            TableDescription tableDescription = dynamoConn.client.describeTable(builder -> builder.tableName(datasetHandler.config.table)).table();
            List<AttributeDefinition> attributes = tableDescription.attributeDefinitions();
            // If the column has no attribute definition the type is blank, and
            // getAttributeValueMap then sends the partition id as a string.
            String valueType = setValueType(attributes);
            logger.info("Querying column " + column + " with value : " + partition.getDimensionValues().get(column).id());

            QueryRequest queryRequest = prepareQueryRequestForPartition(valueType, partition);
            // COUNT returns only item counts, so the total is the sum of the per-page counts
            // across all pages of the query.
            queryRequest = queryRequest.toBuilder().select("COUNT").build();
            long result = dynamoConn.client.queryPaginator(queryRequest).stream()
                    .mapToLong(QueryResponse::count).sum();
            logger.info("partition=" + partition.getDimensionValues().get(column).id() + " count=" + result);
            return result;
        }
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        if (partitions.size() == 0) {
            return;
        }
        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            TableDescription tableDescription = dynamoConn.client.describeTable(builder -> builder.tableName(datasetHandler.config.table)).table();
            List<AttributeDefinition> attributes = tableDescription.attributeDefinitions();
            String valueType = setValueType(attributes);
            logger.info("Deleting partitions for table " + datasetHandler.config.table);
            // The first key-schema entry is taken as the partition key and a second one, if
            // present, as the sort key; both are needed to address an item for deletion.
            String partitionKey = tableDescription.keySchema().get(0).attributeName();
            String sortKey = null;
            if (tableDescription.keySchema().size() > 1) {
                sortKey = tableDescription.keySchema().get(1).attributeName();
            }
            List<WriteRequest> deleteRequests = new ArrayList<>();
            for (Partition p: partitions) {
                // Items are found through the partitioning index, then deleted by their table
                // primary key.
                QueryRequest queryRequest = prepareQueryRequestForPartition(valueType, p);
                for (QueryResponse queryResponse : dynamoConn.client.queryPaginator(queryRequest)) {
                    for (Map<String, AttributeValue> item : queryResponse.items()) {
                        Map<String, AttributeValue> keyToDelete;
                        if (sortKey != null) {
                            keyToDelete = Map.of(
                                    partitionKey, item.get(partitionKey),
                                    sortKey, item.get(sortKey)
                            );
                        } else {
                            keyToDelete = Map.of(partitionKey, item.get(partitionKey));
                        }
                        deleteRequests.add(WriteRequest.builder().deleteRequest(builder -> builder.key(keyToDelete)).build());

                        // DynamoDB batch write limit is 25 items
                        if (deleteRequests.size() >= 25) {
                            // delete this chunk of 25 items
                            BatchWriteItemRequest batchWriteItemRequest = BatchWriteItemRequest.builder().requestItems(Map.of(datasetHandler.config.table, deleteRequests)).build();
                            batchWriteUntilProcessed(dynamoConn, batchWriteItemRequest);
                            deleteRequests.clear();
                        }
                    }
                }
            }
            // leftovers
            if (!deleteRequests.isEmpty()) {
                BatchWriteItemRequest batchWriteItemRequest = BatchWriteItemRequest.builder().requestItems(Map.of(datasetHandler.config.table, deleteRequests)).build();
                batchWriteUntilProcessed(dynamoConn, batchWriteItemRequest);
            }
        } catch (Exception e) {
            logger.warn("Error while clearing partition : "+e);
            throw e;
        }
    }

    /**
     * Sends the batch, then resends any unprocessed items until none remain.
     */
    private void batchWriteUntilProcessed(DynamoDBConnectionWrapper dynamoConn, BatchWriteItemRequest request) {
        Map<String, List<WriteRequest>> unprocessed = dynamoConn.client.batchWriteItem(request).unprocessedItems();
        while (unprocessed != null && !unprocessed.isEmpty()) {
            unprocessed = dynamoConn.client.batchWriteItem(request.toBuilder().requestItems(unprocessed).build()).unprocessedItems();
        }
    }

    private QueryRequest prepareQueryRequestForPartition(String valueType, Partition partition) {
        // Queries the index named after the column, e.g. column "region" queries "regionIndex",
        // with an equality condition on the partition id.
        return QueryRequest.builder().tableName(datasetHandler.config.table).indexName(column+"Index")
                .keyConditionExpression("#S = :val").expressionAttributeNames(Map.of("#S", column))
                .expressionAttributeValues(getAttributeValueMap(valueType, partition.getDimensionValues().get(column).id())).build();
    }

    /**
     * Samples up to 10 items and takes the type of the first one holding the column; an empty
     * table or one whose sampled items lack the column raises IllegalArgumentException.
     */
    private String setGSIAttributeType() throws IOException, DKUSecurityException, CodedException {
        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            ScanRequest scanRequest = ScanRequest.builder().tableName(datasetHandler.config.table)
                    .projectionExpression("#S").expressionAttributeNames(Map.of("#S", column)).limit(10).build();
            ScanResponse scanResponse = dynamoConn.client.scan(scanRequest);
            Iterator<Map<String, AttributeValue>> iterator = scanResponse.items().iterator();
            Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
            while (iterator.hasNext() && item.isEmpty()) {
                item = iterator.next();
            }
            if (!item.containsKey(column)) {
                throw new IllegalArgumentException("Unknown partitioning column : " + column);
            }
            AttributeValue.Type type = item.get(column).type();
            if (type == AttributeValue.Type.N || type == AttributeValue.Type.S) {
                // Returns the enum name, "N" or "S", which is the attribute type code used when
                // creating the index.
                return type.toString();
            } else {
                throw new CodedException(
                        DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                        "This partitioning column type is not supported for partitioning: "+type);
            }
        }
    }

    /**
     * Returns the declared type of the partitioning column, or an empty string when it is not
     * among the attribute definitions.
     */
    private String setValueType(List<AttributeDefinition> attributes) {
        String valueType = "";
        for(AttributeDefinition a: attributes) {
            if(a.attributeName().equals(column)) {
                valueType = a.attributeTypeAsString();
                break;
            }
        }
        return valueType;
    }

    private Map<String, AttributeValue> getAttributeValueMap(String valueType, String s) {
        // Only "N" sends a number; any other type, including blank, sends the id as a string.
        if(valueType.equals("N")) {
            return Map.of(":val", AttributeValue.fromN(s));
        } else {
            return Map.of(":val", AttributeValue.fromS(s));
        }
    }


}
