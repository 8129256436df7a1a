/*
 * Serves datasets defined by a user-written SQL query as read-only. Every management and write
 * operation throws, while counting records, readiness checks and reading rows all run the
 * configured query. The query is first expanded for a partition and then split into statements.
 * Statements before the last SELECT run first on one Statement, the worker gets that SELECT, and
 * the statements after it run afterwards even if the worker fails. QueryBasedSplit reads rows by
 * optionally limiting the last SELECT and handing it to executePush on its own connection, which
 * is rolled back and closed afterwards.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.common.base.Joiner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public abstract class AbstractSQLQueryDatasetHandler extends AbstractSQLDatasetHandler {

    public AbstractSQLQueryDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        super(authCtx, dataset, meta); 
    }

    /**
     * Each management operation from here through clearAllDataAndStructure fails with
     * ERR_DATASET_ACTION_NOT_SUPPORTED, so callers cannot create or clear storage for a query
     * dataset.
     */
    @Override
    public void createManaged() throws Exception {
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot manage a SQL query dataset");
    }

    @Override
    public void clearAllData() throws Exception {
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot manage a SQL query dataset");
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot manage a SQL query dataset");
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot manage a SQL query dataset");
    }
    
    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot write on a SQL Query dataset");
    }
    
    /**
     * This throws the unchecked CodedRuntimeException rather than CodedException because this
     * signature declares no checked exceptions.
     */
    @Override
    public boolean outputHandlesClear() {
        throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot write on a SQL Query dataset");
    }

    /**
     * Reports that there is no slow post-create work for a query dataset.
     */
    @Override
    public boolean executeSlowPostCreateOperations_NT() {
        return false;
    }
    
    @Override
    public long getRecords() throws DataStoreIOException, DKUSecurityException, InterruptedException {
        // A null partition makes expandQueryForPartition return the unpartitioned query, so the
        // count covers the whole query result.
        return runInExpandedAndSplitQuery("Failed to count records", null, new WorkOnMainQuery<Long>() {
            @Override
            public Long work(SQLConnectionProvider.SQLConnectionWrapper conn, Statement stmt, String q) throws SQLException, DKUSecurityException {
                // Wraps the main SELECT as a derived table under the dialect-quoted alias so
                // COUNT(*) counts its rows; e.g. "SELECT a FROM t" becomes SELECT COUNT(*) FROM
                // (SELECT a FROM t) followed by the quoted subQuery alias.
                String mainQuery = "SELECT COUNT(*) FROM (" + q +  ")" + getDialect().quoteIdentifier("subQuery");
                ResultSet rs = stmt.executeQuery(mainQuery);
                rs.next();
                return rs.getLong(1);
            }            
        });
    }
    
    @Override
    public DatasetReadiness getSQLReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        try {
            // With notReadyIfEmpty set, readiness depends on whether the partition's split yields
            // rows. Otherwise it only requires that the query's schema can be read.
            if (dataset.getParams().isNotReadyIfEmpty()) {
                logger.info("Checking whether partition " + p.id() + " is empty");
                return RowOrientedDatasetHandler.Utils.getReadinessNotEmpty((RowsInputSplit) getPartitionSplit(p));
            } else {
                return runInExpandedAndSplitQuery("Failed to check readiness", p, new WorkOnMainQuery<DatasetReadiness>() {
                    @Override
                    public DatasetReadiness work(SQLConnectionProvider.SQLConnectionWrapper conn, Statement stmt, String q) throws SQLException, DKUSecurityException  {
                        SQLDialect dialect = getDialect();
                        String query = q;

                        // For dialects that cannot give result metadata from a prepared statement,
                        // the query is wrapped as a one-row subquery. The placeholder is swapped
                        // in after getLimitedQuery, so the dialect's limit rewrite only sees the
                        // simple wrapper and not the user's SQL.
                        if (!dialect.supportsResultSetMetadataOnPreparedStatement(q)) {
                            query = dialect.getLimitedQuery("SELECT * FROM __dku_subquery__ " + dialect.quoteIdentifier("subQuery"), 1);
                            query = query.replace("__dku_subquery__", "(" + q + ")");
                        }
                        // The schema itself is discarded; only success matters. SQLExceptions pass
                        // through unchanged, and other failures are wrapped to fit the worker's
                        // declared exceptions.
                        try {
                            SchemaReader.getQuerySchema(authCtx, getConnectionData(), conn, query,
                                    ReadTemporalMode.AS_STRING, ReadTemporalMode.AS_STRING, null);
                        } catch(SQLException e) {
                            throw e;
                        } catch(Exception e) {
                            throw new SQLException("Failed to get schema of query", e);
                        }
                        return DatasetReadiness.ready(null);
                    }
                });
            }
        } catch (Exception e) {
            return DatasetReadiness.error(e);
        }
    }
    
    /**
     * A single row split over the full, already expanded query text, which may hold several
     * statements.
     */
    class QueryBasedSplit extends RowsInputSplit {
        private final String query;
        
        QueryBasedSplit(String query) {
            Preconditions.checkArgument(StringUtils.isNotBlank("query"));
            this.query = query;
        }
        
        @Override
        public String getDesc() {
            return "SQLQuery";
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf,
                @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            String q;
            // A null limit, or a maxRecords of zero or less, reads the query unlimited.
            if(limit != null && limit.maxRecords > 0) {
                q = insertLimitClause(query, limit.maxRecords);
            } else {
                q = query;
            }
            
            try {
                // Each push opens its own connection, and the finally block rolls it back and
                // closes it even when executePush throws.
                SQLConnectionProvider.SQLConnectionWrapper conn = newConnection(); 
                try {
                    return executePush(conn, q, out, cf, rf, limit, listener, warningsContext, true);
                } finally {
                    SQLUtils.unsafeRollbackAndClose(conn);
                }
                
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                throw e;
            } catch (SQLException e) {
                throw new DataStoreIOException("Failed to read data from DB", e);
            }
        }
    }
    
    /**
     * Receives the open connection, the Statement already used for any preceding statements, and
     * the text of the main SELECT.
     */
    public interface WorkOnMainQuery<T> {
        public T work(SQLConnectionProvider.SQLConnectionWrapper conn, Statement stmt, String query) throws SQLException, DKUSecurityException;
    }

    /**
     * For "CREATE ...; SELECT * FROM x; DROP ...", the index is 1: statement 0 runs first, the
     * worker gets statement 1, and statement 2 runs in the finally block. If no SELECT is found,
     * the last statement is treated as the main one. A SQLException from any step is wrapped with
     * the given message.
     */
    protected <T> T runInExpandedAndSplitQuery(String message, Partition partition, WorkOnMainQuery<T> worker)
            throws DataStoreIOException, DKUSecurityException, InterruptedException {
        Splitter splitter = new Splitter(getDialect().getSemicolonExclusionPortionFinders());
        String[] statementSqls = splitter.split(expandQueryForPartition(partition));
        
        int lastSelectStatementIndex = SQLUtils.findLastSelectStatement(statementSqls, splitter);
        if (lastSelectStatementIndex < 0) {
            lastSelectStatementIndex = statementSqls.length - 1;
        }
        try (SQLConnectionProvider.SQLConnectionWrapper conn = newConnection()) {
            try (Statement stmt = SQLUtils.getProperlyStreamableStatement(getConnectionData(), conn)) {
                // Asks the driver to fetch one row at a time; the workers here read at most one
                // row or only metadata.
                stmt.setFetchSize(1);
                if (lastSelectStatementIndex > 0) {
                    logger.info("Executing queries before the select");
                    for (int i = 0; i < lastSelectStatementIndex; ++i) {
                        stmt.execute(statementSqls[i]);
                    }
                }

                try {
                    return worker.work(conn, stmt, statementSqls[lastSelectStatementIndex]);
                } finally {
                    if (lastSelectStatementIndex + 1 < statementSqls.length) {
                        logger.info("Executing queries after the select");
                        for (int i = lastSelectStatementIndex + 1; i < statementSqls.length; ++i) {
                            stmt.execute(statementSqls[i]);
                        }
                    }
                }                

            }
        } catch (SQLException e) {
            throw new DataStoreIOException(message, e);
        }
    }
    
    /**
     * Returns the configured query before any partition expansion.
     */
    public String getResolvedQuery() {
        return resolvedAbstractConfig.query;
    }
    
    /**
     * A blank query is a configuration error. A null partition or the id "NP" returns the query
     * unchanged, and any other partition goes through SQLUtils.getQueryForPartition.
     */
    public String expandQueryForPartition(final Partition partition) {
        if (StringUtils.isBlank(resolvedAbstractConfig.query)) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Dataset " + dataset.getFullName() + " is configured with mode 'SQL query' but the query is missing");
        } else if(partition == null || partition.id().equals("NP")) {
            return resolvedAbstractConfig.query;
        } else {
            logger.info("Getting query for partition " + partition);
            return SQLUtils.getQueryForPartition(resolvedAbstractConfig.query, partition);
        }
    }
    
    /**
     * Uses the same last-SELECT choice as runInExpandedAndSplitQuery, so the limit applies to the
     * statement whose rows are read. For example, with two statements ending in a SELECT, only
     * that second statement gets the dialect's limit clause. The statements are then joined back
     * with ";\n".
     */
    protected String insertLimitClause(String query, long maxRecords) throws DKUSecurityException {
        SQLDialect dialect = getDialect();
        Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
        String[] statementSqls = splitter.split(query);
        
        int lastSelectStatementIndex = SQLUtils.findLastSelectStatement(statementSqls, splitter);
        if (lastSelectStatementIndex < 0) {
            lastSelectStatementIndex = statementSqls.length - 1;
        }
        
        statementSqls[lastSelectStatementIndex] = dialect.getLimitedQuery(statementSqls[lastSelectStatementIndex], maxRecords);
        return Joiner.on(";\n").join(statementSqls);
    }
    
    /**
     * A single logger named dku.datasets.sql is shared by this class and its subclasses.
     */
    protected final static Logger logger = Logger.getLogger("dku.datasets.sql");
}
