package com.daltetra.dip.agentreview;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.common.base.Preconditions;
import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Class to interact with the Agent Review DB tables.
 */
@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    /** {@link ExpressionBuilder.ExpressionBuilderFactory} used to build expression based queries */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    private final String getRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=? AND " + quote("RUN__AGENT_REVIEW_ID") + "=? AND " + quote("RUN__ID") + "=?";

    /**
     * Holds the connection and result set that a streamed query keeps open. Each is closed in its
     * own try, result set first, so a failure closing one still lets the other close. Close errors
     * are logged, not thrown.
     */
    public static class AgentReviewDBResourceBundle {
        DSSDBConnection conn;
        ResultSet resultSet;
        public AgentReviewDBResourceBundle(DSSDBConnection conn, ResultSet resultSet) {
            this.conn = conn;
            this.resultSet = resultSet;
        }
        public void closeResources() {
            try {
                if (resultSet != null)
                    resultSet.close();
            } catch (Exception e) {
                logger.error("Error while closing ResultSet in Agent Review database", e);
            }
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
                logger.error("Error while closing Connection in Agent Review database", e);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    /**
     * Get all results of a run with their matching executions, trait outcomes, overrides and human reviews, as nested object.
     */
    public Flux<AgentReviewResult> streamRunResultsFullInfo(String projectKey, String agentReviewId, String runId) throws SQLException {

        DSSDBConnection conn = acquireConnection();
        // These are declared final so the Flux lambdas below can capture them after the try block.
        final List<AgentReviewTrait> traits;
        final ResultSet rs;
        try {
            // check that the run exists
            getMandatoryRun(conn, projectKey, agentReviewId, runId);

            // required traits
            traits = listTraitDefinitions(conn, projectKey, agentReviewId, runId);


            //// Build fetch query

            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
            // Every column carries a table prefix (RESULT__, RUN__, ...), so selecting all columns
            // across the joins gives no name clashes for the readers.
            queryBuilder.select("*");

            // Run result + run keys
            queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
            // LEFT joins keep a result even when it has no executions, outcomes, overrides or
            // reviews. Each result comes back as one row per combination of its joined records,
            // which is why consolidateFullResults deduplicates.
            queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__RUN_ID").eq(EBF.col("RUN__ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY")))
                            .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));

            // execution results
            queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__ID").eq(EBF.col("EXECUTION_RESULT__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));

            // trait outcomes
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT).on(
                    EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID"))
                            .and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));

            // trait overrides
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__ID").eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));

            // human reviews
            queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT).on(
                    EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col("RESULT__ID"))
                            .and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));

            // WHERE
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__AGENT_REVIEW_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__RUN_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));

            // ordering
            queryBuilder.order("RESULT__CREATION_TIMESTAMP", QueryAst.OrderType.ASC);
            // The ID tie-breaker keeps the rows of two results with the same creation timestamp
            // from interleaving. Interleaved rows would split one result into several buffers.
            queryBuilder.order("RESULT__ID", QueryAst.OrderType.DESC);

            //// JDBC execution
            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));

            // The bind order must match the order of the WHERE clauses above: project key, agent
            // review id, run id.
            int param = 1;
            ps.setString(param++, projectKey);
            ps.setString(param++, agentReviewId);
            ps.setString(param++, runId);

            rs = ps.executeQuery();
        } catch (SQLException e) {
            logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
            // No Flux exists yet to own the connection, so it has to be closed here before
            // rethrowing.
            conn.close();
            throw e;
        } catch (Throwable t) {
            logger.errorV(t, "Could not retrieve results full info for run %s of agent review %s in project %s",
                    runId, agentReviewId, projectKey);
            conn.close();
            throw t;
        }

        // The connection and result set belong to the returned Flux from here on. Flux.using
        // closes them when the stream completes, fails or is cancelled, so nothing is released
        // until the caller subscribes and finishes. bufferUntilChanged groups adjacent rows by
        // result id, which only works because the ordering keeps all rows of a result together.
        return Flux.using(() -> new AgentReviewDBResourceBundle(conn, rs),
                res -> generateFlux(res.resultSet, this::readFullResult),
                AgentReviewDBResourceBundle::closeResources)
                .bufferUntilChanged(ResultRow::resultId)
                .map(rows -> consolidateFullResults(rows, traits));
    }

    /**
     * Record representing the result of a join between the result row in the database
     * plus the query of the test referenced by the result (if it has not been deleted)
     */
    private record HeatmapResultRow(ResultRow resultRow, @Nullable String currentTestQuery) {}

    /**
     *  Representation of the heatmap result for a particular (test, run) couple.
     *  With the result, we get the actual current query in case the test has been updated after this run.
     **/
    private record HeatmapRunResult(@Nonnull AgentReviewResult result, @Nullable String currentTestQuery) {}

    /**
     * TEST__QUERY is null when the LEFT JOIN found no matching test row.
     */
    private HeatmapResultRow readHeatmapFullResult(ResultSet rs) throws SQLException {
        return new HeatmapResultRow(this.readFullResult(rs), rs.getString("TEST__QUERY"));
    }

    private HeatmapRunResult consolidateHeatmapResultRows(List<HeatmapResultRow> rowsForResult, Map<String, List<AgentReviewTrait>> traitsPerRun) {
        if (rowsForResult.isEmpty()) {
            return null;
        }
        List<ResultRow> resultRows = rowsForResult.stream().map(HeatmapResultRow::resultRow).toList();
        // All rows of the buffer share one result, so the first row's run id applies to all of
        // them.
        String runId = resultRows.get(0).baseResult().runId;

        // We need to retrieve the traits of the run to compute the result statuses
        List<AgentReviewTrait> traits = traitsPerRun.getOrDefault(runId, Collections.emptyList());

        // Outcomes, overrides and reviews have to be merged before the result's status can be
        // computed from the run's traits.
        AgentReviewResult consolidatedResult = consolidateFullResults(resultRows, traits);
        return new HeatmapRunResult(consolidatedResult, rowsForResult.get(0).currentTestQuery());
    }

    /** Consolidate the run results of one test into a heatmap row, with one cell per requested run */
    private AgentReviewHeatmapRow consolidateHeatmapResultRowsForTest(List<HeatmapRunResult> rowsForTest, List<String> runIds) {
        if(rowsForTest.isEmpty()) {
            return null;
        }
        AgentReviewHeatmapRow row = new AgentReviewHeatmapRow();
        // All results in the buffer share one test id, because of the bufferUntilChanged on
        // testId.
        row.testId = rowsForTest.get(0).result().testId;

        Map<String, AgentReviewResult> latestResultPerRunId = new LinkedHashMap<>();

        String currentTestQuery = null;
        for(HeatmapRunResult heatmapRunResult: rowsForTest) {
            // Take the current test query of the first result that has it, if any, then ignore subsequent ones
            if (currentTestQuery == null && heatmapRunResult.currentTestQuery() != null) {
                currentTestQuery = heatmapRunResult.currentTestQuery();
            }
            // only take the first result of each run (i.e. results are already ordered by decreasing date, so only take the latest)
            latestResultPerRunId.putIfAbsent(heatmapRunResult.result().runId, heatmapRunResult.result());
        }

        // This is the newest result of the test across all runs, given the descending result
        // ordering.
        String latestResultQuery = rowsForTest.get(0).result().query;
        String displayedQuery = (currentTestQuery != null) ? currentTestQuery : latestResultQuery;

        row.query = displayedQuery;
        // A test that no longer matches counts as deleted. In that case the query of its latest
        // result is what gets displayed.
        row.hasTestBeenDeleted = currentTestQuery == null;

        for(String runId: runIds) {
            AgentReviewResult runResult = latestResultPerRunId.get(runId);
            AgentReviewHeatmapCell runStatus = new AgentReviewHeatmapCell();

            // A requested run with no result still gets a cell: null status, no result id, and no
            // query change.
            if(runResult == null) {
                // No result for this test on this run
                runStatus.status = null;
                runStatus.hasQueryChanged = false;
            } else {
                runStatus.resultId = runResult.id;
                runStatus.status = runResult.status;
                // Comparing with the displayed query flags runs executed against an older text of
                // the test.
                runStatus.hasQueryChanged = !Objects.equals(runResult.query, displayedQuery);
            }
            row.statusPerRunId.put(runId, runStatus);
        }
        return row;
    }

    /**
     * Get, for each test, the latest result status of each of the given runs,
     * in the form of {@link AgentReviewHeatmapRow}.
     * Operations to consolidate rows and stream them back are implemented in separate functions for ease of reading.
     */
    public Flux<AgentReviewHeatmapRow> streamHeatmap(String projectKey, String agentReviewId, List<String> runIds) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentReviewId), "Agent Review ID can not be empty");
        Preconditions.checkArgument(runIds.stream().allMatch(StringUtils::isNotBlank), "Run IDs can not be empty");

        // required trait for each run
        Map<String, List<AgentReviewTrait>> traitsPerRun = new HashMap<>();
        for (String runId : runIds) {
            // Every run is checked and its traits loaded before the streaming connection is
            // acquired. An unknown run therefore fails without opening that connection.
            AgentReviewRun run = getRun(projectKey, agentReviewId, runId);
            if (run == null) {
                throw new InvalidParameterException("Run with id %s does not exist in agent review %s of project %s".formatted(runId, agentReviewId, projectKey));
            }
            // A run id listed twice just overwrites the same entry.
            traitsPerRun.put(runId, listTraitDefinitions(projectKey, agentReviewId, runId));
        }

        final DSSDBConnection conn = acquireConnection();
        final ResultSet rs;
        try {

            //// Build the query
            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
            queryBuilder.select("*");

            // Run result + run keys
            queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
            queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__RUN_ID").eq(EBF.col("RUN__ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY")))
                            .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));

            // execution results
            queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__ID").eq(EBF.col("EXECUTION_RESULT__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));

            // trait outcomes
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT).on(
                    EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID"))
                            .and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));

            // trait overrides
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__ID").eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));

            // human reviews
            queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT).on(
                    EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col("RESULT__ID"))
                            .and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));

            // test (to retrieve the current query)
            queryBuilder.join(resolveTable("AGENT_REVIEW_TEST"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__TEST_ID").eq(EBF.col("TEST__ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TEST__PROJECT_KEY")))
                            .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("TEST__AGENT_REVIEW_ID"))));

            // WHERE
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__AGENT_REVIEW_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            // The ":runIds:" marker has to come through toSQL unchanged, because it is replaced in
            // the SQL text afterwards. Only the two parameters before it are bound. Each id has
            // already been checked above to be non-blank and to name an existing run. An empty
            // runIds list passes those checks.
            queryBuilder.where(EBF.expr(quote("RESULT__RUN_ID") + " IN(:runIds:)")); // the actual run ids are put into the query text, not set via the prepared statement

            // ordering
            // First by TEST__ID presence (results of deleted tests last)
            queryBuilder.order(EBF.caseWhen(EBF.col("TEST__ID").isnull(), 1, 0), QueryAst.OrderType.ASC);
            queryBuilder.order("TEST__CREATION_TIMESTAMP", QueryAst.OrderType.ASC); // order by test date to have the oldest first = consistent order
            // Sorting by test id keeps every row of a test contiguous even when two tests share a
            // creation timestamp. The second bufferUntilChanged, keyed on testId, depends on this.
            queryBuilder.order("RESULT__TEST_ID", QueryAst.OrderType.ASC); // group test together

            /*
             * needed for consolidation: rows of a same result must be contiguous, latest results first
             */
            queryBuilder.order("RESULT__CREATION_TIMESTAMP", QueryAst.OrderType.DESC); // then descending date of results
            // Sorting newest first within a test lets putIfAbsent in
            // consolidateHeatmapResultRowsForTest keep the latest result of each run. It also
            // makes the first result the newest across all runs.
            queryBuilder.order("RESULT__ID", QueryAst.OrderType.DESC); // then by descending ID (just for deterministic ordering)

            String sqlQuery = queryBuilder.toSQL(getDialect()).replace(":runIds:", getIdsAsINString(runIds));

            //// JDBC execution
            PreparedStatement ps = getPreparedStatement(conn, sqlQuery);

            // Only two placeholders remain after the IN list is inlined, so only two values are
            // bound.
            int index = 1;
            ps.setString(index++, projectKey);
            ps.setString(index++, agentReviewId);
            // run Ids are added directly to the query, not set via a prepared statement

            rs = ps.executeQuery();
        } catch (SQLException e) {
            logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
            conn.close();
            throw e;
        } catch (Throwable t) {
            logger.errorV(t, "Could not retrieve heatmap for runs %s of agent review %s in project %s",
                    runIds, agentReviewId, projectKey);
            conn.close();
            throw t;
        }

        // Rows are grouped twice: first by result id into one AgentReviewResult per result, then
        // by test id into one heatmap row per test.
        return Flux.using(() -> new AgentReviewDBResourceBundle(conn, rs),
                        res -> generateFlux(res.resultSet, this::readHeatmapFullResult),
                        AgentReviewDBResourceBundle::closeResources)
                .bufferUntilChanged(row -> row.resultRow().resultId())
                .map((rows) -> consolidateHeatmapResultRows(rows, traitsPerRun)) // consolidate results for each run
                .bufferUntilChanged(row -> row.result().testId)
                .map((rows) -> consolidateHeatmapResultRowsForTest(rows, runIds)); // consolidate each test in a collection of run results

    }

    /**
     * Encapsulation of all different entities associated to a Result in the database,
     * when we do the join between those tables.
     */
    private record ResultRow(
            String resultId,
            @Nonnull
            AgentReviewResult baseResult,
            AgentReviewExecutionResult execution,
            AgentReviewTraitOutcome traitOutcome,
            AgentReviewTraitOverride traitOverride,
            AgentReviewHumanReview humanReview) { }

    /**
     * Consolidate a list of {@link ResultRow}s related to the same result id into one {@link AgentReviewResult}.
     * Trait overrides and human reviews are added to the result.
     * Execution results are added to the result and have trait outcomes as well.
     * Executions, overrides and human reviews are deduplicated.
     *
     * For computing the status of the result, we need the set of traits of the run.
     *
     * @param rowsForResult list of rows to consolidate. They should all pertain to the same result. This is not checked.
     * @param traits the traits to consider for computing the status of the result
     * @return the consolidated {@link AgentReviewResult}, or null if the list of rows is empty
     */
    private AgentReviewResult consolidateFullResults(List<ResultRow> rowsForResult, List<AgentReviewTrait> traits) {
        if (rowsForResult.isEmpty()) {
            return null;
        }
        // keep only the first result; all rows pertain to the same result
        AgentReviewResult result = rowsForResult.get(0).baseResult;

        // deduplicate common objects through those maps
        Map<String, AgentReviewExecutionResult> executionMap = new LinkedHashMap<>();
        Map<String, AgentReviewTraitOverride> overrideMap = new LinkedHashMap<>();
        Map<String, AgentReviewHumanReview> humanReviewMap = new LinkedHashMap<>();

        for (ResultRow row : rowsForResult) {
            // handle executions
            if (row.execution != null) {
                // synchronize the execution object with the deduplicated one
                AgentReviewExecutionResult exec = executionMap.computeIfAbsent(row.execution.id, k -> row.execution);

                if (row.traitOutcome != null) {
                    // Outcomes are keyed by trait id. The same outcome repeats on rows that fan
                    // out over overrides and reviews, and it simply replaces itself.
                    exec.traitOutcomePerTraitId.put(row.traitOutcome.traitId(), row.traitOutcome);
                }
            }
            // handle overrides
            if (row.traitOverride != null && !overrideMap.containsKey(row.traitOverride.id)) {
                result.traitOverridesPerTraitId
                        .computeIfAbsent(row.traitOverride.traitId, k -> new ArrayList<>())
                        .add(row.traitOverride);
                overrideMap.put(row.traitOverride.id, row.traitOverride);
            }
            // handle human review
            if (row.humanReview != null && !humanReviewMap.containsKey(row.humanReview.id)) {
                result.humanReviews.add(row.humanReview);
                humanReviewMap.put(row.humanReview.id, row.humanReview);
            }
        }

        // The LinkedHashMap keeps executions in the order they first appeared in the rows.
        result.executionResults.addAll(executionMap.values());

        // Statuses are computed last, once every execution, outcome, override and review is
        // attached.
        result.computeStatuses(traits);

        return result;
    }

    private ResultRow readFullResult(ResultSet rs) throws SQLException {
        // This id is the key the stream buffers on, so rows of one result must return the same
        // value.
        String resultId = rs.getString("RESULT__ID");

        AgentReviewResult baseResult = readResult(rs);
        // Run fields are copied from the joined run row onto every result.
        baseResult.agentSmartId = rs.getString("RUN__AGENT_SMART_ID");
        baseResult.agentVersion = rs.getString("RUN__AGENT_VERSION");
        baseResult.createdBy = rs.getString("RUN__CREATED_BY");

        // A part whose ID column is null had no match in its LEFT JOIN. consolidateFullResults
        // treats a null part as absent.
        AgentReviewExecutionResult execution = readIfPresent(rs, "EXECUTION_RESULT__ID", this::readExecutionResult);
        AgentReviewTraitOutcome outcome = readIfPresent(rs, "TRAIT_OUTCOME__ID", this::readTraitOutcome);
        AgentReviewTraitOverride override = readIfPresent(rs, "TRAIT_OVERRIDE__ID", this::readTraitOverride);
        AgentReviewHumanReview humanReview = readIfPresent(rs, "HUMAN_REVIEW__ID", this::readHumanReview);
        return new ResultRow(resultId, baseResult, execution, outcome, override, humanReview);
    }

}
