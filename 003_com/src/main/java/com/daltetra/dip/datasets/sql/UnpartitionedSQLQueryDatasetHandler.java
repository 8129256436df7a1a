/*
 * Presents a SQL query dataset as one unpartitioned whole, with the single partition `new
 * Partition(null)` standing for all rows. Every read split is a QueryBasedSplit over the query
 * from expandQueryForPartition(null), so partition and filter arguments never change what is read.
 * The has-data check uses the inner HasDataSplit instead. It caps the query when a record limit is
 * given, runs it on a fresh connection and always rolls back and closes that connection
 * afterwards.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class UnpartitionedSQLQueryDatasetHandler extends AbstractSQLQueryDatasetHandler {
    
    public UnpartitionedSQLQueryDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        super(authCtx, dataset, meta);
    }

    /**
     * Accepts any configuration without performing checks.
     */
    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException {
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        // The list always holds exactly one entry, the null-valued partition that stands for the
        // whole query result.
        return Lists.newArrayList(new Partition(null));
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        // Answers true for any partition, even one never listed, because only the whole dataset
        // exists.
        return true;
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        return getSingleSplit();
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        // The filter is not pushed into the query; the result always pairs the null partition with
        // the full-query split.
        return new FilterResultWithSplits()
                .withMatchingPartition(new Partition(null))
                .withSplit(getSingleSplit());
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // Passing null asks for the query text with no partition value substituted.
        return new QueryBasedSplit(this.expandQueryForPartition(null));
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        // The sample reads the same full query as getSingleSplit.
        return new QueryBasedSplit(this.expandQueryForPartition(null));
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        // Every partition reports the record count of the whole dataset.
        return getRecords();
    }

    @Override
    protected RowsInputSplit getHasDataSplit() throws Exception {
        return new HasDataSplit(this.expandQueryForPartition(null));
    }

    /**
     * Split used for the has-data probe. It runs the stored query, optionally capped, and pushes
     * the resulting rows to the output.
     */
    class HasDataSplit extends RowsInputSplit {
        private final String query;

        HasDataSplit(String query) {
            // Rejects a null, empty or whitespace-only query when the split is built, rather than
            // when it is run.
            Preconditions.checkArgument(StringUtils.isNotBlank(query));

            this.query = query;
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsCollector) throws Exception {
            String q;
            // With no limit, or maxRecords of zero or less, the query runs unchanged. With
            // maxRecords 1, for example, a limit clause for one row is inserted.
            if (limit != null && limit.maxRecords > 0) {
                q = UnpartitionedSQLQueryDatasetHandler.this.insertLimitClause(query, limit.maxRecords);
            } else {
                q = query;
            }

            try {
                // Each push opens its own connection, so splits share no connection state.
                SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
                try {
                    return UnpartitionedSQLQueryDatasetHandler.this.executePush(conn, q, out, cf, rf, limit, listener, warningsCollector, false);
                } finally {
                    // Runs in finally so the connection is rolled back and released whether
                    // executePush returns or throws.
                    SQLUtils.unsafeRollbackAndClose(conn);
                }
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                // Let this bubble so that the caller knows about it
                throw e;
            } catch (IOException e) {
                // Other IOExceptions are wrapped with a read-failure message, while the size-limit
                // exception above reaches the caller unchanged.
                throw new DataStoreIOException("Failed to read data from table", e);
            }
        }

        @Override
        public String getDesc() {
            return "SQLQuery hasData";
        }

    }

}
