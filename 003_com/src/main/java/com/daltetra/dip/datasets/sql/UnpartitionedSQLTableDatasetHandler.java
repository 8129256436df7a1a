/*
 * Presents a SQL table dataset as a single unpartitioned partition, `new Partition(null)`, read
 * through TableClauseSplit objects. When the variables expansion loop is enabled, the single split
 * becomes a RowSequenceInputSplit holding one TableClauseSplit per loop item. Each of those is
 * constructed while that item's variables are pushed on DynamicLevelsStack. The sample split is
 * built under the first loop item only and fails when the loop yields nothing. Filtering is passed
 * into the split only without the loop, and needsRefilter is set whenever the filter cannot be
 * fully translated.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.row.RowSequenceInputSplit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UnpartitionedSQLTableDatasetHandler  extends AbstractSQLTableDatasetHandler {
    public UnpartitionedSQLTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        super(authCtx, dataset, meta);
    }

    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException {
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        return Lists.newArrayList(new Partition(null));
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        return getRecords();
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        return true;
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        // Always throws, because there are no partitions to drop.
        throw new IllegalArgumentException("It doesn't make sense to drop partitions on an unpartitioned SQL dataset");
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        // A null filter means the split reads the whole table, whatever partition is asked for.
        return new TableClauseSplit(null);
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        // Only checked when assertions are enabled; otherwise a null filter fails later, in the
        // calls below.
        assert filter != null : "Filter is required";
        if (rawAbstractConfig.variablesExpansionLoopConfig.isEnabled()) {
            logger.info("Filter has partition: "+ filter.hasPartitionsFiltering()+" has filter "+ (filter.getFilter() == null ? "false" : filter.getFilter().enabled));
            // With the loop enabled, an enabled row filter is rejected. Partition filtering alone
            // still passes through.
            if (filter.getFilter() != null && filter.getFilter().enabled) {
                throw new IllegalArgumentException("Cannot handle input filter with repeating input dataset");
            }
            final FilterResultWithSplits ret = new FilterResultWithSplits();
            // When the filter cannot be fully translated, needsRefilter tells the caller to filter
            // the returned rows again.
            ret.setNeedsRefilter(!isFullyTranslatable(filter));

            // In the loop case the filter is not given to the splits, so every iteration is read
            // in full.
            ret.withMatchingPartition(new Partition(null))
                    .withSplit(getSingleSplit());
            return ret;
        }

        FilterResultWithSplits ret = new FilterResultWithSplits();
        ret.setNeedsRefilter(!isFullyTranslatable(filter));
        ret.withMatchingPartition(new Partition(null))
                .withSplit(new TableClauseSplit(filter));
        return ret;
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        if (!rawAbstractConfig.variablesExpansionLoopConfig.isEnabled()) {
            // non repeating
            return new TableClauseSplit(null);
        } else {
            // repeating - 1 split for each loop
            List<TableClauseSplit> loopIterations = new ArrayList<>();
            // Walks the loop items of this dataset's project and loop configuration, one JSON
            // object per iteration.
            for (JsonObject jo : new VariablesExpansionLoopItemsIterable(authCtx, dataset.getProjectKey(), rawAbstractConfig.variablesExpansionLoopConfig)) {
                // try-with-resources pops the level after each construction, so each split is
                // built under exactly one item's variables.
                try (AutoCloseable ignored = DynamicLevelsStack.withLevel(jo)) {
                    loopIterations.add(new TableClauseSplit(null));
                }
            }

            // For example, three loop items give a sequence wrapping three splits in the iteration
            // order.
            return new RowSequenceInputSplit(loopIterations);
        }
    }

    /**
     * Returns only the first loop item. If the loop produces none, it fails with the given
     * "Repeating dataset is empty" message.
     */
    protected JsonObject createVELoopSampleIterationFailIfNone() {
        return VariablesExpansionLoopItemsIterable.firstIterationOnlyFailIfNone(authCtx, dataset.getProjectKey(), rawAbstractConfig.variablesExpansionLoopConfig, "Repeating dataset is empty, cannot get sample");
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        // The sample split is constructed while the first loop item's variables are on the stack,
        // and the level is removed before returning.
        try (AutoCloseable ignored = DynamicLevelsStack.withLevel(createVELoopSampleIterationFailIfNone())) {
            return new TableClauseSplit(null);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql");
}
