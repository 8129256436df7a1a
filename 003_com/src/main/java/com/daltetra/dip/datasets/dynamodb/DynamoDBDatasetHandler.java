/*
 * Dataset handler for one DynamoDB table. Settings come from the dataset's params, cast to Config.
 * Split, partition listing, partition count, index and managed-creation work are delegated to an
 * input handler, created lazily as the partitioned or unpartitioned variant. Item counts,
 * readiness checks and table deletion call DynamoDB directly, each through a fresh connection
 * wrapper that try-with-resources closes. Writing goes through DynamoDBOutput, built per target
 * partition after the configuration is validated.
 */
package com.daltetra.dip.datasets.dynamodb;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.exceptions.CodedException;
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
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DynamoDBDatasetHandler implements RowOrientedDatasetHandler {

    /**
     * Dataset params for a DynamoDB table. Both data type mismatch behaviors default to
     * DISCARD_WARNING.
     */
    public static class Config implements DatasetParams {
        private static final long serialVersionUID = -1;

        public String connection;
        public boolean notReadyIfEmpty;

        public String table;
        public boolean partitioned;
        public String partitioningColumn;
        public String explicitPartitionsList;

        public StorageTypeVerifier.DataTypeMismatchBehavior readDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING;
        public StorageTypeVerifier.DataTypeMismatchBehavior writeDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING;

        @Override
        public String getConnection() {
            return this.connection;
        }

        @Override
        public boolean isNotReadyIfEmpty() {
            return this.notReadyIfEmpty;
        }

    }

    public static final DatasetHandler.DatasetMeta<DynamoDBDatasetHandler, DynamoDBDatasetHandler.Config> META = new DynamoDBDatasetMeta();

    private final AuthCtx authCtx;
    private final Dataset dataset;
    protected final Config config;

    /**
     * This stays null until initInputHandler runs. After that the partitioned or unpartitioned
     * choice is fixed for this handler's lifetime.
     */
    private DynamoDBDatasetInputHandler inputHandler;

    public DynamoDBDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        // The dataset's params must be a Config, otherwise the cast throws ClassCastException at
        // construction.
        this.config = (Config) dataset.getParams();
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

    @Override
    public DatasetMeta<?, ?> getMeta() {
        return META;
    }

    @Override
    public String suggestName() {
        return config.table;
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        initInputHandler();
        return inputHandler.listPartitions();
    }


    @Override
    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public boolean isManaged() {
        return this.dataset.isManaged();
    }

    @Override
    public void close() {
    }

    @Override
    public void checkConfiguration() throws IOException, DKUSecurityException {
        // This throws if the named connection is missing or is not a DynamoDB connection.
        // Partitioning is judged from the dataset's partitioning schema, not from
        // config.partitioned.
        ConnectionsDAO.get().getMandatoryConnectionAs(this.authCtx, config.connection, DynamoDBConnection.class);
        if (StringUtils.isBlank(config.table)) {
            throw ErrorContext.icef("Missing table for dataset %s", dataset.getName());
        }
        if (dataset.getPartitioningSchema().isPartitioned() && StringUtils.isBlank(config.partitioningColumn)) {
            throw ErrorContext.icef("Dataset %s is partitioned, need a partitioning column", dataset.getName());
        }
    }

    @Override
    public long getRecords() throws Exception {
        // The count comes from the table's DescribeTable metadata, not from scanning items. The
        // input handler is initialised first, so its setup errors still surface here.
        initInputHandler();
        try (DynamoDBConnectionWrapper dynamoConn = getNewConnection()) {
            DescribeTableResponse describeTableResponse = dynamoConn.client.describeTable(builder -> builder.tableName(config.table));
            long count = describeTableResponse.table().itemCount();
            logger.info("Counting entries for table " + config.table + " : " + count);
            return count;
        }
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        initInputHandler();
        // Per-partition counts are computed by the input handler, unlike the whole-table count
        // above.
        return this.inputHandler.computePartitionRecords(p);
    }

    public void updateIndex() throws Exception {
        initInputHandler();
        this.inputHandler.updateIndex();
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        try {
            this.checkConfiguration();
            this.initInputHandler();
            try (DynamoDBConnectionWrapper dynamoConn = getNewConnection()) {
                // The paginator walks table names across all pages and looks for an exact match
                // with the configured table.
                if (dynamoConn.client.listTablesPaginator().tableNames().stream().anyMatch(config.table::equals)) {
                    // This reads the same params object as config. The emptiness check runs only
                    // when notReadyIfEmpty is set, and then it inspects the given partition's
                    // split.
                    if (this.dataset.getParams().isNotReadyIfEmpty()) {
                        logger.info("Checking whether partition " + p.id() + " is empty");
                        return RowOrientedDatasetHandler.Utils.getReadinessNotEmpty((RowsInputSplit) this.getPartitionSplit(p));
                    } else {
                        return DatasetReadiness.ready(null);
                    }
                } else {
                    return DatasetReadiness.notReady(new IOException("Table does not exist : " + config.table));
                }
            }
        } catch (Exception e) {
            return DatasetReadiness.error(e);
        }
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        // The full partition list is rebuilt through the input handler on every call, then
        // searched for the partition.
        return this.listPartitions().contains(p);
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        // Parallel writability is decided by the dataset meta from the model's read/write options.
        return this.getMeta().isParallelWritable(this.dataset.getModel().readWriteOptions);
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
        // nothing to do
    }

    @Override
    public void createManaged() throws Exception {
        initInputHandler();
        this.inputHandler.createManaged();
    }

    @Override
    public void clearAllData() throws Exception {
        // A partitioned dataset keeps its table and clears each listed partition. An unpartitioned
        // one has its whole table deleted.
        if (this.dataset.getPartitioningSchema().isPartitioned()) {
            logger.info("Clearing partitions");
            clearPartitions(listPartitions());
        } else {
            clearAllDataAndStructure();
        }
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        initInputHandler();
        this.inputHandler.clearPartitions(partitions);
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        try (DynamoDBConnectionWrapper dynamoConn = getNewConnection()) {
            // deleteTable returns before the table is gone. The waiter blocks until DynamoDB
            // reports it does not exist, so a following create does not collide with a table still
            // being deleted.
            dynamoConn.client.deleteTable(builder -> builder.tableName(config.table));
            DynamoDbWaiter dbWaiter = dynamoConn.client.waiter();
            dbWaiter.waitUntilTableNotExists(builder -> builder.tableName(config.table));
        }
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new DynamoDBDatasetTestHandler(authCtx, this);
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        // The configuration is validated again each time an output is built, so a bad connection
        // or table fails before any write.
        this.checkConfiguration();
        return new DynamoDBOutput(authCtx, dataset, targetPartition, warningsContext);
    }

    @Override
    public boolean outputHandlesClear() {
        return true;
    }

    private void initInputHandler() {
        // The handler is created once and reused by all delegating methods.
        if (this.inputHandler != null) {
            return;
        }
        if (dataset.getPartitioningSchema().isPartitioned()) {
            this.inputHandler = new PartitionedDynamoDBDatasetInputHandler(this);
        } else {
            this.inputHandler = new UnpartitionedDynamoDBDatasetInputHandler(this);
        }
    }


    /**
     * Each call opens a new wrapper with its own client. The caller owns it and must close it.
     */
    protected DynamoDBConnectionWrapper getNewConnection() throws IOException, DKUSecurityException, CodedException {
        logger.info("Connecting to database, connection=" + config.connection);
        return DynamoDBConnectionWrapper.get(authCtx, config.connection);
    }

    /**
     * The logger is protected so that code extending this handler can log under the same category.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.dynamodb");

}
