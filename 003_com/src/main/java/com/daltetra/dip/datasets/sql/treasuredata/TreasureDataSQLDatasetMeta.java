/*
 * Registers the "TreasureData" dataset type and picks a handler for each dataset from its mode and
 * partitioning. In table mode the two nested handlers are used; they override only output
 * building, so writes go through the TreasureData Bulk Import API. In query mode the generic query
 * handlers are used unchanged. Before creating a TreasureDataSQLTableOutput, each nested handler
 * checks that the connection is writable.
 */
package com.daltetra.dip.datasets.sql.treasuredata;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.GenericSQLDatasetMeta;
import com.daltetra.dip.datasets.sql.PartitionedSQLQueryDatasetHandler;
import com.daltetra.dip.datasets.sql.PartitionedSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.UnpartitionedSQLQueryDatasetHandler;
import com.daltetra.dip.datasets.sql.UnpartitionedSQLTableDatasetHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

public class TreasureDataSQLDatasetMeta extends GenericSQLDatasetMeta {

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return TreasureDataDatasetConfig.class;
    }

    @Override
    public String getType() {
        return "TreasureData";
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        // The cast relies on the params being an AbstractSQLConfig, which
        // TreasureDataDatasetConfig, returned by paramsClass, is.
        AbstractSQLDatasetHandler.AbstractSQLConfig config = ((AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams());
        String mode = config.mode;
        // A dataset saved with no mode is treated as a table dataset.
        if (mode == null) {
            mode = "table";
        }
        // A null partitioning schema counts as unpartitioned, and so does a schema that reports it
        // is not partitioned.
        boolean partitioned = dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned();

        // The four cases are table or query, each partitioned or not. Only the table handlers are
        // TreasureData-specific.
        switch (mode) {
            case "table":
                if (partitioned) {
                    return new TreasureDataPartitionedSQLTableDatasetHandler(authCtx, dataset, this);
                } else {
                    return new TreasureDataUnpartitionedSQLTableDatasetHandler(authCtx, dataset, this);
                }
            case "query":
                if (partitioned) {
                    return new PartitionedSQLQueryDatasetHandler(authCtx, dataset, this);
                } else {
                    return new UnpartitionedSQLQueryDatasetHandler(authCtx, dataset, this);
                }
            default:
                // Any other mode, for example "view", is rejected with an error that quotes the
                // value.
                throw ErrorContext.iaef("Invalid SQL dataset mode : '%s' expected 'query' or 'table'", mode);
        }
    }

    /**
     * Unpartitioned table handler. It changes only buildOutput, so every write goes through the
     * TreasureData output.
     */
    private static class TreasureDataUnpartitionedSQLTableDatasetHandler extends UnpartitionedSQLTableDatasetHandler {

        public TreasureDataUnpartitionedSQLTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
            super(authCtx, dataset, meta);
        }

        @Override
        public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
            // The writability check runs before any output is built, so a read-only connection
            // fails here and not during the write.
            ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
            // Only split 0 is expected, and resplitFactor is ignored. With assertions disabled,
            // other splits still build a normal output.
            assert targetSplit == 0;

            logger.info("Using SQL output based on the TreasureData Bulk Import API");
            return new TreasureDataSQLTableOutput(this, targetPartition, warningsContext);
        }
    }

    /**
     * Partitioned counterpart of the handler above. Its buildOutput is the same, and the target
     * partition is passed to the output, which turns it into dimension cells.
     */
    private static class TreasureDataPartitionedSQLTableDatasetHandler extends PartitionedSQLTableDatasetHandler {

        public TreasureDataPartitionedSQLTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
            super(authCtx, dataset, meta);
        }

        @Override
        public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
            ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
            assert targetSplit == 0;

            logger.info("Using SQL output based on the TreasureData Bulk Import API");
            return new TreasureDataSQLTableOutput(this, targetPartition, warningsContext);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql.treasuredata");
}
