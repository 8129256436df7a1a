package com.daltetra.dip.agentreview;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {
    /**
     * A single shared factory for the expressions built below. It is static, so it already exists
     * when the instance field initializers that use it run.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    private final String getExecutionResult = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_EXECUTION_RESULT")
            + " WHERE " + quote("EXECUTION_RESULT__PROJECT_KEY") + "=? AND " + quote("EXECUTION_RESULT__ID") + "=?";
    private final String insertExecutionResult = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"))
            .addColumns(ExecutionResultTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String listExecutionResultsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_EXECUTION_RESULT")
            + " WHERE " + quote("EXECUTION_RESULT__PROJECT_KEY") + "=? AND " + quote("EXECUTION_RESULT__AGENT_REVIEW_ID")
            + "=? AND " + quote("EXECUTION_RESULT__RUN_ID") + "=? ORDER BY "
            + quote("EXECUTION_RESULT__CREATION_TIMESTAMP") + " ASC";

    private AgentReviewExecutionResult readExecutionResult(ResultSet rs) throws SQLException {
        AgentReviewExecutionResult executionResult = new AgentReviewExecutionResult();
        executionResult.id = rs.getString("EXECUTION_RESULT__ID");
        executionResult.projectKey = rs.getString("EXECUTION_RESULT__PROJECT_KEY");
        executionResult.agentReviewId = rs.getString("EXECUTION_RESULT__AGENT_REVIEW_ID");
        executionResult.runId = rs.getString("EXECUTION_RESULT__RUN_ID");
        executionResult.testId = rs.getString("EXECUTION_RESULT__TEST_ID");
        executionResult.resultId = rs.getString("EXECUTION_RESULT__RESULT_ID");
        executionResult.answer = rs.getString("EXECUTION_RESULT__ANSWER");
        executionResult.rawResponse = rs.getString("EXECUTION_RESULT__RAW_RESPONSE");
        executionResult.trajectory = rs.getString("EXECUTION_RESULT__TRAJECTORY");
        // An unknown or missing termination type becomes null rather than raising an error.
        executionResult.terminationType = Enums.find(AgentReviewMultiTurnTestTerminationType.class, rs.getString("RESULT__TERMINATION_TYPE")).orElse(null);
        executionResult.terminationReason = rs.getString("RESULT__TERMINATION_REASON");
        executionResult.creationTimestamp = rs.getLong("EXECUTION_RESULT__CREATION_TIMESTAMP");
        // Turns are kept in the turn table and are not read here. The list always starts empty and
        // must be filled separately, for example from listResultTurns.
        executionResult.turnTrajectories = new ArrayList<>();
        return executionResult;
    }

    /**
     * Looks up by project key and id together. Returns null when no row matches.
     */
    private AgentReviewExecutionResult getExecutionResult(DSSDBConnection conn, String projectKey, String executionResultId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getExecutionResult);
        ps.setString(1, projectKey);
        ps.setString(2, executionResultId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                return readExecutionResult(rs);
            }
            return null;
        }
    }

    private AgentReviewExecutionResult createExecutionResult(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, String testId, String resultId, AgentReviewRawExecutionResult executionResult, long timeMillis) throws SQLException {
        var executionResultId = generateId();

        var ps = getPreparedStatement(conn, insertExecutionResult);
        // The bind order must match the column order of ExecutionResultTable.TABLE_COLUMNS,
        // because the insert statement is generated from that array. Adding or moving a column
        // there shifts every position below.
        int i = 0;
        i += 1;
        ps.setString(i, executionResultId);
        i += 1;
        ps.setString(i, projectKey);
        i += 1;
        ps.setString(i, agentReviewId);
        i += 1;
        ps.setString(i, runId);
        i += 1;
        ps.setString(i, testId);
        i += 1;
        ps.setString(i, resultId);
        i += 1;
        ps.setString(i, executionResult.answer);
        i += 1;
        ps.setNull(i, Types.VARCHAR);
        i += 1;
        ps.setString(i, executionResult.trajectory);
        i += 1;
        setNullableString(ps, i, executionResult.terminationType == null ? null : executionResult.terminationType.name());
        i += 1;
        setNullableString(ps, i, executionResult.terminationReason);
        i += 1;
        ps.setLong(i, timeMillis);

        ps.execute();
        // Turns are written after the parent row, under the freshly generated id, so they can be
        // found by that id.
        insertResultTurns(conn, projectKey, agentReviewId, runId, executionResultId, executionResult.turnTrajectories);

        // The row is read back rather than built in memory. As a result, the returned object
        // always has an empty turn list, even when turns were just inserted.
        return getExecutionResult(conn, projectKey, executionResultId);
    }

    private static class ExecutionResultTurnTable {
        static final String NAME = "AGENT_REVIEW_EXECUTION_RESULT_TURN";
        static final String PROJECT_KEY = "TURN__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "TURN__AGENT_REVIEW_ID";
        static final String RUN_ID = "TURN__RUN_ID";
        static final String EXECUTION_RESULT_ID = "TURN__EXECUTION_RESULT_ID";
        static final String TURN_INDEX = "TURN__INDEX";
        static final String TURN_TRAJECTORY = "TURN__TRAJECTORY";

        /**
         * Column order here fixes the parameter positions of both the insert (1 to 6 in
         * doInsertResultTurns) and the copy query (1 to 3 in copyResultTurns).
         */
        static final SchemaColumn[] TABLE_COLUMNS = {
            new SchemaColumn(PROJECT_KEY, Type.STRING),
            new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
            new SchemaColumn(RUN_ID, Type.STRING),
            new SchemaColumn(EXECUTION_RESULT_ID, Type.STRING),
            new SchemaColumn(TURN_INDEX, Type.INT),
            new SchemaColumn(TURN_TRAJECTORY, Type.STRING),
        };

        /**
         * The turn index is the position in the trajectory list, starting at 0. It is unique
         * within one execution result of a project.
         */
        static final String[] PRIMARY_KEY_COLUMNS = {PROJECT_KEY, EXECUTION_RESULT_ID, TURN_INDEX};
        static final String[] DELETION_INDEX_COLUMNS = {PROJECT_KEY, AGENT_REVIEW_ID, RUN_ID};
    }

    /**
     * This must stay declared before the statement fields below. Field initializers run in textual
     * order, and they, including getCopyResultTurnsQuery, read this field.
     */
    private final SQLUtils.SQLTable executionResultTurnTable = resolveTable(ExecutionResultTurnTable.NAME);
    private final String deleteExecutionResultTurnsForReview = DeleteQueryBuilder.deleteFrom(executionResultTurnTable)
            .withParameterizedEqualWheres(ExecutionResultTurnTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ExecutionResultTurnTable.AGENT_REVIEW_ID)
            .toSql(getDialect());
    private final String deleteExecutionResultTurnsForRun = DeleteQueryBuilder.deleteFrom(executionResultTurnTable)
            .withParameterizedEqualWheres(ExecutionResultTurnTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ExecutionResultTurnTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(ExecutionResultTurnTable.RUN_ID)
            .toSql(getDialect());
    private final String insertResultTurns = InsertQueryBuilder.insertInto(executionResultTurnTable)
            .addColumns(ExecutionResultTurnTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String copyResultTurns = getCopyResultTurnsQuery();

    /**
     * Builds INSERT ... SELECT, which duplicates the turns of one execution result under a new
     * review, run and result id. Turn index and trajectory are copied as they are. The project key
     * is also copied, so the copy stays inside the source project. The three placeholders appear
     * in TABLE_COLUMNS order (review, run, result id) and come before the two WHERE placeholders
     * (project key, source result id).
     */
    private String getCopyResultTurnsQuery() {
        final var queryBuilder = new SelectQueryBuilder();
        for (SchemaColumn sourceColumn : ExecutionResultTurnTable.TABLE_COLUMNS) {
            String columnName = sourceColumn.getName();
            if (columnName.equalsIgnoreCase(ExecutionResultTurnTable.AGENT_REVIEW_ID)) {
                queryBuilder.select(EBF.expr("?"));
            } else if (columnName.equalsIgnoreCase(ExecutionResultTurnTable.RUN_ID)) {
                queryBuilder.select(EBF.expr("?"));
            } else if (columnName.equalsIgnoreCase(ExecutionResultTurnTable.EXECUTION_RESULT_ID)) {
                queryBuilder.select(EBF.expr("?"));
            } else {
                queryBuilder.select(EBF.col(columnName));
            }
        }

        queryBuilder.from(executionResultTurnTable, ExecutionResultTurnTable.NAME);
        queryBuilder.where(EBF.parameterizedColumnOperation(ExecutionResultTurnTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ)
                .and(EBF.parameterizedColumnOperation(ExecutionResultTurnTable.EXECUTION_RESULT_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ)));
        queryBuilder.order(EBF.col(ExecutionResultTurnTable.TURN_INDEX), QueryAst.OrderType.ASC);

        return InsertQueryBuilder.insertInto(executionResultTurnTable)
                .addColumns(ExecutionResultTurnTable.TABLE_COLUMNS)
                .fromQuery(queryBuilder).toSQL(getDialect());
    }

    /**
     * Positions 1 to 3 fill the selected placeholders and 4 to 5 fill the WHERE clause. A source
     * with no turns inserts nothing.
     */
    private void copyResultTurns(DSSDBConnection conn, String projectKey, String targetAgentReviewId, String targetRunId, String targetExecutionResultId, String sourceExecutionResultId) throws SQLException {
        PreparedStatement copyStmt = getPreparedStatement(conn, copyResultTurns);
        copyStmt.setString(1, targetAgentReviewId);
        copyStmt.setString(2, targetRunId);
        copyStmt.setString(3, targetExecutionResultId);
        copyStmt.setString(4, projectKey);
        copyStmt.setString(5, sourceExecutionResultId);

        copyStmt.execute();
    }

    /**
     * Returns result id mapped to its trajectories in turn order. Results that have no turns get
     * no key at all, not an empty list.
     */
    private Map<String, List<String>> listResultTurns(DSSDBConnection conn, String projectKey, List<String> executionResultIds) throws SQLException {
        Map<String,List<String>> results = new HashMap<>();
        String latestExecutionResultId = null;
        var queryBuilder = new SelectQueryBuilder();
        queryBuilder.select(EBF.col(ExecutionResultTurnTable.EXECUTION_RESULT_ID));
        queryBuilder.select(EBF.col(ExecutionResultTurnTable.TURN_TRAJECTORY));
        queryBuilder.from(executionResultTurnTable, ExecutionResultTurnTable.NAME);
        // The values are embedded in the generated SQL rather than bound, so the statement is
        // rebuilt for each call and no parameters are set.
        queryBuilder.where(EBF.col(ExecutionResultTurnTable.PROJECT_KEY).nullUnsafeEq(projectKey)
                .and(EBF.col(ExecutionResultTurnTable.EXECUTION_RESULT_ID).inList(executionResultIds)));
        // Sorting by result id first is what makes the grouping below correct. A new list is
        // started whenever the id changes. If rows for the same id were not contiguous, a later
        // group would replace the earlier list.
        queryBuilder.order(EBF.col(ExecutionResultTurnTable.EXECUTION_RESULT_ID), QueryAst.OrderType.ASC);
        queryBuilder.order(EBF.col(ExecutionResultTurnTable.TURN_INDEX), QueryAst.OrderType.ASC);

        var ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String executionResultId = rs.getString(1);
                String turnTrajectory = rs.getString(2);
                if (!executionResultId.equals(latestExecutionResultId)) {
                    latestExecutionResultId = executionResultId;
                    results.put(executionResultId, new ArrayList<>());
                }

                results.get(executionResultId).add(turnTrajectory);
            }
        }
        return results;
    }

    private void insertResultTurns(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, String executionResultId, List<String> turnTrajectories) throws SQLException {
        // A null or empty list writes no rows.
        if (turnTrajectories == null || turnTrajectories.isEmpty()) {
            return;
        }

        SQLConnectionProvider.SQLConnectionWrapper connectionWrapper = conn.getConn();
        SQLConnectionProvider.SQLConnectionData connectionData = connectionWrapper.getConnectionData();
        SQLDialect dialect = connectionData.getDialect();

        // We need to ask both the dialect and the JDBC driver.
        final boolean supportBatchUpdates = dialect.supportsBatchUpdates(connectionData) && connectionWrapper.getMetaData().supportsBatchUpdates();
        doInsertResultTurns(conn, projectKey, agentReviewId, runId, executionResultId, turnTrajectories, supportBatchUpdates);
    }

    private void doInsertResultTurns(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, String executionResultId, List<String> turnTrajectories, boolean supportBatchUpdates) throws SQLException {
        // Both limits can be changed through the parameters and default to 100 rows and 10,000,000
        // estimated size units per batch.
        int maxBatchCount = DKUApp.getParams().getIntParam("dku.agentreview.batching.maxCount", 100);
        long maxBatchSize = DKUApp.getParams().getLongParam("dku.agentreview.batching.maxSize", 10_000_000L);

        int rowsInBatch = 0;
        long currentBatchSize = 0L;

        PreparedStatement ps = getPreparedStatement(conn, insertResultTurns);

        // The loop index is stored as the turn index, so stored order matches list order.
        for (int i = 0; i < turnTrajectories.size(); i++) {
            String turnTrajectory = turnTrajectories.get(i);
            long rowSize = estimateStringSize(turnTrajectory);

            // The limits are checked before the current row is added, so a batch is sent as soon
            // as the next row would cross a limit. Example: with a 10,000,000 limit and rows of
            // 4,000,000, rows one and two give 8,000,000 and adding row three would make
            // 12,000,000, so the first two are sent and row three starts a new batch. The
            // rowsInBatch > 0 condition lets a single row larger than the limit form a batch on
            // its own instead of triggering an empty flush. With the default count of 100, 250
            // rows go out as 100, 100 and 50.
            if (rowsInBatch >= maxBatchCount || ((currentBatchSize + rowSize) > maxBatchSize && rowsInBatch > 0)) {
                // We have exceeded a batch limit, execute it
                if (supportBatchUpdates) {
                    ps.executeBatch();
                    ps.clearBatch();
                }

                // Without batch support every row has already been executed, so resetting the
                // counters is all that remains to do.
                rowsInBatch = 0;
                currentBatchSize = 0L;
            }

            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, runId);
            ps.setString(4, executionResultId);
            ps.setInt(5, i);
            ps.setString(6, turnTrajectory);

            // Either add to batch, else execute right away and reinit parameters
            if (supportBatchUpdates) {
                ps.addBatch();
            } else {
                ps.execute();
                // This clears the bound values so the next row starts from empty parameters.
                ps.clearParameters();
            }

            rowsInBatch++;
            currentBatchSize += rowSize;
        }

        // Remaining in batch, execute
        if (rowsInBatch > 0 && supportBatchUpdates) {
            ps.executeBatch();
            ps.clearBatch();
        }
    }

    private static class TraitOverrideTable {
        static final String NAME = "AGENT_REVIEW_TRAIT_OVERRIDE";
        static final String ID = "TRAIT_OVERRIDE__ID";
        static final String PROJECT_KEY = "TRAIT_OVERRIDE__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "TRAIT_OVERRIDE__AGENT_REVIEW_ID";
        static final String RUN_ID = "TRAIT_OVERRIDE__RUN_ID";
        static final String RESULT_ID = "TRAIT_OVERRIDE__RESULT_ID";
        static final String TRAIT_ID = "TRAIT_OVERRIDE__TRAIT_ID";
        static final String CREATED_BY = "TRAIT_OVERRIDE__CREATED_BY";
        static final String LIKE = "TRAIT_OVERRIDE__LIKE";
        static final String CREATION_TIMESTAMP = "TRAIT_OVERRIDE__CREATION_TIMESTAMP";
        static final String LAST_MODIFIED_BY = "TRAIT_OVERRIDE__LAST_MODIFIED_BY";
        static final String LAST_MODIFIED_TIMESTAMP = "TRAIT_OVERRIDE__LAST_MODIFIED_TIMESTAMP";

        static final SchemaColumn[] TABLE_COLUMNS = {
                new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(RESULT_ID, Type.STRING),
                new SchemaColumn(TRAIT_ID, Type.STRING),
                new SchemaColumn(CREATED_BY, Type.STRING),
                new SchemaColumn(LIKE, Type.BOOLEAN),
                new SchemaColumn(CREATION_TIMESTAMP, Type.BIGINT),
                new SchemaColumn(LAST_MODIFIED_BY, Type.STRING),
                new SchemaColumn(LAST_MODIFIED_TIMESTAMP, Type.BIGINT),
        };

        /**
         * An override is identified by id within a project. The second array lists the columns
         * used to find overrides by result.
         */
        static final String[] PRIMARY_KEY_COLUMNS = {ID, PROJECT_KEY};
        static final String[] RESULT_INDEX_KEYS = {RESULT_ID, PROJECT_KEY};
    }

    /**
     * Newest first. The per-run listing below uses the opposite order.
     */
    private final String listTraitOverrides = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitOverrideTable.NAME)
            + " WHERE " + quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " + quote(TraitOverrideTable.RESULT_ID)
            + "=? ORDER BY " + quote(TraitOverrideTable.CREATION_TIMESTAMP) + " DESC";
    private final String getTraitOverride = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitOverrideTable.NAME)
            + " WHERE " + quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " + quote(TraitOverrideTable.ID) + "=?";
    private final String insertTraitOverride = InsertQueryBuilder.insertInto(resolveTable(TraitOverrideTable.NAME))
            .addColumns(TraitOverrideTable.TABLE_COLUMNS).toSQL(getDialect());
    /**
     * Only the like flag and the last-modified fields change. The creator and creation timestamp
     * are kept. Binding order: like, last modified by, last modified timestamp, project key, id.
     */
    private final String updateTraitOverride = "UPDATE " + getQuotedFullResolvedTableName(TraitOverrideTable.NAME)
            + " SET " + quote(TraitOverrideTable.LIKE) + "=? ," + quote(TraitOverrideTable.LAST_MODIFIED_BY) + "=? ,"
            + quote(TraitOverrideTable.LAST_MODIFIED_TIMESTAMP) + "=? WHERE " + quote(TraitOverrideTable.PROJECT_KEY)
            + "=? AND " + quote(TraitOverrideTable.ID) + "=?";
    /**
     * Matches every run of the review. The run variant below narrows the delete to one run.
     */
    private final String deleteTraitOverridesForReview = DeleteQueryBuilder.deleteFrom(resolveTable(TraitOverrideTable.NAME))
            .withParameterizedEqualWheres(TraitOverrideTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitOverrideTable.AGENT_REVIEW_ID)
            .toSql(getDialect());
    private final String deleteTraitOverridesForRun = DeleteQueryBuilder.deleteFrom(resolveTable(TraitOverrideTable.NAME))
            .withParameterizedEqualWheres(TraitOverrideTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitOverrideTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(TraitOverrideTable.RUN_ID)
            .toSql(getDialect());
    private final String listTraitOverridesForRun = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitOverrideTable.NAME)
            + " WHERE " + quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " + quote(TraitOverrideTable.AGENT_REVIEW_ID)
            + "=? AND " + quote(TraitOverrideTable.RUN_ID) + "=? ORDER BY "
            + quote(TraitOverrideTable.CREATION_TIMESTAMP) + " ASC";
    private final String deleteTraitOverride = DeleteQueryBuilder.deleteFrom(resolveTable(TraitOverrideTable.NAME))
            .withParameterizedEqualWheres(TraitOverrideTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitOverrideTable.ID)
            .toSql(getDialect());

    /**
     * Returns an empty list when the result has no overrides. The connection is released when the
     * block exits.
     */
    public List<AgentReviewTraitOverride> listTraitOverrides(String projectKey, String resultId) throws SQLException {
        List<AgentReviewTraitOverride> ret = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            var ps = getPreparedStatement(conn, listTraitOverrides);
            ps.setString(1, projectKey);
            ps.setString(2, resultId);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    AgentReviewTraitOverride traitOverride = readTraitOverride(rs);
                    ret.add(traitOverride);
                }
            }
        }
        return ret;
    }
}
