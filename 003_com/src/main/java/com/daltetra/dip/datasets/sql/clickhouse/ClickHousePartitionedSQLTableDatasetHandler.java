/*
 * Builds input splits for a partitioned SQL table as the parent handler does, but every split
 * created here reports one fixed source alias. Two private inner split classes change only
 * getSourceAlias: one covers whole-table clause splits and one covers single-partition splits. The
 * four factory methods choose between these two classes. Single and sample splits are built
 * without a filter, while partition splits carry whatever filter the caller passes, which may be
 * null.
 */
package com.daltetra.dip.datasets.sql.clickhouse;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.GenericSQLDatasetMeta;
import com.daltetra.dip.datasets.sql.PartitionedSQLTableDatasetHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;

public class ClickHousePartitionedSQLTableDatasetHandler extends PartitionedSQLTableDatasetHandler {

    private class ClickHouseTableClauseSplit extends AbstractSQLTableDatasetHandler.TableClauseSplit {
        private ClickHouseTableClauseSplit(InputFilter filter) {
            super(filter);
        }

        @Override
        protected String getSourceAlias() {
            return SOURCE_ALIAS;
        }
    }

    private class ClickHouseTablePartitionSplit extends PartitionedSQLTableDatasetHandler.TablePartitionSplit {
        private ClickHouseTablePartitionSplit(Partition partition, InputFilter filter) {
            super(partition, filter);
        }

        @Override
        protected String getSourceAlias() {
            return SOURCE_ALIAS;
        }
    }

    /**
     * Shared by both inner split classes, so partition reads and whole-table reads name the source
     * by the same alias.
     */
    private static final String SOURCE_ALIAS = "__dku_ch_src";
    public ClickHousePartitionedSQLTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset,
                                                       GenericSQLDatasetMeta previousBuildMeta) {
        super(authCtx, dataset, previousBuildMeta);
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) {
        // Equivalent to the two-argument overload called with a null filter.
        return new ClickHouseTablePartitionSplit(partition, null);
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition, InputFilter filter) {
        return new ClickHouseTablePartitionSplit(partition, filter);
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // Runs before the split is built, so if this check throws, no single split is created.
        throwIfVELoopConfigEnabled();
        return new ClickHouseTableClauseSplit(null);
    }

    @Override
    public RowsInputSplit getSampleSplit() {
        return new ClickHouseTableClauseSplit(null);
    }

}
