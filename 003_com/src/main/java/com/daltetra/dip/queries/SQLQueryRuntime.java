/*
 * Runs a list of SQL statements on one connection as a unit: statements before a main statement,
 * the main statement whose result is read, and statements after it that run only when closing with
 * commit. init must come first; it opens the connection when this runtime owns it, builds the
 * statement list from either a query bunch or the query text, picks the main statement and may add
 * a row limit to it. Then exactly one of iterator(), getPage() or getResultSet() runs the earlier
 * statements and the main one, and close() finishes the main statement, runs the later ones,
 * commits and releases the connection. While a statement runs, a Hive log sniffer may tail its
 * logs into a shared builder that getLogTail and getExtraHiveInfo read.
 */
package com.daltetra.dip.queries;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.debug.DebugSleeper;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.hive.Hiveserver2LogSniffer;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.sql.SynapseSQLDialect;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.hproxy.utils.HiveUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

public class SQLQueryRuntime {

    /**
     * Resolved connection settings; its dialect decides semicolon stripping, limits, value
     * formatting, commit support and whether the MySQL kill path is used on cancel.
     */
    private final SQLConnectionProvider.SQLConnectionData connectionData;
    private final AuthCtx authCtx;
    private final String projectKey;
    private final QueryParams queryDesc;
    /**
     * True when no connection was passed in; init then opens the connection and close() closes it,
     * otherwise both leave the connection alone.
     */
    private final boolean ownsTheConnection;
    private SQLConnectionProvider.SQLConnectionWrapper conn;
    /**
     * One entry per statement part, built by init in execution order; null before init and after
     * close().
     */
    private StatementState[] stmts;
    /**
     * Usage record of the main statement; started when it executes and completed only in close(),
     * so it stays null when the main statement was never run.
     */
    private ComputeResourceUsage mainStatementCRU;
    /**
     * Position of the main statement in stmts; statements before it run first, statements after it
     * run in close().
     */
    private int selectStmtIndex;
    /**
     * Collects JDBC warnings from each earlier statement and from the main statement in getPage;
     * the same list object is handed to the page result.
     */
    private List<String> warningMessages = new ArrayList<>();

    public @Nullable ComputeResourceUsage getMainStatementCRU(){
        return mainStatementCRU;
    }

    /**
     * Text of one statement part and the JDBC object created for it; pstmt is filled in PREPARED
     * mode and stmt in UNPREPARED mode, and each is nulled again once an earlier or later
     * statement is closed.
     */
    static class StatementState {
        String text;
        Statement stmt;
        PreparedStatement pstmt;
        StatementState(String text) {
            this.text = text;
        }
    }

    /**
     * Row cap from init; zero or less means no cap, otherwise it becomes JDBC max rows and
     * possibly a limit in the SQL text.
     */
    private int maxRows;

    /**
     * Set only by the bunch constructor; when non-null, init builds the statement list from it
     * instead of splitting the query text.
     */
    private QueryBunch queryBunch;
    /**
     * Statement being executed right now, or null between statements; getLogTail returns null
     * while it is null.
     */
    private Statement currentStatement;
    private Hiveserver2LogSniffer logSniffer;
    private final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

    /**
     * Values bound in order to the main statement's placeholders, only in PREPARED mode; null for
     * the bunch constructor.
     */
    private final List<Object> parameterValues;

    /**
     * Looks up connection data for the project and auth context, then delegates to the owning
     * constructor.
     */
    public SQLQueryRuntime(String projectKey, QueryParams queryDesc, List<Object> paramValues, AuthCtx authCtx) throws IOException, DKUSecurityException, SQLException {
        this(queryDesc, paramValues, SQLConnectionProvider.getConnectionData_NT(authCtx, projectKey, queryDesc), authCtx, projectKey);
    }

    /**
     * Owning variant: init opens the connection and close() closes it.
     */
    public SQLQueryRuntime(QueryParams queryDesc, List<Object> paramValues, SQLConnectionProvider.SQLConnectionData connectionData, AuthCtx authCtx, String projectKey) {
        this.queryDesc = queryDesc;
        this.connectionData = connectionData;
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.ownsTheConnection = true;
        this.parameterValues = paramValues;
        // Rewrites the sql field of the passed QueryParams itself, so the caller's object sees the
        // stripped text too.
        if(this.connectionData.getDialect().needsToHaveTrailingSemicolonsRemoved()) {
            this.queryDesc.sql = HiveUtils.removeTrailingSemicolons(this.queryDesc.sql);
        }
    }

    /**
     * Borrowed-connection variant: the given connection is used as is and is never closed by
     * close().
     */
    public SQLQueryRuntime(QueryParams queryDesc, List<Object> paramValues, SQLConnectionProvider.SQLConnectionData connectionData, SQLConnectionProvider.SQLConnectionWrapper conn, AuthCtx authCtx, String projectKey) {
        this.queryDesc = queryDesc;
        this.connectionData = connectionData;
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.ownsTheConnection = false;
        this.parameterValues = paramValues;
        this.conn = conn;
        if(this.connectionData.getDialect().needsToHaveTrailingSemicolonsRemoved()) {
            this.queryDesc.sql = HiveUtils.removeTrailingSemicolons(this.queryDesc.sql);
        }
    }

    /**
     * Bunch variant: the statement list comes from the bunch, no parameters are bound and no
     * trailing semicolons are removed.
     */
    public SQLQueryRuntime(QueryBunch queryBunch, SQLConnectionProvider.SQLConnectionData connectionData, AuthCtx authCtx, String projectKey) {
        this.queryDesc = new QueryParams();
        this.queryBunch = queryBunch;
        this.connectionData = connectionData;
        this.ownsTheConnection = true;
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.parameterValues = null;
    }

    private void cancelStatement(Statement stmt, String text) throws SQLException {
        // Pauses through DebugSleeper under the given key before the JDBC cancel.
        logger.info("Cancelling statement:" + stmt + " (" + text + ")");
        DebugSleeper.sleepUninterruptible("sql.query.abort");
        stmt.cancel();
    }

    /**
     * Stops any log sniffer and cancels every statement object still held in stmts; earlier and
     * later statements that finished have already been closed and nulled, so mostly the running or
     * main one is hit.
     */
    public void cancel() throws SQLException {

        if (logSniffer != null) {
            try {
                logSniffer.stop();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interruption after the
                // sniffer stop failed.
                Thread.currentThread().interrupt();
                logger.error("Unable to stop log sniffing", e);
            }
            logSniffer = null;
        }

        if (stmts != null) {
            for (StatementState stmt : stmts) {
                if (stmt.pstmt != null)
                    cancelStatement(stmt.pstmt, stmt.text);
                if (stmt.stmt != null)
                    cancelStatement(stmt.stmt, stmt.text);
            }
            // For MySQL the connection is also killed through a separate helper after the
            // statement cancels.
            if(connectionData.getType() == ConnectionUtils.SQLConnectionType.MYSQL) {
                SQLQueryRecipeUtils.killMySQLConnection(connectionData, conn, authCtx, projectKey);
            }
        }
    }

    /**
     * Opens the connection if owned, prepares transaction mode, builds the statement list and
     * picks the main statement; must run before any execution method.
     */
    public void init(int maxRows) throws SQLException, DKUSecurityException, InterruptedException {

        if (ownsTheConnection) {
            conn = SQLConnectionProvider.newConnection(connectionData, authCtx, projectKey);
        }

        // With statements out of transaction, autocommit is switched on so each statement commits
        // on its own.
        if (queryDesc.querySettings.statementsOutOfTransaction) {
            SQLUtils.unsafeSetAutoCommit(conn, true);
            // On Synapse an explicit ROLLBACK TRANSACTION is also sent, ending any transaction
            // left open on the connection.
            if (connectionData.getDialect() instanceof SynapseSQLDialect) {
                SQLUtils.safeExec(conn, "ROLLBACK TRANSACTION");
            }
        }

        this.maxRows = maxRows;
        String[] sqlStatements = null;
        int selectStatementIndex = -1;
        // Bunch order is pre-queries, query, post-queries, so the main index is the pre-query
        // count; two pre-queries and one post-query give four parts with the main at index 2.
        if (queryBunch != null) {
            List<String> allSqls = Lists.newArrayList();
            allSqls.addAll(this.queryBunch.preQueries);
            allSqls.add(this.queryBunch.query);
            allSqls.addAll(this.queryBunch.postQueries);

            sqlStatements = allSqls.<String>toArray(new String[0]);
            selectStatementIndex = this.queryBunch.preQueries.size();
            logger.info("Received " + sqlStatements.length + " parts and the index of the select is "
                    + selectStatementIndex);
        } else {
            String sql = queryDesc.sql;
            logger.infoV("Will execute, limit=%s parseMode=%s execMode=%s sql=%s",
                    queryDesc.querySettings.addLimitToStatement,
                    queryDesc.querySettings.statementsParseMode,
                    queryDesc.querySettings.statementsExecutionMode,
                    sql);

            switch(queryDesc.querySettings.statementsParseMode) {
            case SPLIT:
                // Already split statements in the query description are used as they are; the text
                // is split only when none are given.
                sqlStatements = queryDesc.sqlStatements;
                // The splitter gets the dialect's exclusion finders so semicolons inside those
                // portions do not split statements.
                Splitter sqlSplitter = new Splitter(connectionData.getDialect().getSemicolonExclusionPortionFinders());
                if (sqlStatements == null) {
                    sqlStatements = sqlSplitter.split(sql);
                }

                // The last select statement becomes the main one; a negative result means none was
                // found and is handled below.
                selectStatementIndex = SQLUtils.findLastSelectStatement(sqlStatements, sqlSplitter);
                logger.info("Found " + sqlStatements.length + " parts and the index of the select is "
                        + selectStatementIndex);
                break;
            case RAW:
                // RAW mode sends the whole text as one statement, which is also the main one.
                sqlStatements = new String[] {sql};
                selectStatementIndex = 0;
                break;
            default:
                throw new IllegalStateException("Unsupported parse mode " + queryDesc.querySettings.statementsParseMode);
            }
        }

        // Without a detected select the last part is the main statement; three parts with no
        // select give index 2.
        selectStmtIndex = selectStatementIndex >= 0 ? selectStatementIndex : sqlStatements.length - 1;

        // The limit is written into the main statement's text only when a positive cap is set and
        // the setting asks for it; the cap is also applied as JDBC max rows at execution.
        if (maxRows > 0 && queryDesc.querySettings.addLimitToStatement) {
            sqlStatements[selectStmtIndex] = connectionData.getDialect().getLimitedQuery(
                    sqlStatements[selectStmtIndex], maxRows);
        }

        stmts = new StatementState[sqlStatements.length];
        for (int j = 0; j < sqlStatements.length; j++) {
            logger.info("Statement part " + j + (j == selectStmtIndex ? " (select)" : "") + " ='" + sqlStatements[j] + "'");
            stmts[j] = new StatementState(sqlStatements[j]);
        }
    }

    /**
     * Streams the main statement's rows one by one, as strings keyed by factory-made columns; rs
     * and meta are set by iterator() only when the main statement produced a result set.
     */
    public class SQLQueryIterator implements RowInputStream {
        private ResultSet rs;
        private ResultSetMetaData meta;
        private boolean applyDialectFormatter;
        private ColumnFactory cf;
        private RowFactory rf = new StreamRowFactory();
        private List<Column> columns = new ArrayList<>();
        private Schema schema = new Schema();

        /**
         * Must be called before next() when there is a result set: it builds the schema from the
         * metadata and one column per schema column, in result order.
         */
        public void init(ColumnFactory cf) throws SQLException {
            this.cf = cf;
            if (meta != null) {
                schema = SchemaReader.metadataToSchema(connectionData.getDialect(), meta, AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS, AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.add(this.cf.column(schema.getColumns().get(i - 1).getName()));
                }
            }
        }

        public Schema getSchema() {
            return this.schema;
        }

        /**
         * Switches next() from raw getString values to dialect formatting in UTC; returns this for
         * chaining.
         */
        public SQLQueryIterator enforceDialectFormatter() {
            applyDialectFormatter = true;
            return this;
        }

        @Override
        public Row next() throws SQLException {
            // No result set means the main statement returned none, so the stream is empty.
            if (rs == null) {
                return null;
            }
            if (!rs.next()) {
                return null;
            }
            Row row = rf.row();
            // JDBC columns are 1-based while schema and column lists are 0-based, hence the i - 1
            // offsets.
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String value = applyDialectFormatter
                        ? connectionData.getDialect().getValueAsDSSString(rs, meta.getColumnType(i), i,
                                schema.columns.get(i - 1), true, false, DateTimeZone.UTC)
                        : rs.getString(i);
                row.put(columns.get(i - 1), value);
            }
            return row;
        }

    }

    /**
     * Stops the sniffer of the previous statement before switching, so at most one sniffer runs;
     * passing null just stops sniffing.
     */
    private void setCurrentStatement(Statement s) throws InterruptedException {
        if (logSniffer != null) {
            logSniffer.stop();
            logSniffer = null;
        }

        currentStatement = s;
        // A sniffer is started only when the statement and connection allow Hive log sniffing; its
        // lines go to the shared tail builder and are logged at INFO.
        if (s != null && Hiveserver2LogSniffer.canSniff(s, connectionData)) {
            logSniffer = new Hiveserver2LogSniffer(s);
            logSniffer.startTailingAndRedirecting(logTailBuilder, new DKUtils.LoggingLineSubscription(Level.INFO));
        }
    }

    /**
     * Runs every statement before the main one, then the main one, and returns JDBC execute's
     * answer for the main statement: true when its first result is a result set.
     */
    private boolean executeAllStatementsUpToSelect() throws SQLException, InterruptedException {
        try {
            switch (queryDesc.querySettings.statementsExecutionMode) {
            case PREPARED:
                for (int i = 0; i < selectStmtIndex; i++) {
                    // Each earlier statement gets its own usage record, completed in the finally
                    // even when execution fails.
                    ComputeResourceUsage cru = SQLComputeResourceUsage.forSQLQuery(conn, stmts[i].text);
                    cru.reportStartNoFail();
                    try {
                        logger.info("Executing pre-statement: " + stmts[i].text);
                        stmts[i].pstmt = SQLUtils.getProperlyStreamablePreparedStatement(connectionData, conn, stmts[i].text);
                        setCurrentStatement(stmts[i].pstmt);
                        // Any result set of an earlier statement is closed right away; its rows
                        // are never read.
                        if (stmts[i].pstmt.execute()) {
                            closeResultSet(stmts[i].pstmt);
                        }
                        addWarnings(stmts[i].pstmt);
                    } finally {
                        cru.reportCompleteNoFail();
                        setCurrentStatement(null);
                        // Earlier statements are closed and nulled here, so only the main
                        // statement's object stays open for reading.
                        closePrepared(i);
                    }
                }

                logger.info("Executing main statement: " + stmts[selectStmtIndex].text);

                // The main statement is left open after execution; close() closes it and completes
                // its usage record.
                stmts[selectStmtIndex].pstmt = SQLUtils.getProperlyStreamablePreparedStatement(connectionData, conn, stmts[selectStmtIndex].text);
                if (maxRows > 0)
                    SQLUtils.setMaxRows(stmts[selectStmtIndex].pstmt, maxRows);

                // Binding uses 1-based JDBC positions; null binds as a null string, Long as long,
                // Double and any other Number as double, so an Integer 5 binds as 5.0, Boolean as
                // boolean, anything else as its toString.
                if (parameterValues != null && parameterValues.size() > 0) {
                    PreparedStatement ps = stmts[selectStmtIndex].pstmt;
                    for (int i = 0; i < parameterValues.size(); i++) {
                        Object pv = parameterValues.get(i);
                        logger.debug("  Set pv=" + pv + " for " + (i + 1) + " type: " + (pv == null ? null : pv.getClass()));
                        if (pv == null) {
                            ps.setString(i + 1, null);
                        } else if (pv instanceof Double) {
                            ps.setDouble(i + 1, (Double) pv);
                        } else if (pv instanceof Long) {
                            ps.setLong(i + 1, (Long) pv);
                        } else if (pv instanceof Number) {
                            ps.setDouble(i + 1, ((Number) pv).doubleValue());
                        } else if (pv instanceof Boolean) {
                            ps.setBoolean(i + 1, (Boolean) pv);
                        } else {
                            ps.setString(i + 1, pv.toString());
                        }
                    }
                }

                mainStatementCRU = SQLComputeResourceUsage.forSQLQuery(conn, stmts[selectStmtIndex].text);
                mainStatementCRU.reportStartNoFail();

                try {
                    setCurrentStatement(stmts[selectStmtIndex].pstmt);
                    // Wall-clock time around execute only, stored on the usage record; fetching
                    // rows later is not included.
                    long beforeStatementExecution = System.currentTimeMillis();
                    boolean ret = stmts[selectStmtIndex].pstmt.execute();
                    long afterStatementExecution = System.currentTimeMillis();
                    mainStatementCRU.sqlQuery.statementExecutionTime = (afterStatementExecution - beforeStatementExecution);
                    logger.info("Main statement has executed, ret=" + ret + ", time=" + (afterStatementExecution - beforeStatementExecution));
                    return ret;
                } finally {
                    setCurrentStatement(null);
                }
            // Same flow as PREPARED but with plain statements given the text at execute, so
            // parameterValues are never bound here.
            case UNPREPARED:
                for (int i = 0; i < selectStmtIndex; i++) {
                    ComputeResourceUsage cru = SQLComputeResourceUsage.forSQLQuery(conn, stmts[i].text);
                    cru.reportStartNoFail();

                    try {
                        logger.info("Executing pre-statement: " + stmts[i].text);
                        stmts[i].stmt = SQLUtils.getProperlyStreamableStatement(connectionData, conn);
                        setCurrentStatement(stmts[i].stmt);
                        if (stmts[i].stmt.execute(stmts[i].text)) {
                            closeResultSet(stmts[i].stmt);
                        }
                        addWarnings(stmts[i].stmt);
                    } finally {
                        cru.reportCompleteNoFail();
                        setCurrentStatement(null);
                        closeUnprepared(i);
                    }
                }

                logger.info("Executing main statement: " + stmts[selectStmtIndex].text);
                stmts[selectStmtIndex].stmt = SQLUtils.getProperlyStreamableStatement(connectionData, conn);
                if (maxRows > 0)
                    SQLUtils.setMaxRows(stmts[selectStmtIndex].stmt, maxRows);

                mainStatementCRU = SQLComputeResourceUsage.forSQLQuery(conn, stmts[selectStmtIndex].text);
                mainStatementCRU.reportStartNoFail();

                try {
                    setCurrentStatement(stmts[selectStmtIndex].stmt);
                    long beforeStatementExecution = System.currentTimeMillis();
                    boolean ret = stmts[selectStmtIndex].stmt.execute(stmts[selectStmtIndex].text);
                    long afterStatementExecution = System.currentTimeMillis();
                    mainStatementCRU.sqlQuery.statementExecutionTime = (afterStatementExecution - beforeStatementExecution);
                    logger.info("Main statement has executed, ret=" + ret + ", time=" + (afterStatementExecution - beforeStatementExecution));
                    return ret;
                } finally {
                    setCurrentStatement(null);
                }
            }
            // Reached only if the execution mode matches neither case.
            throw new Error("unreachable");
        } catch (SQLException e) {
            // Every SQL failure is rethrown as a new exception carrying the nested messages.
            throw ExceptionUtils.newSQLExceptionWithNestedMessages(e);
        }
    }

    /**
     * Copies the whole JDBC warning chain into warningMessages; a failure to read warnings is
     * logged and ignored so it never fails the query.
     */
    private void addWarnings(Statement statement) {
        if (statement == null) return;
        try {
            for (SQLWarning nextWarning = statement.getWarnings(); nextWarning != null; nextWarning = nextWarning.getNextWarning()) {
                warningMessages.add(nextWarning.getMessage());
            }
        } catch (Exception e) {
            logger.warn("Failed to fetch SQL query warnings ", e);
        }
    }

    /**
     * Closes only the current result set of the statement, if any; the statement itself stays
     * open.
     */
    private void closeResultSet(Statement statement) throws SQLException {
        if (statement == null) return;
        ResultSet resultSet = statement.getResultSet();
        if (resultSet != null) resultSet.close();
    }

    private void closePrepared(int i) throws SQLException {
        if (stmts[i].pstmt != null) {
            stmts[i].pstmt.close();
            stmts[i].pstmt = null;
        }
    }

    private void closeUnprepared(int i) throws SQLException {
        if (stmts[i].stmt != null) {
            stmts[i].stmt.close();
            stmts[i].stmt = null;
        }
    }

    /**
     * Runs each statement after the main one in order, each with its own usage record and closed
     * in its finally; their results are not read and their warnings are not collected.
     */
    private void executeAllStatementsAfterSelect() throws SQLException, InterruptedException {
        try {
            switch (queryDesc.querySettings.statementsExecutionMode) {
            case PREPARED:
                for (int i = selectStmtIndex + 1; i < stmts.length; i++) {
                    ComputeResourceUsage cru = SQLComputeResourceUsage.forSQLQuery(conn, stmts[i].text);
                    cru.reportStartNoFail();
                    try {
                        logger.info("Executing post-statement: " + stmts[i].text);
                        stmts[i].pstmt = SQLUtils.getProperlyStreamablePreparedStatement(connectionData, conn, stmts[i].text);
                        setCurrentStatement(stmts[i].pstmt);
                        stmts[i].pstmt.execute();
                    } finally {
                        cru.reportCompleteNoFail();
                        setCurrentStatement(null);
                        closePrepared(i);
                    }
                }
                break;
            case UNPREPARED:
                for (int i = selectStmtIndex + 1; i < stmts.length; i++) {
                    ComputeResourceUsage cru = SQLComputeResourceUsage.forSQLQuery(conn, stmts[i].text);
                    cru.reportStartNoFail();
                    try {
                        logger.info("Executing post-statement: " + stmts[i].text);
                        stmts[i].stmt = SQLUtils.getProperlyStreamableStatement(connectionData, conn);
                        setCurrentStatement(stmts[i].stmt);
                        stmts[i].stmt.execute(stmts[i].text);
                    } finally {
                        cru.reportCompleteNoFail();
                        setCurrentStatement(null);
                        closeUnprepared(i);
                    }
                }
                break;
            }
        } catch (SQLException e) {
            throw ExceptionUtils.newSQLExceptionWithNestedMessages(e);
        }
    }

    /**
     * Returns the main statement object matching the execution mode, since only that field is
     * filled.
     */
    private Statement getSelectedStatement() {
        if(SQLNotebookQuery.QueryStatementsExecutionMode.PREPARED.equals(queryDesc.querySettings.statementsExecutionMode))
            return stmts[selectStmtIndex].pstmt;
        else
            return stmts[selectStmtIndex].stmt;
    }

    /**
     * Executes up to and including the main statement and wraps its result set; without one the
     * returned iterator yields no rows. The caller must still call the iterator's init and later
     * close().
     */
    public SQLQueryIterator iterator() throws SQLException, InterruptedException {
        boolean hasResults = executeAllStatementsUpToSelect();
        SQLQueryIterator it = new SQLQueryIterator();
        if (hasResults) {
            it.rs = getSelectedStatement().getResultSet();
            it.meta = it.rs.getMetaData();
        }
        return it;
    }

    /**
     * Returns the tailed Hive log lines joined by newlines while a statement runs, and null
     * between statements.
     */
    public String getLogTail() {
        Statement s = currentStatement;
        if (s != null) {
            // Locks the builder while its lines are copied.
            synchronized (logTailBuilder) {
                return Joiner.on("\n").join(logTailBuilder.get().getLines());
            }
        } else {
            return null;
        }
    }

    /**
     * Returns Hive query, application and job ids seen by the sniffer, leaving out blank ones;
     * null when no sniffer is running.
     */
    public Map<String, String> getExtraHiveInfo() {
        if (logSniffer != null) {
            Map<String, String> extras = Maps.newHashMap();
            if (StringUtils.isNotBlank(logSniffer.hiveQueryId))
                extras.put("hiveQueryId", logSniffer.hiveQueryId);
            if (StringUtils.isNotBlank(logSniffer.applicationId))
                extras.put("applicationId", logSniffer.applicationId);
            if (StringUtils.isNotBlank(logSniffer.jobId))
                extras.put("jobId", logSniffer.jobId);
            return extras;
        } else {
            return null;
        }
    }

    public QueryRunResult getPage(int matchingRowsToSkip, int rowsToReturn, String filter) throws Exception {
        return getPage(matchingRowsToSkip, rowsToReturn, Long.MAX_VALUE, filter);
    }

    /**
     * Executes up to the main statement and reads its rows into one page; every failure is caught
     * and turned into an unsuccessful result rather than thrown.
     */
    public QueryRunResult getPage(int matchingRowsToSkip, int rowsToReturn, long sizeLimit, String filter) throws Exception {
        QueryRunResult result = new QueryRunResult();

        ResultSet resultSet = null;
        SQLDialect dialect = connectionData.getDialect();
        try {
            // Progress has two steps; one is added once the main result set is in hand.
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Executing sql query", 2.0, FutureProgressState.StateUnit.NONE)) {
                boolean mainHasResults = executeAllStatementsUpToSelect();
                if (mainHasResults) {
                    resultSet = getSelectedStatement().getResultSet();
                    state.increment(1.0);
                    ResultSetMetaData meta = resultSet.getMetaData();
                    Schema schema = SchemaReader.metadataToSchema(connectionData.getDialect(), meta, AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS, AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS);
                    int l = meta.getColumnCount();
                    for (int i = 1; i <= l; i++) {
                        // Each result column pairs its schema name and type with the JDBC type
                        // name and code.
                        SchemaColumn schemaColumn = schema.columns.get(i - 1);
                        result.columns.add(new QueryRunResult.ScriptRunResultColumn(schemaColumn.getName(),
                                meta.getColumnTypeName(i), schemaColumn.getType(), meta.getColumnType(i)));
                    }
                    int skippedMatching = 0;
                    long currentSize = 0;
                    boolean warned = false;
                    // All rows are read even after the page is full, so totalRows counts every row
                    // the database returned.
                    while (resultSet.next()) {
                        result.totalRows++;
                        // Every 1000 rows progress is logged and an interrupt check runs, which
                        // can end a long scan.
                        if (result.totalRows % 1000 == 0) {
                            logger.info("Enumerated " + result.totalRows + " rows");
                            FutureProgressState.checkInterrupt();
                        }
                        // A row is skipped once the page holds rowsToReturn rows or the size
                        // estimate is above sizeLimit; the size is checked before adding, so the
                        // last row taken can push it past the limit.
                        if (result.rows.size() >= rowsToReturn || currentSize > sizeLimit) {
                            if (!warned) {
                                warned = true;
                                String warning = result.rows.size() >= rowsToReturn ?
                                        "the maximum number of lines allowed : " + rowsToReturn :
                                        "the maximum memory size allowed : " + sizeLimit;
                                logger.warn(String.format("Result set truncated as it has a reached %s", warning));
                            }
                        } else {
                            boolean rowMatches = false;
                            // A row matches when any non-null column value, lowercased, contains
                            // the filter string as given.
                            if (filter != null) {
                                for (int i = 1; i <= l; i++) {
                                    if (resultSet.getString(i) != null && resultSet.getString(i).toLowerCase().contains(filter)) {
                                        rowMatches = true;
                                        break;
                                    }
                                }
                            } else {
                                rowMatches = true;
                            }

                            // The first matchingRowsToSkip matches are skipped; with skip 10 and
                            // rowsToReturn 5, matches 11 to 15 are returned.
                            if (rowMatches) {
                                if (skippedMatching >= matchingRowsToSkip) {
                                    if (result.rows.size() > rowsToReturn) {
                                        assert(false);
                                        // No need to scan for the rest of the rows
                                        // but we have to, to make sure count is right
                                    } else {
                                        String[] row = new String[l];
                                        for (int i = 1; i <= l; i++) {
                                            row[i - 1] = dialect.getValueAsDSSString(resultSet, meta.getColumnType(i), i,
                                                    schema.columns.get(i - 1), true, false, DateTimeZone.UTC);
                                        }
                                        // The estimate grows only for rows actually kept in the
                                        // page.
                                        currentSize += computeMemorySize(row);
                                        result.rows.add(row);
                                    }
                                } else {
                                    skippedMatching++;
                                }
                            }
                        }
                    }
                    logger.info("Result set has no more rows (returned " + result.totalRows + ")");
                } else {
                    try {
                        // For a non-select main statement the JDBC update count is reported;
                        // failing to get it only logs a warning.
                        result.updatedRows = getSelectedStatement().getUpdateCount();
                    } catch (Exception e) {
                        logger.warn("Failed to get update count for non-select: " + ExceptionUtils.getMessageWithCauses(e));
                    }
                }
                addWarnings(getSelectedStatement());
                result.success = true;
                result.warningMessages = warningMessages;
                // Clipped means the row count equals the cap set in init, so the database may have
                // stopped at the limit.
                result.totalRowsClipped = result.totalRows == maxRows;
                result.hasResultset = true;
                // The dialect extracts statistics from the result set, which is null when the main
                // statement gave none.
                result.successMessage = dialect.extractStatistics(resultSet);

                if (mainStatementCRU != null && mainStatementCRU.sqlQuery != null) {
                    mainStatementCRU.sqlQuery.fetchedRowCount = result.totalRows;
                }
            }
        } catch (Exception e) {
            result.success = false;
            result.errorMessage = ExceptionUtils.getMessageWithCauses(e);
            if (e instanceof SQLException) {
                SQLException sqle = (SQLException)e;
                // SQL failures become coded API errors; other failures are wrapped as they are.
                result.apiError = new APIError(CodedSQLException.fromSQLExceptionWithoutWrapping(null, sqle), false);
            } else {
                result.apiError = new APIError(e, false);
            }
            logger.error("Failed query", e);
            return result;
        } finally {
            // The main result set is closed in every case; the main statement stays open until
            // close().
            if (resultSet != null) resultSet.close();
        }

        return result;
    }

    /**
     * Estimates the memory a row takes: 4 bytes plus 4 per slot, plus 28 bytes and 2 per character
     * for each non-null string; {"ab", null} gives 4 + 8 + 28 + 4 = 44.
     */
    public static long computeMemorySize(String[] array) {
        long size = 4 + 4L * array.length;
        for (String str : array) {
            if (str != null) {
                size += 28L + 2L * str.length();
            }
        }
        return size;
    }

    public SQLDialect getDialect() {
        return connectionData.getDialect();
    }

    /**
     * Executes up to the main statement and returns its live result set; the caller reads it and
     * must still call close(), which closes the main statement.
     */
    public ResultSet getResultSet() throws Exception {
        if (executeAllStatementsUpToSelect()) {
            return getSelectedStatement().getResultSet();
        } else {
            throw new IllegalArgumentException("The trigger's query doesn't produce results.");
        }
    }

    /**
     * Order matters: stop the sniffer, close the main statement, report its usage, run
     * post-statements, commit, then close an owned connection. A post-statement failure is held
     * back and rethrown only after the commit and close have run, and the commit is still
     * attempted after such a failure.
     */
    public void close(boolean commit, boolean rethrowFromPostStatements) throws Exception {
        // A runtime whose init was never called reaches here with null stmts, so only commit and
        // connection close are attempted.
        logger.debug("Closing SQL Query runtime");
        Exception postStatementsException = null;

        // An exception while closing the main statement lands in the catch below and skips the
        // post-statements and the nulling of stmts, but commit and connection close still run.
        try {
            if (logSniffer != null) {
                logSniffer.stop();
                logSniffer = null;
            }
            if (stmts != null) {
                // The main statement is closed here in either execution mode.
                if(stmts[selectStmtIndex].pstmt != null) {
                    logger.trace("Closing main statement");
                    stmts[selectStmtIndex].pstmt.close();
                }
                if(stmts[selectStmtIndex].stmt != null) {
                    logger.trace("Closing main statement");
                    stmts[selectStmtIndex].stmt.close();
                }
                if(mainStatementCRU != null) {
                    mainStatementCRU.reportCompleteNoFail();
                }
                // Post-statements run only when committing; a close without commit discards them.
                if (commit) {
                    logger.trace("Executing post-statements");
                    try {
                        executeAllStatementsAfterSelect();
                    } catch (Exception e) {
                        logger.error("Failed query after select ", e);
                        postStatementsException = e;
                    }
                }
                // Clearing stmts makes a second close or a later cancel skip statement handling.
                stmts = null;
            }
        } catch (Exception e) {
            logger.error("Unable to close SQL statement", e);
        }

        if (commit) {
            logger.trace("Commiting the DB transaction");
            SQLDialect dialect = connectionData.getDialect();
            // Commit is sent only when the dialect supports it; a commit failure is logged and
            // never thrown.
            if (dialect.supportsCommitAndRollback()) {
                try {
                    conn.commit();
                } catch (Exception e) {
                    logger.error("Unable to commit SQL connection", e);
                }
            }
        }
        // A borrowed connection is left open for its owner.
        if (ownsTheConnection && conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                logger.error("Unable to close SQL connection", e);
            }
        }

        // The post-statement failure is rethrown only when asked, after commit and close have run.
        if(rethrowFromPostStatements && postStatementsException != null) {
            throw postStatementsException;
        }
    }

    /**
     * Shared by all instances; every step and failure in this runtime logs under this name.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.sql.runtime");
}
