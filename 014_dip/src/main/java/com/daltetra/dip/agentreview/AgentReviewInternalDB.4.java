package com.daltetra.dip.agentreview;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.daltetra.dss.shadelib.reactor.core.publisher.Mono;
import com.google.common.base.Preconditions;
import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * Parameters: 1 project key, 2 agent review id, 3 run id.
     */
    private final String getRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " WHERE "
            + quote("RUN__PROJECT_KEY") + "=? AND " + quote("RUN__AGENT_REVIEW_ID") + "=? AND " + quote("RUN__ID")
            + "=?";

    /**
     * One joined row, so several rows can share resultId. Only baseResult is guaranteed non-null;
     * the other parts may come from unmatched LEFT joins.
     */
    private record ResultRow(
            String resultId,
            @NonNull AgentReviewResult baseResult,
            AgentReviewExecutionResult execution,
            AgentReviewTraitOutcome traitOutcome,
            AgentReviewTraitOverride traitOverride,
            AgentReviewHumanReview humanReview
    ) {}
    /**
     * agentReviewResult is null when a group consolidates to nothing; such groups are filtered out
     * before leaving streamConsolidatedRunResults.
     */
    private record ConsolidatedResult(@Nullable AgentReviewResult agentReviewResult, @NonNull Set<String> multiTurnExecutionResultIds) {}

    @FunctionalInterface
    private interface ResultSetMapper<T> {
        T map(ResultSet resultSet) throws SQLException;
    }

    /**
     * Owns one connection and its result set for a streamed query, and releases them together.
     */
    public static class AgentReviewDBResourceBundle {
        DSSDBConnection conn;
        ResultSet resultSet;

        public AgentReviewDBResourceBundle(final DSSDBConnection conn, final ResultSet resultSet) {
            this.conn = conn;
            this.resultSet = resultSet;
        }

        /**
         * The result set is closed before the connection. Each close failure is logged, not
         * rethrown, so a failing result set close still lets the connection close.
         */
        public void closeResources() {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                logger.error("Error while closing ResultSet in Agent Review database", e);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.error("Error while closing Connection in Agent Review database", e);
            }
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    private static class ResultTable {
        static final String NAME = "AGENT_REVIEW_RESULT";
        static final String ID = "RESULT__ID";
        static final String PROJECT_KEY = "RESULT__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "RESULT__AGENT_REVIEW_ID";
        static final String RUN_ID = "RESULT__RUN_ID";
        static final String TEST_ID = "RESULT__TEST_ID";
        static final String QUERY = "RESULT__QUERY";
        static final String REFERENCE_ANSWER = "RESULT__REFERENCE_ANSWER";
        static final String EXPECTATIONS = "RESULT__EXPECTATIONS";
        static final String RAW_QUERY = "RESULT__RAW_QUERY";
        static final String TEST_MODE = "RESULT__TEST_MODE";
        static final String TEST_CONVERSATION_GUIDANCE = "RESULT__TEST_CONVERSATION_GUIDANCE";
        static final String TEST_MAX_TURNS = "RESULT__TEST_MAX_TURNS";
        static final String CREATION_TIMESTAMP = "RESULT__CREATION_TIMESTAMP";

        /**
         * Column order here sets the column order of insertResult, so values must be bound in this
         * order.
         */
        static final SchemaColumn[] TABLE_COLUMNS = {
                new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(TEST_ID, Type.STRING),
                new SchemaColumn(QUERY, Type.STRING),
                new SchemaColumn(REFERENCE_ANSWER, Type.STRING),
                new SchemaColumn(EXPECTATIONS, Type.STRING),
                new SchemaColumn(RAW_QUERY, Type.STRING),
                new SchemaColumn(TEST_MODE, Type.STRING),
                new SchemaColumn(TEST_CONVERSATION_GUIDANCE, Type.STRING),
                new SchemaColumn(TEST_MAX_TURNS, Type.INT),
                new SchemaColumn(CREATION_TIMESTAMP, Type.BIGINT)
        };

        static final String[] PRIMARY_KEY_COLUMNS = { ID, PROJECT_KEY };

        static final String[] LIST_ALL_RESULTS_INDEX_KEYS = { ID, PROJECT_KEY, CREATION_TIMESTAMP, ID };

        static final String[] RUN_INDEX_KEYS = { RUN_ID, AGENT_REVIEW_ID, PROJECT_KEY, CREATION_TIMESTAMP };
    }

    /**
     * Parameters: 1 project key, 2 result id.
     */
    private final String getResult = "SELECT * FROM " + getQuotedFullResolvedTableName(ResultTable.NAME) +
                " WHERE " + quote(ResultTable.PROJECT_KEY) + "=? AND " +
                            quote(ResultTable.ID) + "=?";

    /**
     * Placeholders follow TABLE_COLUMNS order, 13 in total.
     */
    private final String insertResult = InsertQueryBuilder.insertInto(resolveTable(ResultTable.NAME))
            .addColumns(ResultTable.TABLE_COLUMNS).toSQL(getDialect());

    /**
     * Parameters: 1 project key, 2 agent review id.
     */
    private final String deleteResultsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(ResultTable.NAME))
            .withParameterizedEqualWheres(ResultTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ResultTable.AGENT_REVIEW_ID)
            .toSql(getDialect());

    /**
     * Parameters: 1 project key, 2 agent review id, 3 run id.
     */
    private final String deleteResultForRun = DeleteQueryBuilder.deleteFrom(resolveTable(ResultTable.NAME))
            .withParameterizedEqualWheres(ResultTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ResultTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(ResultTable.RUN_ID)
            .toSql(getDialect());

    private final String listResultsForRun =
            "SELECT * FROM " + getQuotedFullResolvedTableName(ResultTable.NAME) +
                    " WHERE " + quote(ResultTable.PROJECT_KEY) + "=? AND " +
                    quote(ResultTable.AGENT_REVIEW_ID) + "=? AND " +
                    quote(ResultTable.RUN_ID) + "=?" +
                    " ORDER BY " + quote(ResultTable.CREATION_TIMESTAMP) + " ASC";

    /**
     * @return results flux in creation time ASC order
     */
    public Flux<AgentReviewResult> streamRunResultsFullInfo(String projectKey, String agentReviewId, String runId) throws SQLException {
        // A run with 60 results is hydrated as batches of 25, 25 and 10. concatMap waits for each
        // batch before starting the next, so creation ASC order is kept.
        return streamConsolidatedRunResults(projectKey, agentReviewId, runId)
                .buffer(25) // we'll hydrate multi-turn executions by batches of 25
                .concatMap(batch -> Mono.fromCallable(() -> hydrateTurnTrajectoryBatch(projectKey, batch))) // and we don't want to overlap hydratations
                .flatMapIterable(batch -> batch);
    }

    public Flux<AgentReviewStatus> streamRunResultStatuses(final String projectKey,
                                        final String agentReviewId,
                                        final String runId) throws SQLException {
        final SelectQueryBuilder queryBuilder = runResultsQueryBuilder();
        // The narrow select covers only the status columns. Rows are still grouped by result id,
        // so RESULT__ID must stay selected, and readResultStatusRow may only read columns listed
        // here.
        for (String column: List.of(
                ResultTable.ID,
                "EXECUTION_RESULT__ID",
                "TRAIT_OUTCOME__ID",
                "TRAIT_OUTCOME__TRAIT_ID",
                "TRAIT_OUTCOME__OUTCOME",
                "TRAIT_OVERRIDE__ID",
                "TRAIT_OVERRIDE__TRAIT_ID",
                "TRAIT_OVERRIDE__LIKE",
                "HUMAN_REVIEW__ID",
                "HUMAN_REVIEW__LIKE")) {
            queryBuilder.select(column);
        }
        // Results whose status is null are dropped from the stream by mapNotNull.
        return streamConsolidatedRunResults(projectKey, agentReviewId, runId, queryBuilder, this::readResultStatusRow)
                .mapNotNull(consolidated -> {
                    AgentReviewResult result = consolidated.agentReviewResult;
                    return result == null ? null : result.status;
                });
    }

    /**
     * The full variant also joins the run table and selects every column, so readFullResult can
     * read any column it needs.
     */
    private Flux<ConsolidatedResult> streamConsolidatedRunResults(String projectKey, String agentReviewId, String runId) throws SQLException {
        final SelectQueryBuilder queryBuilder = runResultsQueryBuilder();
        // wildcard select to ensure column match and reuse of reading mechanism, can be costly
        queryBuilder.select("*");
        // The run join matches all three key parts, so a result only picks up the run of the same
        // project and agent review.
        queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT)
                .on(EBF.col(ResultTable.RUN_ID).eq(EBF.col("RUN__ID")).and(EBF.col(ResultTable.PROJECT_KEY).eq(EBF.col("RUN__PROJECT_KEY"))).and(EBF.col(ResultTable.AGENT_REVIEW_ID).eq(EBF.col("RUN__AGENT_REVIEW_ID"))));
        return streamConsolidatedRunResults(projectKey, agentReviewId, runId, queryBuilder, this::readFullResult);
    }

    /**
     * Each LEFT join fans out rows: a result with 2 trait outcomes and 3 overrides yields 6 rows.
     * Every join pairs id with project key because ids are only unique per project (see
     * PRIMARY_KEY_COLUMNS). The three placeholders are bound in order: 1 project key, 2 agent
     * review id, 3 run id.
     */
    private SelectQueryBuilder runResultsQueryBuilder() {
        final SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        queryBuilder.from(resolveTable(ResultTable.NAME), ResultTable.NAME);
        queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT)
                .on(EBF.col(ResultTable.ID).eq(EBF.col("EXECUTION_RESULT__RESULT_ID")).and(EBF.col(ResultTable.PROJECT_KEY).eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));
        queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT)
                .on(EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID")).and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));
        queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT)
                .on(EBF.col(ResultTable.ID).eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID")).and(EBF.col(ResultTable.PROJECT_KEY).eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));
        queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT)
                .on(EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col(ResultTable.ID)).and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col(ResultTable.PROJECT_KEY))));
        queryBuilder.where(EBF.parameterizedColumnOperation(ResultTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation(ResultTable.AGENT_REVIEW_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation(ResultTable.RUN_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        // Besides determinism, the ID tie-break keeps rows of two results with equal creation
        // timestamps from interleaving. Interleaved rows would split one result into several
        // groups downstream.
        queryBuilder.order(ResultTable.CREATION_TIMESTAMP, QueryAst.OrderType.ASC);
        // secondary sort on id to keep query deterministic
        queryBuilder.order(ResultTable.ID, QueryAst.OrderType.DESC);
        return queryBuilder;
    }

    /**
     * Callers must subscribe to the returned Flux. The connection and result set are opened here,
     * eagerly, and only its completion, error or cancellation closes them. Before the Flux exists,
     * any failure closes the connection and rethrows.
     */
    private Flux<ConsolidatedResult> streamConsolidatedRunResults(String projectKey, String agentReviewId, String runId, SelectQueryBuilder queryBuilder, ResultSetMapper<ResultRow> mapper) throws SQLException {
        final DSSDBConnection conn = acquireConnection();
        final List<AgentReviewTrait> traits;
        final ResultSet rs;
        try {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            traits = listTraitDefinitions(conn, projectKey, agentReviewId, runId);
            final PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
            // Bind order must match the WHERE clauses added in runResultsQueryBuilder.
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, runId);
            rs = ps.executeQuery();
        } catch (final SQLException e) {
            logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
            conn.close();
            throw e;
        } catch (final Throwable t) {
            logger.errorV(t, "Could not retrieve results for run %s of agent review %s in project %s", runId, agentReviewId, projectKey);
            conn.close();
            throw t;
        }
        // bufferUntilChanged only groups adjacent rows, so one result's joined rows must arrive
        // contiguous, which the ORDER BY in runResultsQueryBuilder ensures. Groups whose
        // consolidation yields no result are dropped by the filter.
        return Flux.using(
                        // we have two resource opening steps (connection acquisition and PS execution)
                        // so we opt for this approach instead of letting two nested using Result RS managed "manually"
                        // for similar reason, close function also directly close resources/connection one by one
                        () -> new AgentReviewDBResourceBundle(conn, rs),
                        (resource) -> generateFlux(resource.resultSet, mapper),
                        AgentReviewDBResourceBundle::closeResources
                ).bufferUntilChanged(ResultRow::resultId) // results are consolidated into a single object after ensuring AgentReviewResult row consistency
                .map(rowsForResult -> consolidateFullResults(rowsForResult, traits))
                .filter(consolidatedResult -> consolidatedResult.agentReviewResult != null);
    }

    /**
     * An empty runIds list passes the last check, because allMatch on an empty stream is true.
     */
    public Flux<AgentReviewHeatmapRow> streamHeatmap(String projectKey, String agentReviewId, List<String> runIds) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentReviewId), "Agent Review ID can not be empty");
        Preconditions.checkArgument(runIds.stream().allMatch(StringUtils::isNotBlank), "Run IDs can not be empty");
        final Map<String, List<AgentReviewTrait>> traitsPerRun = new HashMap<>();
        // Every run is checked, and its traits loaded, before the heatmap connection is acquired.
        // A missing run therefore fails with InvalidParameterException without holding that
        // connection.
        for (final String runId : runIds) {
            final AgentReviewRun run = getRun(projectKey, agentReviewId, runId);
            if (run == null) {
                throw new InvalidParameterException("Run with id %s does not exist in agent review %s of project %s".formatted(runId, agentReviewId, projectKey));
            }
            traitsPerRun.put(runId, listTraitDefinitions(projectKey, agentReviewId, runId));
        }
        final DSSDBConnection conn = acquireConnection();
        final ResultSet rs;
        try {
            final SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
            // wildcard select to ensure column match and reuse of reading mechanism, can be costly
            queryBuilder.select("*");
            queryBuilder.from(resolveTable(ResultTable.NAME), ResultTable.NAME);
            queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT)
                    .on(EBF.col(ResultTable.RUN_ID).eq(EBF.col("RUN__ID")).and(EBF.col(ResultTable.PROJECT_KEY).eq(EBF.col("RUN__PROJECT_KEY"))).and(EBF.col(ResultTable.AGENT_REVIEW_ID).eq(EBF.col("RUN__AGENT_REVIEW_ID"))));
            queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT)
                    .on(EBF.col(ResultTable.ID).eq(EBF.col("EXECUTION_RESULT__RESULT_ID")).and(EBF.col(ResultTable.PROJECT_KEY).eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID")).and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT)
                    .on(EBF.col(ResultTable.ID).eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID")).and(EBF.col(ResultTable.PROJECT_KEY).eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));
            queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col(ResultTable.ID)).and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col(ResultTable.PROJECT_KEY))));
            queryBuilder.join(resolveTable("AGENT_REVIEW_TEST"), QueryAst.JoinType.LEFT)
                    .on(EBF.col(ResultTable.TEST_ID).eq(EBF.col("TEST__ID")).and(EBF.col(ResultTable.PROJECT_KEY).eq(EBF.col("TEST__PROJECT_KEY"))).and(EBF.col(ResultTable.AGENT_REVIEW_ID).eq(EBF.col("TEST__AGENT_REVIEW_ID"))));
            queryBuilder.where(EBF.parameterizedColumnOperation(ResultTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation(ResultTable.AGENT_REVIEW_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            // Only project key and agent review id are bound parameters. The run ids are inlined
            // as text when the placeholder is replaced after SQL generation.
            queryBuilder.where(EBF.expr("%s IN(:runIds:)".formatted(quote(ResultTable.RUN_ID))));
            // Results whose test row is missing (TEST__ID null) get 1 and sort last. The tie-break
            // on TEST_ID keeps each test's results contiguous, which the per-test
            // bufferUntilChanged needs; the null-test rows are also grouped by RESULT__TEST_ID.
            queryBuilder.order(EBF.caseWhen(EBF.col("TEST__ID").isnull(), 1, 0), QueryAst.OrderType.ASC);
            queryBuilder.order("TEST__CREATION_TIMESTAMP", QueryAst.OrderType.ASC);
            // secondary sort on testId to keep query deterministic even if two tests have same creation timestamp
            queryBuilder.order(ResultTable.TEST_ID, QueryAst.OrderType.ASC);
            // Within one test, results from all requested runs are interleaved newest first.
            queryBuilder.order(ResultTable.CREATION_TIMESTAMP, QueryAst.OrderType.DESC);
            // secondary sort on id to keep query deterministic
            queryBuilder.order(ResultTable.ID, QueryAst.OrderType.DESC);
            // the run ID filter is applied by replacing the placeholder with the list of IDs
            final String sqlQuery = queryBuilder.toSQL(getDialect())
                    .replace(":runIds:", getIdsAsINString(runIds));
            final PreparedStatement ps = getPreparedStatement(conn, sqlQuery);
            // There are only two parameters because the run filter holds no placeholder.
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            rs = ps.executeQuery();
        } catch (final SQLException e) {
            logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
            conn.close();
            throw e;
        } catch (final Throwable t) {
            logger.errorV(t, "Could not retrieve heatmap for runs %s of agent review %s in project %s", runIds, agentReviewId, projectKey);
            conn.close();
            throw t;
        }
        return Flux.using(
                        // we have two resource opening steps
                        // so we opt for this approach instead of letting two nested using Result RS managed "manually"
                        // for similar reason, close function also directly close resources/connection one by one
                        () -> new AgentReviewDBResourceBundle(conn, rs),
                        (resource) -> generateFlux(resource.resultSet, this::readHeatmapFullResult),
                        AgentReviewDBResourceBundle::closeResources
                )
                .bufferUntilChanged(row -> row.resultRow().resultId()) // results are consolidated into a single object after ensuring AgentReviewResult row consistency
                .map(rowsForResult -> consolidateHeatmapResultRows(rowsForResult, traitsPerRun))
                .bufferUntilChanged(row -> row.result().testId) // then they are consolidated per test (multiple runs)
                .map(rowsForTest -> consolidateHeatmapResultRowsForTest(rowsForTest, runIds));
    }

    /**
     * currentTestQuery comes from the joined test row and is null when that row is absent; the
     * result keeps its own RESULT__QUERY.
     */
    private record HeatmapResultRow(ResultRow resultRow, @Nullable String currentTestQuery) {}
    private record HeatmapRunResult(@NonNull AgentReviewResult result, @Nullable String currentTestQuery) {}

    /**
     * TEST__QUERY is read from the joined test table, separately from the query stored with the
     * result.
     */
    private HeatmapResultRow readHeatmapFullResult(final ResultSet rs) throws SQLException {
        return new HeatmapResultRow(
                readFullResult(rs),
                rs.getString("TEST__QUERY")
        );
    }

}
