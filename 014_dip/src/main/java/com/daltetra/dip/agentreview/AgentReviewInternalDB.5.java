package com.daltetra.dip.agentreview;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    private record HeatmapResultRow(ResultRow resultRow, @Nullable String currentTestQuery) {}

    private record HeatmapRunResult(@NonNull AgentReviewResult result, @Nullable String currentTestQuery) {}

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    private HeatmapRunResult consolidateHeatmapResultRows(
            List<HeatmapResultRow> rowsForResult,
            Map<String, List<AgentReviewTrait>> traitsPerRun) {
        // Returns null for no rows. Callers must expect that.
        if (rowsForResult.isEmpty()) {
            return null;
        }
        List<ResultRow> resultRows = rowsForResult.stream()
            .map(HeatmapResultRow::resultRow)
            .toList();
        String runId = resultRows.get(0).baseResult().runId;
        // A run with no known trait definitions is consolidated against an empty trait list.
        List<AgentReviewTrait> traits = traitsPerRun.getOrDefault(runId, Collections.emptyList());
        AgentReviewResult consolidatedResult = consolidateFullResults(resultRows, traits).agentReviewResult;
        return new HeatmapRunResult(consolidatedResult, rowsForResult.get(0).currentTestQuery());
    }

    private AgentReviewHeatmapRow consolidateHeatmapResultRowsForTest(
            List<HeatmapRunResult> rowsForTest,
            List<String> runIds) {
        // Returns null for no rows. The test id and the fallback query both come from the first
        // row.
        if (rowsForTest.isEmpty()) {
            return null;
        }
        AgentReviewHeatmapRow row = new AgentReviewHeatmapRow();
        row.testId = rowsForTest.get(0).result().testId;
        // Only the first result per run id is kept, so rowsForTest must be ordered newest first.
        Map<String, AgentReviewResult> latestResultPerRunId = new LinkedHashMap<>();
        String currentTestQuery = null;
        for (HeatmapRunResult heatmapRunResult : rowsForTest) {
            // The first non-null current query wins. It stays null only if no row carries one,
            // which is what marks the test as deleted.
            if (currentTestQuery == null && heatmapRunResult.currentTestQuery() != null) {
                currentTestQuery = heatmapRunResult.currentTestQuery();
            }
            // The first result found per run is kept as the latest one
            latestResultPerRunId.putIfAbsent(heatmapRunResult.result().runId, heatmapRunResult.result());
        }
        // Prefer the owning test's current query; fall back to the latest result's query if the test has been deleted.
        String latestResultQuery = rowsForTest.get(0).result().query;
        String displayedQuery = currentTestQuery != null ? currentTestQuery : latestResultQuery;
        row.query = displayedQuery;
        row.hasTestBeenDeleted = currentTestQuery == null;
        // Every requested run gets a cell, in runIds order. A run without a result gets a null
        // status and is never flagged as changed.
        for (String runId : runIds) {
            AgentReviewResult runResult = latestResultPerRunId.get(runId);
            AgentReviewHeatmapCell runStatus = new AgentReviewHeatmapCell();
            if (runResult == null) {
                runStatus.status = null;
                runStatus.hasQueryChanged = false;
            } else {
                runStatus.resultId = runResult.id;
                runStatus.status = runResult.status;
                // The comparison is against the displayed query, so after a test edit, older runs
                // show as changed.
                runStatus.hasQueryChanged = !Objects.equals(runResult.query, displayedQuery);
            }
            row.statusPerRunId.put(runId, runStatus);
        }
        return row;
    }

    private record ResultRow(
            String resultId,
            @NonNull AgentReviewResult baseResult,
            AgentReviewExecutionResult execution,
            AgentReviewTraitOutcome traitOutcome,
            AgentReviewTraitOverride traitOverride,
            AgentReviewHumanReview humanReview) {}

    private record ConsolidatedResult(
            @Nullable AgentReviewResult agentReviewResult,
            @NonNull Set<String> multiTurnExecutionResultIds) {}

    /**
     * The first row's baseResult is the accumulator: children from every row are attached to that
     * one object, which is then returned. The joins multiply rows. For example, 2 executions with
     * 3 outcomes each, times 2 overrides, gives 12 rows. So every child is deduplicated by its id
     * rather than appended once per row.
     */
    private ConsolidatedResult consolidateFullResults(List<ResultRow> rowsForResult, List<AgentReviewTrait> traits) {
        if (rowsForResult.isEmpty()) {
            return new ConsolidatedResult(null, Set.of());
        }
        AgentReviewResult result = rowsForResult.get(0).baseResult;

        Map<String, AgentReviewExecutionResult> executionMap = new LinkedHashMap<>();
        Map<String, AgentReviewTraitOverride> overrideMap = new LinkedHashMap<>();
        Map<String, AgentReviewHumanReview> humanReviewMap = new LinkedHashMap<>();
        Set<String> multiTurnExecutionResultIds = new HashSet<>();

        for (ResultRow row : rowsForResult) {
            if (row.execution != null) {
                // computeIfAbsent keeps the first instance of each execution. Outcomes from later
                // duplicate rows are merged into that retained object, and each multi-turn id is
                // recorded only once.
                AgentReviewExecutionResult exec = executionMap.computeIfAbsent(row.execution.id, k -> {
                    if (result.mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN) {
                        multiTurnExecutionResultIds.add(row.execution.id);
                    }
                    return row.execution;
                });
                if (row.traitOutcome != null) {
                    exec.traitOutcomePerTraitId.put(row.traitOutcome.traitId(), row.traitOutcome);
                }
            }

            // Trait Overrides
            if (row.traitOverride != null && !overrideMap.containsKey(row.traitOverride.id)) {
                result.traitOverridesPerTraitId
                        .computeIfAbsent(row.traitOverride.traitId, k -> new ArrayList<>())
                        .add(row.traitOverride);
                overrideMap.put(row.traitOverride.id, row.traitOverride);
            }

            // Human Reviews
            if (row.humanReview != null && !humanReviewMap.containsKey(row.humanReview.id)) {
                result.humanReviews.add(row.humanReview);
                humanReviewMap.put(row.humanReview.id, row.humanReview);
            }
        }

        result.executionResults.addAll(executionMap.values());
        // Statuses are computed only after all executions, overrides and human reviews are
        // attached, because they depend on those children and on the run's trait definitions.
        result.computeStatuses(traits);
        return new ConsolidatedResult(result, multiTurnExecutionResultIds);
    }

    /**
     * Reads the full result with all its children (Execution, Traits, Overrides, Human Reviews)
     * from a result set containing joined data.
     */
    private ResultRow readFullResult(ResultSet rs) throws SQLException {
        String resultId = rs.getString("RESULT__ID"); // Base fields are prefixed by "RESULT__"
        AgentReviewResult baseResult = readResult(rs);

        // Fields from RUN table
        baseResult.agentSmartId = rs.getString("RUN__AGENT_SMART_ID");
        baseResult.agentVersion = rs.getString("RUN__AGENT_VERSION");
        baseResult.createdBy = rs.getString("RUN__CREATED_BY");

        // Each child is keyed on its own id column, because an unmatched LEFT JOIN leaves all of
        // that table's columns null.
        AgentReviewExecutionResult execution = readIfPresent(rs, "EXECUTION_RESULT__ID", this::readExecutionResult);
        AgentReviewTraitOutcome outcome = readIfPresent(rs, "TRAIT_OUTCOME__ID", this::readTraitOutcome);
        AgentReviewTraitOverride override = readIfPresent(rs, "TRAIT_OVERRIDE__ID", this::readTraitOverride);
        AgentReviewHumanReview humanReview = readIfPresent(rs, "HUMAN_REVIEW__ID", this::readHumanReview);

        return new ResultRow(resultId, baseResult, execution, outcome, override, humanReview);
    }

    /**
     * This is a light variant of readFullResult. It fills only ids, trait ids and the boolean
     * verdicts, and every other field stays null.
     */
    private ResultRow readResultStatusRow(ResultSet rs) throws SQLException {
        AgentReviewResult result = new AgentReviewResult();
        result.id = rs.getString("RESULT__ID");

        AgentReviewExecutionResult execution = readIfPresent(rs, "EXECUTION_RESULT__ID", row -> {
            AgentReviewExecutionResult exec = new AgentReviewExecutionResult();
            exec.id = row.getString("EXECUTION_RESULT__ID");
            return exec;
        });

        AgentReviewTraitOutcome outcome = readIfPresent(rs, "TRAIT_OUTCOME__ID", row -> new AgentReviewTraitOutcome(
                row.getString("TRAIT_OUTCOME__ID"),
                null,
                null,
                null,
                null,
                row.getString("TRAIT_OUTCOME__TRAIT_ID"),
                row.getObject("TRAIT_OUTCOME__OUTCOME", Boolean.class),
                null,
                null));

        AgentReviewTraitOverride override = readIfPresent(rs, "TRAIT_OVERRIDE__ID", row -> {
            AgentReviewTraitOverride traitOverride = new AgentReviewTraitOverride();
            traitOverride.id = row.getString("TRAIT_OVERRIDE__ID");
            traitOverride.traitId = row.getString("TRAIT_OVERRIDE__TRAIT_ID");
            traitOverride.like = row.getObject("TRAIT_OVERRIDE__LIKE", Boolean.class);
            return traitOverride;
        });

        AgentReviewHumanReview humanReview = readIfPresent(rs, "HUMAN_REVIEW__ID", row -> {
            AgentReviewHumanReview review = new AgentReviewHumanReview();
            review.id = row.getString("HUMAN_REVIEW__ID");
            review.like = row.getObject("HUMAN_REVIEW__LIKE", Boolean.class);
            return review;
        });

        return new ResultRow(result.id, result, execution, outcome, override, humanReview);
    }

    public List<AgentReviewResult> listTestResultsHistory(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");
        // The defaults are 500 results and 104857600 bytes (100 MiB) of estimated size.
        int maxCount = DKUApp.getParams().getIntParam("dku.agentreview.historydetails.maxCount", 500);
        long maxSize = DKUApp.getParams().getLongParam("dku.agentreview.historydetails.maxSize", 100 * 1024 * 1024);
        List<AgentReviewResult> results = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewTest test = getMandatoryTest(conn, projectKey, testId);

            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();

            queryBuilder.select("*");
            queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
            // Every join also matches the project key, and the run join also matches the agent
            // review id, so rows from another project never attach.
            queryBuilder
                    .join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("RESULT__RUN_ID")
                            .eq(EBF.col("RUN__ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY")))
                            .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));
            queryBuilder
                    .join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("RESULT__ID")
                            .eq(EBF.col("EXECUTION_RESULT__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));
            // Outcomes join through the execution, not the result, so a result without executions
            // has no outcomes.
            queryBuilder
                    .join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("EXECUTION_RESULT__ID")
                            .eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID"))
                            .and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));
            queryBuilder
                    .join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("RESULT__ID")
                            .eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));
            queryBuilder
                    .join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("HUMAN_REVIEW__RESULT_ID")
                            .eq(EBF.col("RESULT__ID"))
                            .and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));

            // The order of these where clauses fixes the parameter indexes used below: project key
            // is 1 and test id is 2.
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__TEST_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));

            queryBuilder.order("RESULT__CREATION_TIMESTAMP", QueryAst.OrderType.DESC);
            queryBuilder.order("RESULT__ID", QueryAst.OrderType.DESC); // tie breaker for results with same/close timestamp

            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, testId);
            ps.execute();
            long currentSize = 0;
            try (ResultSet rs = ps.getResultSet()) {
                // Trait definitions are cached per run id, so results that share a run trigger
                // only one definitions query.
                Map<String, List<AgentReviewTrait>> traitsByRun = new HashMap<>();
                List<ResultRow> currentResultRows = new ArrayList<>();
                String currentResultId = null;
                // Rows are grouped by watching RESULT__ID change, so all rows of one result must
                // arrive next to each other. The ORDER BY on creation timestamp and then id
                // guarantees that. Changing the ordering or adding a sort key ahead of the id
                // would split a result into several partial ones.
                while (rs.next()) {
                    ResultRow row = readFullResult(rs);
                    String rowResultId = row.resultId();
                    if (currentResultId != null && !currentResultId.equals(rowResultId)) {
                        AgentReviewResult result = computeAgentReviewResult(projectKey, currentResultRows, traitsByRun, conn, test);
                        if (result != null) {
                            currentSize += estimateResultSize(result);
                            // The size is added before the check, so the result that crosses a
                            // limit is dropped instead of returned. The count test runs before the
                            // add, so at most maxCount results come back. With the default of 500,
                            // the 501st completed result triggers the return. If one result alone
                            // exceeds maxSize, the list is returned empty.
                            if (results.size() >= maxCount || currentSize > maxSize) {
                                logger.warn("Truncating test results history for test " + testId + " in project " + projectKey
                                        + ". Reached limit: count=" + results.size() + "/" + maxCount + ", size=" + currentSize + "/" + maxSize);
                                return results;
                            }
                            results.add(result);
                        }
                        currentResultRows.clear();
                    }
                    currentResultId = rowResultId;
                    currentResultRows.add(row);
                }
                if (!currentResultRows.isEmpty()) {
                    AgentReviewResult result = computeAgentReviewResult(projectKey, currentResultRows, traitsByRun, conn, test);
                    // consolidateFullResults returns null only for an empty row list, and this
                    // list is non-empty here.
                    assert result != null;
                    currentSize += estimateResultSize(result);
                    if (results.size() >= maxCount || currentSize > maxSize) {
                        logger.warn("Truncating test results history for test " + testId + " in project " + projectKey
                                + ". Reached limit: count=" + results.size() + "/" + maxCount + ", size=" + currentSize + "/" + maxSize);
                        return results;
                    }
                    results.add(result);
                }
            }
        }

        return results;
    }

    private @Nullable AgentReviewResult computeAgentReviewResult(
            String projectKey,
            List<ResultRow> currentResultRows,
            Map<String, List<AgentReviewTrait>> traitsByRun,
            DSSDBConnection conn,
            AgentReviewTest test) throws SQLException {
        String runId = currentResultRows.get(0).baseResult().runId;
        List<AgentReviewTrait> traits;
        if (traitsByRun.containsKey(runId)) {
            traits = traitsByRun.get(runId);
        } else {
            // The cache is filled even when the lookup returns an empty list, so that run is never
            // queried again.
            traits = listTraitDefinitions(conn, projectKey, test.agentReviewId, runId);
            traitsByRun.put(runId, traits);
        }

        return consolidateFullResults(currentResultRows, traits).agentReviewResult;
    }

    public @Nullable AgentReviewResult getFullResult(String projectKey, String resultId) throws SQLException {
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();

        queryBuilder.select("*");
        queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
        queryBuilder
                .join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT)
                .on(EBF.col("RESULT__RUN_ID")
                        .eq(EBF.col("RUN__ID"))
                        .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY")))
                        .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));
        queryBuilder
                .join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT)
                .on(EBF.col("RESULT__ID")
                        .eq(EBF.col("EXECUTION_RESULT__RESULT_ID"))
                        .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));
        queryBuilder
                .join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT)
                .on(EBF.col("EXECUTION_RESULT__ID")
                        .eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID"))
                        .and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));
        queryBuilder
                .join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT)
                .on(EBF.col("RESULT__ID")
                        .eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID"))
                        .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));
        queryBuilder
                .join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT)
                .on(EBF.col("HUMAN_REVIEW__RESULT_ID")
                        .eq(EBF.col("RESULT__ID"))
                        .and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));

        // Parameter order: project key is 1 and result id is 2, matching the setString calls
        // below.
        queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, resultId);
            ps.execute();

            ConsolidatedResult result;
            try (ResultSet rs = ps.executeQuery()) {
                List<ResultRow> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(readFullResult(rs));
                }
                // An unknown id, or one in another project, yields null.
                if (rows.isEmpty()) {
                    return null;
                }
                String agentReviewId = rows.get(0).baseResult().agentReviewId;
                String runId = rows.get(0).baseResult().runId;
                List<AgentReviewTrait> traits = listTraitDefinitions(conn, projectKey, agentReviewId, runId);
                result = consolidateFullResults(rows, traits);
            }
            // The list holds exactly one element, and it is non-null since rows were found.
            return hydrateTurnTrajectoryBatch(conn, projectKey, List.of(result)).get(0);
        }
    }

    /** Hydrates turn trajectories, fetching turns in batches of at most 100 execution results. */
    private List<AgentReviewResult> hydrateTurnTrajectoryBatch(DSSDBConnection conn, String projectKey, List<ConsolidatedResult> consolidatedResults) throws SQLException {
        List<AgentReviewResult> results = new ArrayList<>(consolidatedResults.size());
        Set<String> multiTurnExecutionResultIds = new HashSet<>();
        // Null consolidated results are skipped, so the returned list can be shorter than the
        // input.
        for (ConsolidatedResult consolidatedResult : consolidatedResults) {
            if (consolidatedResult.agentReviewResult != null) {
                results.add(consolidatedResult.agentReviewResult);
                multiTurnExecutionResultIds.addAll(consolidatedResult.multiTurnExecutionResultIds);
            }
        }
        // No query is issued when no multi-turn execution is present.
        if (multiTurnExecutionResultIds.isEmpty()) {
            return results;
        }
        Map<String, List<String>> turnsByExecutionResultId = new HashMap<>();
        List<String> executionResultIds = new ArrayList<>(multiTurnExecutionResultIds);
        // Turns are fetched 100 execution ids at a time to keep each query bounded. For 250 ids
        // this gives the ranges 0–100, 100–200 and 200–250.
        for (int fromIndex = 0; fromIndex < executionResultIds.size(); fromIndex += 100) {
            int toIndex = Math.min(fromIndex + 100, executionResultIds.size());
            turnsByExecutionResultId.putAll(listResultTurns(conn, projectKey, executionResultIds.subList(fromIndex, toIndex)));
        }
        return hydrateTurnTrajectories(results, multiTurnExecutionResultIds, turnsByExecutionResultId);
    }

    /** Same as above, on a newly acquired connection. */
    private List<AgentReviewResult> hydrateTurnTrajectoryBatch(String projectKey, List<ConsolidatedResult> consolidatedResults) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            return hydrateTurnTrajectoryBatch(conn, projectKey, consolidatedResults);
        }
    }

    /** Sets the fetched turns on the multi-turn executions of the results; executions without turns get an empty list. */
    static List<AgentReviewResult> hydrateTurnTrajectories(
            List<AgentReviewResult> results,
            Set<String> multiTurnExecutionResultIds,
            Map<String, List<String>> turnsByExecutionResultId) {
        // Results are mutated in place and the same list is returned. Executions that are not
        // multi-turn keep their turnTrajectories untouched.
        for (AgentReviewResult result : results) {
            for (AgentReviewExecutionResult executionResult : result.executionResults) {
                if (multiTurnExecutionResultIds.contains(executionResult.id)) {
                    executionResult.turnTrajectories =
                            turnsByExecutionResultId.getOrDefault(executionResult.id, Collections.emptyList());
                }
            }
        }
        return results;
    }

}
