/*
 * Implements a dataset handler for one SQL table: it counts rows, checks readiness, reads rows
 * through query-building input splits, and creates, truncates or drops the table. Most methods
 * open their own connection from newConnection or SQLConnectionProvider and close it before
 * returning, and they take the table location from resolvedAbstractConfig. Readiness checks and
 * TableClauseSplit instead expand catalog, schema and table from rawAbstractConfig, and they
 * tolerate unresolved variables. Readiness results and table-existence facts can be cached in a
 * caller-supplied session, keyed by dataset location, the expanded table and, for partition-scoped
 * checks, the partition. Clearing an external dataset first passes checkClearIsNotDangerous, which
 * reads admin and per-connection switches before any truncate or drop runs.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataflow.JobRunCodes;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.DatasetRecordCount;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.DatasetOrdering;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base handler for datasets backed by one table; every statement goes through getDialect(), so
 * quoting and full-name building follow the connection's SQL flavour.
 */
public abstract class AbstractSQLTableDatasetHandler extends AbstractSQLDatasetHandler {

    public AbstractSQLTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        super(authCtx, dataset, meta);
    }

    @Override
    public long getRecords() throws DataStoreIOException, DKUSecurityException, InterruptedException {
        // A blank table name fails at once with an invalid-config error, before any connection is
        // opened.
        if(StringUtils.isBlank(resolvedAbstractConfig.table))
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table defined on SQL dataset " + dataset.getFullName());

        try(SQLConnectionProvider.SQLConnectionWrapper conn = newConnection()) {
            try(Statement stmt = SQLUtils.getProperlyStreamableStatement(getConnectionData(), conn)) {
                // A fetch size of 1 is enough because COUNT(*) returns exactly one row with one
                // column.
                stmt.setFetchSize(1);
                stmt.execute("SELECT COUNT(*) from " + getDialect().getQuotedTableFullName(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table));
                ResultSet rs = stmt.getResultSet();
                // Moves the cursor onto that single row so that getLong(1) can read the count from
                // the first column.
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            // A failure to connect, execute or read is wrapped into a DataStoreIOException.
            throw new DataStoreIOException("Failed to count records", e);
        }
    }

    @Override
    public DatasetReadiness getSQLReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        // Readiness runs in stages: a possible short-circuit, a session cache lookup, a
        // table-existence check unless the session already knows the table, an optional content
        // hash, and an optional non-empty check. Only ready results are cached.
        if (StringUtils.isBlank(rawAbstractConfig.table))
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table defined on SQL dataset " + dataset.getFullName());

        try {
            SQLTableHashComputerFactory hashComputerFactory = new SQLTableHashComputerFactory(this);
            SQLTableHashComputer sqlTableHashComputer = hashComputerFactory.create();
            // When the session treats datasets as ready unless a content hash can be had, and the
            // factory gave no hash computer, there is nothing more to learn. The method then
            // returns ready with a null hash, with no variable expansion and no connection.
            if( (session != null) && session.alwaysConsiderReadyAndOnlyAccessDataIfAContentHashCanBeProvided && (sqlTableHashComputer == null)) {
                // Optim, we assume that we have already resolved JIT variables and checked that the table exists
                logger.debug("Short-circuiting unneeded JIT resolution and DB connection for already-known-ready SQL readiness check");
                return DatasetReadiness.ready(null);
            }
            // Caching needs a session; without one, every call goes to the database.
            boolean canReuseReadiness = (session != null);
            boolean mustCheckNotEmpty = dataset.getParams().isNotReadyIfEmpty();
            // Readiness is table-wide, and cached under a null partition, only when no emptiness
            // check is needed and any hash covers the whole table. Example: notReadyIfEmpty false
            // with a TABLE-scope hash gives a null cache partition, so all partitions share one
            // entry. A partition-scope hash keys the entry by p instead.
            boolean isTableWideReadiness = !mustCheckNotEmpty && (sqlTableHashComputer == null || sqlTableHashComputer.getHashScope() == SQLTableHashComputer.HashScope.TABLE);
            Partition cachePartition = isTableWideReadiness ? null : p;
            AbstractSQLConfig configWithJITResolvedTableLoc = getConfigWithJITResolvedTableLoc();
            // The session cache key uses this expanded table, not the raw config values.
            SQLUtils.@NonNull SQLTable resolvedSQLTable = getResolvedSQLTable(configWithJITResolvedTableLoc);
            if (canReuseReadiness) {
                // Restore cached well-known readiness
                DatasetReadiness cachedReadiness = session.getReusableSQLTableReadiness(dataset.getLoc(), resolvedSQLTable, cachePartition);
                if (cachedReadiness != null) {
                    // On a cache hit the method returns without opening a connection.
                    logger.infoV("Readiness check of SQL table for dataset=%s partition=%s -> %s readiness cache hit", dataset.getFullName(), p.id(), isTableWideReadiness ? "table-wide" : "partition-scoped");
                    return cachedReadiness;
                }
            }
            // Table existence is trusted only when it comes from the session; otherwise a database
            // check runs on the connection below.
            boolean tableKnownToExist = canReuseReadiness && session.isSQLTableKnownToExist(dataset.getLoc(), resolvedSQLTable);
            try(SQLConnectionProvider.SQLConnectionWrapper conn = newConnection()) {
                if (!tableKnownToExist) {
                    boolean tableExists = getDialect().tableExists(authCtx, getConnectionData(), conn, configWithJITResolvedTableLoc.catalog, configWithJITResolvedTableLoc.schema, configWithJITResolvedTableLoc.table, dataset.getProjectKey());
                    if (!tableExists) {
                        // A missing table gives not-ready rather than an error, and carries a
                        // coded exception that says why.
                        return DatasetReadiness.notReady(new CodedSQLException(JobRunCodes.ERR_JOB_INPUT_DATASET_NOT_READY_NO_TABLE, "SQL table does not exist: " + resolvedAbstractConfig.table));
                    }
                    if (canReuseReadiness) {
                        // Only the table's existence is remembered here; the readiness itself is
                        // cached further down, once it is known to be ready.
                        session.rememberExistingSQLTable(dataset.getLoc(), resolvedSQLTable);
                    }
                }
                // Compute more precise readiness, if possible (partition hash, partition non empty)
                String hash = null;
                if (sqlTableHashComputer != null) {
                    // Depending on the computer's scope, the hash covers partition p or the whole
                    // table; it stays null when no computer applies.
                    hash = sqlTableHashComputer.computeHash(getConnectionData(), conn, configWithJITResolvedTableLoc, resolvedSQLTable, p);
                }
                if (mustCheckNotEmpty) {
                    logger.info("Checking whether partition " + p.id() + " is empty");
                }
                // With notReadyIfEmpty set, the partition's split goes to the row-oriented helper,
                // which decides readiness from the split's data and carries the hash along.
                // Otherwise an existing table is ready.
                DatasetReadiness ret = mustCheckNotEmpty ? RowOrientedDatasetHandler.Utils.getReadinessNotEmpty((RowsInputSplit) getPartitionSplit(p), hash) : DatasetReadiness.ready(hash);
                // Not-ready and error results are never cached, so a later call checks the
                // database again.
                if (canReuseReadiness && ret.isReady()) {
                    session.cacheReusableSQLTableReadiness(dataset.getLoc(), resolvedSQLTable, cachePartition, ret);
                }
                return ret;
            }
        } catch (SQLException e) {
            // Don't wrap codedSQLExceptions as DatastoreIO or Security exceptions !
            if(e instanceof CodedSQLException) {
                return DatasetReadiness.error(e);
            } else {
                try {
                    // Other SQL exceptions are parsed into coded form using the connection data.
                    // If that parsing raises a security exception, that exception becomes the
                    // reported error instead.
                    CodedSQLException cse = SQLExceptionsParser.newCodedSQLException("Failed to query table metadata", getConnectionData(), e, true);
                    return DatasetReadiness.error(cse);
                } catch(DKUSecurityException e1) {
                    return DatasetReadiness.error(e1);
                }
            }
        } catch (Exception e) {
            // Any other failure, such as an error while expanding variables, is returned as an
            // error readiness instead of being thrown.
            return DatasetReadiness.error(e);
        }
    }

    /**
     * Catalog and schema go through the connection's resolution and expansion, and a blank schema
     * becomes null. The table name is kept as it was expanded, without further resolution.
     */
    private SQLUtils.@NonNull SQLTable getResolvedSQLTable(AbstractSQLConfig configWithJITResolvedTableLoc) throws DKUSecurityException {
        SQLUtils.SQLTable tableConf = SQLUtils.resolveAndExpandSQLCatalogAndSchema(getConnectionData(), dataset.getProjectKey(), configWithJITResolvedTableLoc.catalog, configWithJITResolvedTableLoc.schema);
        // return complete but unresolved table name
        return new SQLUtils.SQLTable(tableConf.getCatalog(), tableConf.getSchemaNullIfBlank(), configWithJITResolvedTableLoc.table);
    }

    /**
     * Takes the first item of the variables-expansion loop, failing if there is none, and pushes
     * it as a dynamic variable level. It then expands the catalog, table and schema fields of the
     * raw config, leaving unresolved variables in place; try-with-resources pops the level once
     * expansion ends.
     */
    private AbstractSQLConfig getConfigWithJITResolvedTableLoc() throws Exception {
        JsonObject jo = VariablesExpansionLoopItemsIterable.firstIterationOnlyFailIfNone(authCtx, dataset.getProjectKey(), rawAbstractConfig.variablesExpansionLoopConfig, "Repeating dataset is empty, cannot get sample");
        try(AutoCloseable x = DynamicLevelsStack.withLevel(jo)) {
            return VariablesUtils.expandObjectFieldsAllowUnresolved(dataset.getProjectKey(), rawAbstractConfig, "catalog", "table", "schema");
        }
    }

    @Override
    protected RowsInputSplit getHasDataSplit() throws Exception {
        // Returns a split that reads the whole table, with no filter.
        return new HasDataSplit();
    }

    @Override
    public void clearAllData() throws Exception {
        // Connection writability is checked first, then the external-dataset guard, so neither
        // truncate nor drop runs if either check throws.
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
        checkClearIsNotDangerous();
        // A connection-level preference selects TRUNCATE, which keeps the table structure;
        // otherwise the table is dropped.
        if(ConnectionUtils.shouldPreferTruncateTable(authCtx, resolvedAbstractConfig.connection)) {
            truncateTable();
        } else {
            dropTable();
        }
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
        checkClearIsNotDangerous();
        // The structure must go as well, so this always drops, whatever the truncate preference
        // says.
        dropTable();
    }

    protected final void checkClearIsNotDangerous() throws CodedSQLException {
        // Calls made through the handler count as explicitly requested, so the implicit-clear
        // allowance never applies to them.
        checkClearIsNotDangerous(authCtx, dataset, true);
    }

    /**
     * Managed datasets always pass. For an external one, clearing is allowed when allowClear is
     * true, or when allowImplicitClear is true and the request is implicit; otherwise it throws.
     * Example: with the defaults (allowClear false, allowImplicitClear true), an explicit clear
     * throws while an implicit one goes ahead with a warning.
     */
    public static void checkClearIsNotDangerous(AuthCtx authCtx, Dataset dataset, boolean explicitelyRequested) throws CodedSQLException {
            AbstractSQLConfig params = dataset.getParamsAs(AbstractSQLConfig.class);
            // A blank connection name falls back to a placeholder, so the property keys built
            // below are still well formed.
            String connectionName = StringUtils.defaultIfBlank(params.connection, "no_connection");

            if(!dataset.isManaged()) {
                // You can allow to clear the data from external datasets (when this would be dangerous)
                // + optionally refuse that when triggered on an implicit manner
                // There are 2 levels of configuration :
                // 1st through an admin environment parameter,
                boolean allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.external."+connectionName+".allowClear", false);
                // These admin values are keyed by connection name, and they serve as defaults for
                // the per-connection properties read next.
                boolean allowedImplicit = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.external."+connectionName+".allowImplicitClear", true);
                // 2nd through a per-connection property
                try {
                    // Per-connection properties override the admin values only when the connection
                    // is an AbstractSQLConnection. Any failure during this lookup is swallowed,
                    // and the admin values then stand.
                    DSSConnection conn = ConnectionsDAO.get().getConnection(authCtx, connectionName);
                    if(conn instanceof AbstractSQLConnection) {
                        Params p = ConnectionUtils.getParamsFromProperties(authCtx, (AbstractSQLConnection)conn);
                        allowed = p.getBoolParam("dku.connection.externalDatasets.allowClear", allowed);
                        allowedImplicit = p.getBoolParam("dku.connection.externalDatasets.allowImplicitClear", allowedImplicit);
                    }
                } catch(Throwable e) { /* Ignored */ }

                if(allowed) {
                    // OK, you're on your own, go ahead
                    logger.warnV("Clearing dataset %s on external SQL connection %s, table %s", dataset.getName(), connectionName, params.table);
                } else if(allowedImplicit && !explicitelyRequested) {
                    // OK, you're on your own, but only for implicit triggers
                    logger.warnV("Implicitely clearing dataset %s on external SQL connection %s, table %s", dataset.getName(), connectionName, params.table);
                } else {
                    throw new CodedSQLException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Clearing external (i.e., non-managed) datasets in connection "+connectionName+" is forbidden. Do you want to use a managed dataset instead?");
                }
            }
    }

    /**
     * Reads the table through a generated SELECT. The input filter becomes a WHERE condition when
     * it translates to SQL, and sampling, limit and ordering go into the query where the dialect
     * allows.
     */
    public class TableClauseSplit extends RowsInputSplit {
        protected InputFilter filter;
        protected final AbstractSQLConfig configWithJITResolvedTableLoc;

        protected TableClauseSplit(InputFilter filter) {
            this.filter = filter;
            // The table location is expanded once, at construction, from the raw config with
            // unresolved variables allowed; push rejects a blank table later.
            configWithJITResolvedTableLoc = VariablesUtils.expandObjectFieldsAllowUnresolved(dataset.getProjectKey(), rawAbstractConfig, "catalog", "table", "schema");
        }

        protected boolean performBigQuerySampling = false;

        /**
         * Null means no alias on the FROM item; subclasses may override it to name the source.
         */
        protected String getSourceAlias() {
            return null;
        }

        /**
         * Returns null both when there is nothing to filter and when translation fails. In the
         * failure case the split reads unfiltered rows and logs the reason, so callers cannot
         * assume the filter was applied.
         */
        public @Nullable ExpressionBuilder generateFilterClause() {
            if (filter != null && FilterDescUtils.willFilter(filter.getFilter())) {
                try {
                    ExpressionBuilder eb = FilterDescUtils.getSQLExpressionBuilder(filter.getFilter(), getDialect(), dataset, false);
                    // Rendering once makes translation errors surface here, inside the catch,
                    // rather than later when the full query is built.
                    eb.toSQL(getDialect());// Validate SQL builder object
                    return eb;
                } catch (Exception e) {
                    logger.info("Filter expression \"" + FilterDescUtils.getFilterRepr(filter.getFilter()) + "\" could not be translated into SQL, perform request without filter (" + e.getMessage() + ")");
                }
            }
            return null;
        }

        /**
         * Holds the filter clause first, then the dialect's random-sample expression when a sample
         * clause is given. Either may be absent, so the list has zero to two entries.
         */
        public List<ExpressionBuilder> generateClauses(QueryAst.SampleClause sampleClause) throws SQLException {
            List<ExpressionBuilder> resultClauses = new ArrayList<>();

            ExpressionBuilder filterClause = generateFilterClause();
            if (filterClause != null) {
                resultClauses.add(filterClause);
            }

            try {
                if(sampleClause != null) {
                    resultClauses.add(new ExpressionBuilder.ExpressionBuilderFactory().expr(getDialect().getRandomSampleClause(sampleClause)));
                }
            } catch (DKUSecurityException e) {
                // A security failure while reaching the dialect is rethrown as SQLException, so
                // push maps it to its datastore error.
                throw new SQLException("Unable to get SQL dialect, unable to generate additional sampling clause", e);
            }

            return resultClauses;
        }


        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            if(StringUtils.isBlank(configWithJITResolvedTableLoc.table))
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified for dataset " + dataset.getFullName());

            // The dialect decides where random sampling can be expressed: FROM, WHERE, ORDER BY
            // with LIMIT, or not at all. A null limit always gives NOT_SUPPORTED.
            SQLDialect.RandomSampleClauseLocation randomSampleClauseLocation = getRandomSampleClauseLocation(limit);
            QueryAst.SampleClause sampleClause = null;
            if(randomSampleClauseLocation != SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED) {
                logger.debug("Random sampling will be done in database");
                // The assert holds because a null limit never yields a supported location.
                assert(limit != null);
                sampleClause = QueryAst.SampleClause.sampleClause(limit);
            }

            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
            // The sample clause is attached to the FROM item only for dialects that place sampling
            // there.
            queryBuilder.from(configWithJITResolvedTableLoc.catalog, configWithJITResolvedTableLoc.schema, configWithJITResolvedTableLoc.table, getSourceAlias(), randomSampleClauseLocation == SQLDialect.RandomSampleClauseLocation.FROM ? sampleClause : null);
            queryBuilder.where(generateClauses(randomSampleClauseLocation == SQLDialect.RandomSampleClauseLocation.WHERE ? sampleClause : null).toArray(new ExpressionBuilder[0]));


            // In this mode rows are put in random order, and the LIMIT added just below cuts them
            // down.
            if (randomSampleClauseLocation == SQLDialect.RandomSampleClauseLocation.ORDER_BY_AND_LIMIT) {
                queryBuilder.order(new ExpressionBuilder.ExpressionBuilderFactory().expr(getDialect().getRandomSampleClause(sampleClause)));
            }
            // A LIMIT is added only when sampling is not done in the database, or in
            // ORDER_BY_AND_LIMIT mode; FROM and WHERE modes add none here. A maxRecords of zero or
            // less means no limit. Example: maxRecords 1000 with NOT_SUPPORTED gives LIMIT 1000,
            // but the same limit with WHERE sampling adds no LIMIT.
            if (limit != null && limit.maxRecords > 0 && (randomSampleClauseLocation == SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED || randomSampleClauseLocation == SQLDialect.RandomSampleClauseLocation.ORDER_BY_AND_LIMIT)) {
                queryBuilder.limit(limit.maxRecords);
            }


            SelectQueryBuilder topLevelQueryBuilder = queryBuilder;
            // In ORDER_BY_AND_LIMIT mode the inner query already orders randomly and limits. It is
            // therefore wrapped as subquery __dku_inner, and user ordering sorts only the sampled
            // rows. In the other modes the ordering goes on the same query.
            if (limit != null && limit.ordering.enabled) {
                if (randomSampleClauseLocation == SQLDialect.RandomSampleClauseLocation.ORDER_BY_AND_LIMIT) {
                    topLevelQueryBuilder = new SelectQueryBuilder();
                    topLevelQueryBuilder.from(queryBuilder, "__dku_inner");
                }
                for(DatasetOrdering.DatasetOrderingRule order : limit.ordering.rules) {
                    // Each rule adds one ORDER BY term, in list order, ascending or descending
                    // according to its flag.
                    topLevelQueryBuilder.order(order.columnName, QueryAst.OrderType.valueOf(order.asc ? "ASC" : "DESC"));
                }
            }

            try {
                SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
                try {
                    // Whatever the outcome, the finally block logs the exit and then rolls back
                    // and closes the connection.
                    return executePush(conn, topLevelQueryBuilder.toSQL(getDialect()), out, cf, rf, limit, listener, warningsContext, true);
                } finally {
                    logger.info("Exited push");
                    SQLUtils.unsafeRollbackAndClose(conn);
                }
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                throw e;
            } catch (SQLException e) {
                // Other SQL errors are parsed with the connection data into a
                // DataStoreIOException.
                throw SQLExceptionsParser.newDatastoreIOException("Failed to read data from table", getConnectionData(), e, true);
            }
        }

        @Override
        public String getDesc() {
            String filterDesc = "none";
            ExpressionBuilder filterClause = generateFilterClause();
            if(filterClause != null) {
                try {
                    filterDesc = filterClause.toSQL(getDialect());
                } catch (Exception e) {
                    filterDesc = "unknown";
                }
            }
            return "Table-Clause: " + filterDesc;
        }
    }

    /**
     * Reads the table with a plain SELECT * on the resolved config, with no filter, sampling or
     * ordering; only maxRecords is honoured.
     */
    class HasDataSplit extends RowsInputSplit {

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            if(StringUtils.isBlank(resolvedAbstractConfig.table))
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified for dataset " + dataset.getFullName());

            SQLDialect dialect = getDialect();
            String query = "SELECT * FROM " + dialect.getQuotedTableFullName(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table);
            // When maxRecords is positive, the dialect wraps the query in its own row-limiting
            // syntax; zero or less reads every row.
            String q = limit != null && limit.maxRecords > 0 ? dialect.getLimitedQuery(query, limit.maxRecords) : query;
            try {
                SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
            	try {
                    return executePush(conn, q, out, cf, rf, limit, listener, warningsContext, false);
            	} finally {
            	    logger.info("Exited push");
            	    SQLUtils.unsafeRollbackAndClose(conn);
            	}
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                throw e;
            } catch (SQLException e) {
                // Unlike TableClauseSplit, SQL errors are wrapped directly, without parsing them
                // against the connection data.
                throw new DataStoreIOException("Failed to read data from table", e);
            }
        }

        @Override
        public String getDesc() {
            return "Table-HasData";
        }
    }

    /**
     * Returns true when there is no effective filter or when getSQLExpression succeeds; any
     * exception gives false. Its last argument is true, while generateFilterClause passes false.
     */
    public boolean isFullyTranslatable(InputFilter filter) {
        if (filter == null || !FilterDescUtils.willFilter(filter.getFilter())) {
            return true;
        }
        try {
            FilterDescUtils.getSQLExpression(filter.getFilter(), getDialect(), dataset, true);
            return true;
        } catch(Exception e){
            return false;
        }
    }

    @Override
    public void createManaged() throws Exception {
        // A schema is required to create the table; without one, nothing is attempted.
        if(dataset.getSchema() == null) {
            throw ErrorContext.iaef("Dataset %s has no schema, can't create table", dataset.getName());
        }
        try(SQLConnectionProvider.SQLConnectionWrapper conn = newConnection()) {
            SQLDialect dialect = getDialect();
            try {
                InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
                // The table is created only when needed. Warnings gathered during creation are
                // logged, not thrown.
                dialect.createTableIfNeeded(authCtx, getConnectionData(), conn, dataset, true, messages);
                if(!messages.isEmpty()) {
                    logger.warn("Warnings were raised during table creation: "+ messages.report("\n"));
                }
            } catch(Exception e) {
                // Rollback is attempted only on dialects that support transactions; the original
                // error is then rethrown.
                if(dialect.supportsCommitAndRollback())
                    conn.rollback();
                throw e;
            }
        } catch(SQLException e) {
            throw new DataStoreIOException("Failed to create table", e);
        }
    }

    /**
     * The drop is skipped when the table does not exist, so clearing an absent table does nothing.
     * The existence check and the drop each open their own connection.
     */
    protected void dropTable() throws DataStoreIOException, DKUSecurityException {
        if(tableExists()) {
            try(SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(getConnectionData(), authCtx, dataset.getProjectKey())) {
                // Any failure while connecting or dropping is wrapped as a DataStoreIOException.
                getDialect().dropTable(authCtx, getConnectionData(), conn, new SQLUtils.SQLTable(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table, true));
            } catch(Exception e) {
                throw new DataStoreIOException("Failed to drop table", e);
            }
        }
    }

    /**
     * Uses the same existence guard as dropTable, so truncating an absent table does nothing.
     */
    protected void truncateTable() throws DataStoreIOException, DKUSecurityException, InterruptedException {
        if(tableExists()) {
            try(SQLConnectionProvider.SQLConnectionWrapper conn = newConnection()) {
                SQLDialect dialect = getDialect();
                try {
                    SQLUtils.safeExec(conn, "TRUNCATE TABLE " + dialect.getQuotedTableFullName(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table), true);
                    // The commit is issued only on transactional dialects.
                    if(dialect.supportsCommitAndRollback())
                        conn.commit();
                } catch(SQLException e) {
                    // On failure, the work is rolled back where the dialect allows, and the SQL
                    // error is rethrown to be wrapped below.
                    if(dialect.supportsCommitAndRollback())
                        conn.rollback();
                    throw e;
                }
            } catch(SQLException e) {
                throw new DataStoreIOException("Failed to truncate table", e);
            }
        }
    }

    protected boolean tableExists() throws DataStoreIOException, DKUSecurityException {
        try(SQLConnectionProvider.SQLConnectionWrapper conn = newConnection()) {
            // Uses the resolved catalog, schema and table, unlike the readiness check, which
            // expands the raw config.
            return getDialect().tableExists(authCtx, getConnectionData(), conn, resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table, dataset.getProjectKey());
        } catch(Exception e) {
            throw new DataStoreIOException("Failed to check table existence", e);
        }
    }

    /**
     * Differs from getUnresolvedTable only in reading the resolved config instead of the raw one.
     */
    public SQLUtils.SQLTable getResolvedTable() {
        return new SQLUtils.SQLTable(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table, true);
    }

    public SQLUtils.SQLTable getUnresolvedTable() {
        return new SQLUtils.SQLTable(rawAbstractConfig.catalog, rawAbstractConfig.schema, rawAbstractConfig.table, true);
    }


    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        // Writability is checked before any writer is chosen.
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
        // Only a single target split, number 0, is expected.
        assert targetSplit == 0;
        // A fast-path output, when the builder provides one, takes precedence over both table
        // writers.
        SQLViaCloudAutoFastPathOutput fp = new SQLViaCloudAutoFastPathBuilder(this).buildIfCanUseAutoFastPath(targetPartition, warningsContext, false);
        if (fp != null) return fp;

        // By default, we use COPY when it's available and when it has not been explicitly disabled
        boolean dontUseCopy = "true".equals(AbstractSQLConnection.CustomDatabaseProperty.getDkuPropertyOrNull(dataset.getModel().dkuProperties, "write_using_copy.disabled"));
        // The dialect id is matched ignoring case, and only when the meta is the generic JDBC one.
        boolean isYellowBrick = "Yellowbrick".equalsIgnoreCase(getDialect().getId()) && (getMeta() == BuiltinSQLDatasets.JDBC_META);
        // Any of the listed metas, or the id match above, selects the COPY-based writer; every
        // other case falls through to the plain table writer.
        if(!dontUseCopy && (getMeta() == BuiltinSQLDatasets.GREENPLUM_META
                || getMeta() == BuiltinSQLDatasets.POSTGRESQL_META
                || getMeta() == BuiltinSQLDatasets.DATABRICKS_LAKEBASE_META
                || getMeta() == BuiltinSQLDatasets.ALLOYDB_META
                || isYellowBrick)) {
            return new PGCopySQLTableOutput(this, dataset, targetPartition, warningsContext);
        }

        return new SQLTableOutput(this, dataset, targetPartition, warningsContext);
    }

    @Override
    public boolean outputHandlesClear() {
        // Signals that the output itself handles clearing the target, rather than the caller.
        return true;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() {
        return false;
    }

    public void prepareSqlTableForWrite(AuthCtx authCtx, Partition targetPartition, Output.WriteMode writeMode, InfoMessage.InfoMessages messages) throws Exception {
        // Uses the authCtx passed in, not the handler's own, for both the connection and the table
        // preparation.
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(getConnectionData(), authCtx, getDataset().getProjectKey())) {
            getDialect().prepareTableForWriting(authCtx, getConnectionData(), conn, writeMode, getDataset(), targetPartition, false, messages);
        }
    }

    @Override
    public DatasetRecordCount getRecordsFast() throws Exception {
        SQLDialect dialect = getDialect();
        // Returns null when the dialect cannot report a row count; otherwise the count comes from
        // the dialect, not from scanning rows.
        if (dialect.supportRetrieveTableRowCount()) {
            SQLConnectionProvider.SQLConnectionData connectionData = getConnectionData();
            try {
                try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connectionData, authCtx, dataset.getProjectKey())) {
                    SQLUtils.SQLTable sqlTable = new SQLUtils.SQLTable(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table);
                    return dialect.retrieveTableRowCount(connectionData, conn, sqlTable);
                }
            } catch (Exception e) {
                throw new DataStoreIOException("Failed to retrieve table row count", e);
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean handlesSamplingMethodDuringPush(ExtractionLimit limit) throws DKUSecurityException {
        // True exactly when push would place a sample clause into the generated query.
        return getRandomSampleClauseLocation(limit) != SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED;
    }

    /**
     * A null limit means no sampling was requested. Otherwise the dialect chooses a location from
     * the sampling method, the max records, the ratio and the seed.
     */
    private SQLDialect.RandomSampleClauseLocation getRandomSampleClauseLocation(ExtractionLimit limit) throws DKUSecurityException {
        if(limit==null) {
            return SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED;
        }
        return getDialect().getRandomSampleClauseLocation(limit.samplingMethod, limit.maxRecords, limit.samplingRatio, limit.samplingSeed);
    }

    public void tryAddCommentToTable(String description, InfoMessage.InfoMessages messages) throws SQLException, DKUSecurityException, InterruptedException {
        try(SQLConnectionProvider.SQLConnectionWrapper conn = newConnection()){
            SQLDialect dialect = getDialect();

            // A config switch, checked against the live connection, gates comment writing; when it
            // is off, nothing is written and no message is added.
            if(resolvedAbstractConfig.hasWriteDatasetDescriptionAsSQLCommentEnabled(conn.getConnectionData().getConnection())) {
                // The dialect shortens the description before it is written as the table comment.
                dialect.tryAddCommentToTable(conn, new DatabaseObjectKey(resolvedAbstractConfig), dialect.truncateDescription(description, resolvedAbstractConfig.table,  true), messages);
            }
        }
    }

    /**
     * Never throws: a failure is logged and added to messages as a warning, and dialects without
     * SQL comment support also get a warning.
     */
    public void tryWriteColumnComments(AuthCtx authCtx, String projectKey, List<SchemaColumn> columns, InfoMessage.InfoMessages messages) {
        try(SQLConnectionProvider.SQLConnectionWrapper conn = newConnection()) {
            if(getDialect().supportsWriteSQLComment())
                getDialect().tryWriteColumnComments(authCtx, conn, new DatabaseObjectKey(resolvedAbstractConfig), columns, projectKey, false, messages);
            else
                messages.withWarning(SQLCodes.WARN_SQL_COMMENTS_NOT_SUPPORTED, "This connection type does not support the synchronization of column descriptions into the database.");
        } catch (Exception e) {
            logger.warn("Failed to synchronize column comments", e);
            messages.withWarning(SQLCodes.ERR_SQL_CANNOT_SYNC_COLUMN_DESC, ExceptionUtils.getMessageWithCauses(e));
        }
    }


    /**
     * Static, so the static checkClearIsNotDangerous can log as well.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql");

}
