/*
 * Exposes an unpartitioned Cassandra table as a dataset with exactly one partition. Single, sample
 * and partition splits are each a new CassandraTableGlobalSplit over the whole table. Record
 * counts come from countRecords with no filter term. listPartitions and getFilterSplits report a
 * single Partition built with a null schema, and clearPartitions always throws.
 */
package com.daltetra.dip.datasets.cassandra;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.util.List;

public class UnpartitionedCassandraDatasetHandler extends AbstractCassandraDatasetHandler {
    public UnpartitionedCassandraDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
    }

    @Override
    public long getRecords() throws Exception {
        return this.countRecords(null, null);
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        // The partition argument is ignored; the count is for the whole table.
        return getRecords();
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        // We only have one partition
        return true;
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        return new CassandraTableGlobalSplit();
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        return new CassandraTableGlobalSplit();
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        // A single partition built with a null schema represents the whole table.
        return Lists.newArrayList(new Partition(null));
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        return getSingleSplit();
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        // The filter is ignored; the result always holds the one whole-table partition and its
        // split.
        return new FilterResultWithSplits().withMatchingPartition(new Partition(null)).withSplit(getSingleSplit());
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        // Throws for any list, including an empty one.
        throw new Exception("It doesn't make sense to drop partitions on an unpartitioned Cassandra dataset");
    }

    @Override
    public boolean outputHandlesClear() {
        return true;
    }
}
