/*
 * Handles a partitioned dataset stored as one SQL table, where partitions are the distinct values
 * of partitioning expressions over its columns. Partitions are listed with a DISTINCT query capped
 * near MAX_PARTITIONS, counted with COUNT(*) plus a partition WHERE clause, and cleared with a
 * DELETE built from the same kind of clause. Reads go through TablePartitionSplit, which prepends
 * the partition clause to the clauses of its parent TableClauseSplit. Every clearing method checks
 * that the connection is writable and that clearing is allowed before touching the table.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.TeradataSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PartitionedSQLTableDatasetHandler extends AbstractSQLTableDatasetHandler  {
    /**
     * Set only when an explicit partitions spec is configured; when present it replaces the
     * DISTINCT query on the table.
     */
    protected List<Partition> explicitPartitionsList;

    public PartitionedSQLTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        super(authCtx, dataset, meta);
        if (resolvedAbstractConfig.explicitPartitionsList != null) {
            explicitPartitionsList = PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), resolvedAbstractConfig.explicitPartitionsList);
        }
    }

    @Override
    public void checkConfiguration() throws IOException {
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        checkConfiguration();

        // The explicit list is returned before the table name is checked, so a configuration with
        // explicit partitions does not need a table here.
        if (explicitPartitionsList != null) {
            return explicitPartitionsList;
        }

        if (StringUtils.isBlank(resolvedAbstractConfig.table)) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified for dataset " + dataset.getFullName());
        }
        String listPartitionsQuery = getListPartitionQuery();

        return listPartitionsWithQuery(listPartitionsQuery);
    }

    /**
     * Builds SELECT DISTINCT over one expression per partitioning dimension, each aliased by its
     * dimension name, in the schema's dimension order.
     */
    protected String getListPartitionQuery() throws DKUSecurityException {
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.selectDistinct();
        SQLDialect dialect = getDialect();

        // Teradata and Oracle dialects skip the builder-level limit; Oracle gets its limit by
        // wrapping the finished SQL further down, while Teradata's query carries no row limit.
        if (!(dialect instanceof TeradataSQLDialect) && !(dialect instanceof OracleSQLDialect)) {
            // Asks for one row beyond MAX_PARTITIONS, so with a cap of N the query returns at most
            // N plus 1 distinct partition tuples.
            builder.limit(MAX_PARTITIONS + 1L);
        }

        builder.from(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table, null);

        for (String dimensionName : dataset.getPartitioningSchema().getDimensionNames()) {
            ExpressionBuilder partitioningExpression = ExpressionUtils.getPartitionColumnExpression(dimensionName, dataset, getDialect());
            builder.select(partitioningExpression, dimensionName);
        }

        String listPartitionsQuery = builder.toSQL(dialect);
        if (dialect instanceof OracleSQLDialect) {
            listPartitionsQuery = dialect.getLimitedQuery(listPartitionsQuery, MAX_PARTITIONS+1L);
        }
        return listPartitionsQuery;
    }

    @Override
    public long getPartitionRecords(Partition p) throws DataStoreIOException, DKUSecurityException, InterruptedException {
        if (StringUtils.isBlank(resolvedAbstractConfig.table)) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table defined on SQL dataset " + dataset.getFullName());
        }

        SQLDialect dialect = getDialect();

        // The partition filter clause restricts the count to the rows of partition p.
        String clause = ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, p, dialect).toSQL(dialect);

        // When the rendered clause is null no WHERE is added and every row of the table is
        // counted.
        String query = "SELECT COUNT(*) FROM " + dialect.getQuotedTableFullName(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table)
                + (clause == null ?  "" : ( " WHERE " + clause));

        // Both connection and statement are closed by try-with-resources, in reverse order, even
        // when the query fails.
        try(SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
                Statement stmt = SQLUtils.getProperlyStreamableStatement(getConnectionData(), conn)) {
            stmt.execute(query);
            try(ResultSet rs = stmt.getResultSet()) {
                // COUNT(*) returns a single row, so reading column 1 of the first row gives the
                // total, 0 when nothing matches.
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new DataStoreIOException("Failed to count partition records", e);
        }
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        List<Partition> list = listPartitions();
        // Uses List.contains, so matching relies on Partition equality rather than on comparing
        // ids.
        return list.contains(p);
    }

    @Override
    public void clearAllData() throws Exception {
        // The writable and danger checks run before anything else, so a refused call leaves the
        // table untouched.
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
        checkClearIsNotDangerous();

        // Clearing all data drops the whole table when it exists; a missing table is left as is
        // with no error.
        if (tableExists()) {
            dropTable();
        }
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
        checkClearIsNotDangerous();

        // The permission checks above still run for an empty list, which then returns without
        // issuing any SQL.
        if (partitions.size() == 0) {
            return;
        }

        if (StringUtils.isBlank(resolvedAbstractConfig.table)) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table defined on SQL dataset " + dataset.getFullName());
        }

        StringBuilder sb = new StringBuilder();
        SQLDialect dialect = getDialect();
        sb.append("DELETE FROM ")
           .append(dialect.getQuotedTableFullName(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table))
           .append(" WHERE ");

        // One clause covering all requested partitions, so a single DELETE removes them together.
        ExpressionBuilder clause = ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, partitions, dialect);
        sb.append(clause.toSQL(dialect));
        String query = sb.toString();

        logger.info("Deleting partitions using SQL query : " +  query);
        try(SQLConnectionProvider.SQLConnectionWrapper c = newConnection()) {
            SQLUtils.safeExec(c, query, true);
            // Commits only on dialects that support transactions; otherwise no commit is attempted
            // on the connection.
            if (dialect.supportsCommitAndRollback()) {
                c.commit();
            }
        } catch (SQLException e) {
            throw new DataStoreIOException("Failed to clear partitions", e);
        }
    }

    /**
     * Same steps as clearAllData: after the writability and danger checks, the table is dropped if
     * it exists.
     */
    @Override
    public void clearAllDataAndStructure() throws Exception {
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
        checkClearIsNotDangerous();

        if (tableExists()) {
            dropTable();
        }
    }

    /**
     * Table read restricted to one partition, combining the partition clause with whatever the
     * parent split generates from its filter and sample.
     */
    public class TablePartitionSplit extends TableClauseSplit {
        protected final Partition partition;

        public TablePartitionSplit(Partition partition, InputFilter filter) {
            super(filter);
            this.partition = partition;
        }

        @Override
        public List<ExpressionBuilder> generateClauses(QueryAst.SampleClause sample) throws SQLException {
            List<ExpressionBuilder> result = new ArrayList<>();
            try {
                SQLDialect dialect = getDialect();
                // The partition clause is added first, then the parent's clauses are appended
                // after it.
                result.add(ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, partition, dialect));
                result.addAll(super.generateClauses(sample));
                return result;
            } catch (DKUSecurityException e) {
                // generateClauses may only throw SQLException, so a failure to obtain the dialect
                // is wrapped in one with the cause kept.
                throw new SQLException("Unable to get SQL dialect, can't generate partition clauses", e);
            }
        }

        @Override
        public String getDesc() {
            // A null partition means the split covers the whole table, as built by getFilterSplits
            // when the filter does not touch partitions.
            return partition == null ? "Table-All-Partitions" : ("Table-Partition-" + partition.id());
        }
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        return new TablePartitionSplit(partition, null);
    }

    public InputSplit getPartitionSplit(Partition partition, InputFilter filter) {
        return new TablePartitionSplit(partition, filter);
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter)  throws Exception {
        assert filter != null;
        FilterResultWithSplits ret = new FilterResultWithSplits();
        // With partition filtering, one split per filtered partition, each carrying the filter;
        // otherwise a single split over the whole table with a null partition.
        if (filter.hasPartitionsFiltering()) {
            for (Partition partition : filter.getPartitionsClause()) {
                ret.withMatchingPartition(partition).withSplit(getPartitionSplit(partition, filter));
            }
        } else {
            ret.withSplit(getPartitionSplit(null, filter));
        }
        // When the filter cannot be fully turned into SQL, the result is flagged so the rows are
        // filtered again after reading.
        ret.setNeedsRefilter(!isFullyTranslatable(filter));
        return ret;
    }

    protected void throwIfVELoopConfigEnabled() {
        // Checks the raw, unresolved configuration; any enabled expansion loop is rejected for
        // this dataset type.
        if (rawAbstractConfig.variablesExpansionLoopConfig.isEnabled()) {
            throw new IllegalArgumentException("A partitioned SQL table dataset cannot have 'repeated dataset' mode enabled");
        }
    }
    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // The whole-table read refuses the repeated-dataset mode before building a split with no
        // filter and no partition clause.
        throwIfVELoopConfigEnabled();
        return new TableClauseSplit(null);
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        // Builds the same unfiltered whole-table split as getSingleSplit, without the
        // repeated-dataset check.
        return new TableClauseSplit(null);
    }

    /**
     * Shared by all instances; clearPartitions logs each DELETE statement through it before
     * running it.
     */
    private static Logger logger = Logger.getLogger("dku.datasets.sql");
}
