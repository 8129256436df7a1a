/*
 * Exposes a dataset defined by a custom SQL query as partitioned data, where each partition is
 * read by running the query expanded for that partition. The partition list comes either from an
 * explicit spec parsed once in the constructor or, failing that, from the configured partitions
 * query. The split classes rewrite the expanded query with an optional row limit, open a fresh
 * connection, and hand the result to executePush; the connection is rolled back and closed however
 * the push ends. Preview and has-data reads both require a configured preview partition and build
 * splits for that single partition.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowSequenceInputSplit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A partitioned SQL dataset based on a query on a database.
 */
public class PartitionedSQLQueryDatasetHandler extends AbstractSQLQueryDatasetHandler  {

    /**
     * Parsed from the explicit partitions spec when one is configured; stays null otherwise, which
     * makes listPartitions fall back to the partitions query.
     */
    protected List<Partition> explicitPartitionsList;

    public PartitionedSQLQueryDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        super(authCtx, dataset, meta);
        // A blank or whitespace-only spec counts as absent, so the query-based listing is used
        // instead.
        if (!StringUtils.isBlank(resolvedAbstractConfig.explicitPartitionsList)) {
            explicitPartitionsList = PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), resolvedAbstractConfig.explicitPartitionsList);
        }
    }

    @Override
    public void checkConfiguration() throws IOException {
    }

    /**
     * The explicit list, when present, is returned as the same list object on every call;
     * otherwise the partitions query is run again on each call.
     */
    @Override
    public List<Partition> listPartitions() throws Exception {
        if (explicitPartitionsList != null) {
            return explicitPartitionsList;
        }

        return listPartitionsWithQuery(resolvedAbstractConfig.partitionsQuery);
    }

    /**
     * Matching is by partition id string, so two Partition instances with equal ids count as the
     * same partition; each call lists partitions afresh.
     */
    @Override
    public boolean partitionExists(Partition p) throws Exception {
        for (Partition _p : listPartitions()) {
            if (_p.id().equals(p.id())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one partition's rows; it passes true as the last executePush argument, while
     * HasDataSplit passes false for the same query.
     */
    class QueryPartitionSplit extends RowsInputSplit {
        Partition partition;
        QueryPartitionSplit(Partition partition) {
            this.partition = partition;
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf,  @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            String q = expandQueryForPartition(partition);
            // The limit applies only when maxRecords is positive: with maxRecords 1000 the dialect
            // wraps the query to return at most 1000 rows, while a null limit or maxRecords 0 runs
            // the full query.
            q = (limit != null && limit.maxRecords > 0) ? getDialect().getLimitedQuery(q, limit.maxRecords) : q;
            try {
                SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
                try {
                    return executePush(conn, q, out, cf, rf, limit, listener, warningsContext, true);
                } finally {
                    // Runs in finally so the connection is rolled back and closed both after a
                    // normal return and when executePush throws.
                    SQLUtils.unsafeRollbackAndClose(conn);
                }
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                throw e;
            } catch (SQLException e) {
                throw new DataStoreIOException("Failed to read data from DB", e);
            }
        }

        @Override
        public String getDesc() {
            return "SQL Split " + partition.id();
        }

    }

    @Override
    protected RowsInputSplit getHasDataSplit() throws Exception {
        // Without a preview partition there is no partition to probe for data, so the call fails
        // with an illegal-argument error instead of guessing one.
        if (StringUtils.isBlank(resolvedAbstractConfig.previewPartition)) {
            throw ErrorContext.iae("For a custom query partitioned dataset, the preview partition is mandatory");
        }

        Partition part = PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), resolvedAbstractConfig.previewPartition);
        return new HasDataSplit(part);
    }

    /**
     * Same query expansion, limit handling and connection lifecycle as QueryPartitionSplit; only
     * the last executePush flag differs.
     */
    class HasDataSplit extends RowsInputSplit {
        Partition partition;
        HasDataSplit(Partition partition) {
            this.partition = partition;
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            String q = expandQueryForPartition(partition);
            q = (limit != null && limit.maxRecords > 0) ? getDialect().getLimitedQuery(q, limit.maxRecords) : q;
            try {
                SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
                try {
                    return executePush(conn, q, out, cf, rf, limit, listener, warningsContext, false);
                } finally {
                    SQLUtils.unsafeRollbackAndClose(conn);
                }
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                throw e;
            } catch (SQLException e) {
                throw new DataStoreIOException("Failed to read data from DB", e);
            }
        }

        @Override
        public String getDesc() {
            return "SQL Split " + partition.id();
        }

    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        return new QueryPartitionSplit(partition);
    }

    /**
     * Without partition filtering every listed partition gets a split; with it, the partitions
     * named by the filter are used as given, without being checked against listPartitions.
     */
    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter)  throws Exception {
        assert filter != null;
        FilterResultWithSplits ret = new FilterResultWithSplits();
        if (!filter.hasPartitionsFiltering()) {
            for (Partition partition: listPartitions()) {
                ret.withMatchingPartition(partition)
                   .withSplit(getPartitionSplit(partition));
            }
        } else {
            for (Partition partition : filter.getPartitionsClause()) {
                ret.withMatchingPartition(partition).withSplit(getPartitionSplit(partition));
            }

        }
        return ret;
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // Chains one split per partition into a RowSequenceInputSplit. The cast holds because
        // getPartitionSplit here returns a QueryPartitionSplit, and an empty partition list yields
        // an empty sequence.
        List<RowsInputSplit> splits = new ArrayList<>();
        for (Partition part : listPartitions()) {
            InputSplit split = getPartitionSplit(part);
            splits.add((RowsInputSplit) split);
        }
        return new RowSequenceInputSplit(splits);
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        // Same requirement as getHasDataSplit, but the sample is read through a
        // QueryPartitionSplit rather than a HasDataSplit.
        if (StringUtils.isBlank(resolvedAbstractConfig.previewPartition)) {
            throw ErrorContext.iae("For a custom query partitioned dataset, the preview partition is mandatory");
        }
        Partition part = PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), resolvedAbstractConfig.previewPartition);
        return (RowsInputSplit) getPartitionSplit(part);
    }

    @Override
    public long getPartitionRecords(Partition p) throws DataStoreIOException, DKUSecurityException, InterruptedException {
        return runInExpandedAndSplitQuery("Failed to count partition records", p, new WorkOnMainQuery<Long>() {
            @Override
            public Long work(SQLConnectionProvider.SQLConnectionWrapper conn, Statement stmt, String q) throws SQLException, DKUSecurityException {
                // Wraps the expanded query as a subquery aliased by the quoted name subQuery,
                // appended right after the closing parenthesis, so any dialect-quoted form of the
                // alias still parses.
                String mainQuery = "SELECT COUNT(*) FROM (" + q + ")" + getDialect().quoteIdentifier("subQuery");
                ResultSet rs = stmt.executeQuery(mainQuery);
                // COUNT(*) without GROUP BY always yields exactly one row, so the first column of
                // that row is the count, 0 for an empty partition.
                rs.next();
                return rs.getLong(1);
            }
        }).longValue();
    }
}
