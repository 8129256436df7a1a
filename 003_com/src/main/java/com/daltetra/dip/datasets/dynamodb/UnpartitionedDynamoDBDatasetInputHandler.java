/*
 * Reads and manages a DynamoDB table as one unpartitioned dataset. Every partition listing,
 * filter, sample or full read resolves to a single Partition with a null scheme and a GlobalSplit
 * over the whole table. Each operation that touches the table opens its own connection from the
 * dataset handler in try-with-resources, so the connection is closed even when the call fails. Row
 * counts come from a full table scan in COUNT mode.
 */
package com.daltetra.dip.datasets.dynamodb;

import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import com.google.common.collect.Lists;

import java.util.List;

public class UnpartitionedDynamoDBDatasetInputHandler extends DynamoDBDatasetInputHandler {

    /**
     * Sets the inherited datasetHandler field, which every other method relies on for connections
     * and the table name.
     */
    public UnpartitionedDynamoDBDatasetInputHandler(DynamoDBDatasetHandler datasetHandler) {
        this.datasetHandler = datasetHandler;
    }

    @Override
    public void createManaged() throws Exception {
        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            DynamoDBOutput.DynamoDBOutputWriter.createTable(dynamoConn, datasetHandler.config.table);
        }
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        // Returns exactly one partition, with a null scheme, so callers iterating partitions read
        // the table once.
        return Lists.newArrayList(new Partition((PartitioningScheme) null));
    }

    @Override
    public RowsInputSplit getPartitionSplit(Partition partition) throws Exception {
        return new GlobalSplit();
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        // The filter argument is not inspected: the whole table always matches, and no partition
        // pruning is possible.
        return new FilterResultWithSplits()
                .withMatchingPartition(new Partition((PartitioningScheme) null))
                .withSplit(getSingleSplit());
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        return new GlobalSplit();
    }

@Override
    public RowsInputSplit getSampleSplit() throws Exception {
        return new GlobalSplit();
    }

    @Override
    public long computePartitionRecords(Partition p) throws Exception {

        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            String tableName = datasetHandler.config.table;
            logger.info("Scanning table " + tableName + " to count all items");
            // COUNT makes DynamoDB return per-page counts instead of items. The paginator follows
            // every page, and the counts are summed, e.g. pages of 1000 and 250 give 1250. The
            // partition argument is ignored.
            ScanRequest scanRequest = ScanRequest.builder()
                    .tableName(tableName)
                    .select("COUNT")
                    .build();
            long count = dynamoConn.client.scanPaginator(scanRequest).stream().mapToLong(ScanResponse::count).sum();
            logger.info("table=" + tableName + " count=" + count);
            return count;
        }
    }

    @Override
    public void clearPartitions(List<Partition> partition) throws Exception {
        // Always throws, since there is no partition to clear.
        throw new Exception("Unpartitioned dataset has no partitions");
    }

    @Override
    public void updateIndex() throws Exception {
        try (DynamoDBConnectionWrapper dynamoConn = datasetHandler.getNewConnection()) {
            // Updating the index here means removing every global secondary index on the table.
            deleteAllGlobalSecondaryIndexes(dynamoConn, datasetHandler.config.table);
        }
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.dynamodb");
}
