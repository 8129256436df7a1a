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
import com.google.common.collect.ImmutableList;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.base.Preconditions;
import java.security.InvalidParameterException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.Arrays;
import java.util.Set;
import com.daltetra.dss.shadelib.reactor.core.publisher.Mono;
import java.util.HashSet;
import java.util.LinkedHashMap;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import jakarta.annotation.PostConstruct;
import java.sql.Statement;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import java.io.IOException;

/**
 * Stores agent review trait overrides, trait definitions and trait outcomes in internal database
 * tables. Every SQL string is built once, when the service is constructed. Column names are quoted
 * and values are always bound as parameters.
 *
 * Internal database for agent reviews: tests, runs, results, human reviews,
 * execution results and traits.
 */
@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    /**
     * One row of a joined result query, split into the base result and the child objects found on
     * that row. Any child is null when its id column is null, because the left join found nothing
     * for it. Several rows share the same resultId, and consolidateFullResults merges them into
     * one object.
     */
    private record ResultRow(String resultId, @NonNull AgentReviewResult baseResult,
                             AgentReviewExecutionResult execution, AgentReviewTraitOutcome traitOutcome,
                             AgentReviewTraitOverride traitOverride, AgentReviewHumanReview humanReview) {}
    /**
     * The merged result of one group of rows, plus the ids of its executions that belong to a
     * multi-turn LLM-driven result. Those ids are what hydrateTurnTrajectoryBatch uses to load
     * turn trajectories afterwards. agentReviewResult is null only when the group was empty.
     */
    private record ConsolidatedResult(@Nullable AgentReviewResult agentReviewResult, @NonNull Set<String> multiTurnExecutionResultIds) {}

    /**
     * Merges the rows of one result into the first row's AgentReviewResult, which it mutates and
     * returns. Because of the joins, a result with 2 executions of 3 trait outcomes each and 2
     * overrides yields 2 × 3 × 2 = 12 rows, so the same execution, override or review repeats; the
     * maps keyed by id keep one copy of each, in first-seen order. All rows must belong to the
     * same result, since nothing here compares their resultId.
     */
    private ConsolidatedResult consolidateFullResults(List<ResultRow> rowsForResult, List<AgentReviewTrait> traits) {
        if (rowsForResult.isEmpty()) {
            // Empty input gives a null result with no multi-turn ids; hydrateTurnTrajectoryBatch
            // and the stream filters skip null results.
            return new ConsolidatedResult(null, Set.of());
        }
        // The base result of the first row becomes the container; the base results of later rows
        // are discarded, so fields read from them must agree across rows, which holds because they
        // are the same joined result row.
        AgentReviewResult result = rowsForResult.get(0).baseResult;

        Map<String, AgentReviewExecutionResult> executionMap = new LinkedHashMap<>();
        Map<String, AgentReviewTraitOverride> overrideMap = new LinkedHashMap<>();
        Map<String, AgentReviewHumanReview> humanReviewMap = new LinkedHashMap<>();
        // Collected only while executions are first seen, so each multi-turn execution id appears
        // once even if its row repeats many times.
        Set<String> multiTurnExecutionResultIds = new HashSet<>();

        for (ResultRow row : rowsForResult) {
            if (row.execution != null) {
                // computeIfAbsent keeps the first execution object seen for an id, so trait
                // outcomes found on later rows are added onto that same instance. The lambda runs
                // only once per id, which is what records each multi-turn execution id exactly
                // once.
                AgentReviewExecutionResult exec = executionMap.computeIfAbsent(row.execution.id, k -> {
                    // Only executions of results in MULTI_TURN_LLM_DRIVEN mode are recorded for
                    // turn loading; other modes keep the empty turn list that readExecutionResult
                    // sets.
                    if (result.mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN) {
                        multiTurnExecutionResultIds.add(row.execution.id);
                    }
                    return row.execution;
                });
                // Keyed by trait id, so a repeated row carrying the same outcome simply overwrites
                // the earlier entry with an equal object.
                if (row.traitOutcome != null) {
                    exec.traitOutcomePerTraitId.put(row.traitOutcome.traitId(), row.traitOutcome);
                }
            }

            // Trait Overrides
            if (row.traitOverride != null && !overrideMap.containsKey(row.traitOverride.id)) {
                // Overrides are grouped per trait id on the result. The id check above stops the
                // same override, repeated once per execution, outcome and review combination, from
                // being added several times.
                result.traitOverridesPerTraitId
                        .computeIfAbsent(row.traitOverride.traitId, k -> new ArrayList<>())
                        .add(row.traitOverride);
                overrideMap.put(row.traitOverride.id, row.traitOverride);
            }

            // Human Reviews
            if (row.humanReview != null && !humanReviewMap.containsKey(row.humanReview.id)) {
                // A review appears once per combination of the other joined rows, so only its
                // first appearance is added; the list order follows row order.
                result.humanReviews.add(row.humanReview);
                humanReviewMap.put(row.humanReview.id, row.humanReview);
            }
        }

        // Executions are attached after the loop so that each one already carries every trait
        // outcome gathered from all rows of the result.
        result.executionResults.addAll(executionMap.values());
        // Statuses are computed only now, when executions, outcomes, overrides and reviews are
        // complete, against the trait definitions recorded for the result's run.
        result.computeStatuses(traits);
        return new ConsolidatedResult(result, multiTurnExecutionResultIds);
    }

    /**
     * Reads the full result with all its children (Execution, Traits, Overrides, Human Reviews)
     * from a result set containing joined data.
     */
    private ResultRow readFullResult(ResultSet rs) throws SQLException {
        String resultId = rs.getString("RESULT__ID"); // Base fields are prefixed by "RESULT__"
        // readResult reads only the RESULT__ columns; the RUN__ columns below come from the
        // left-joined run table and are null when no run matched.
        AgentReviewResult baseResult = readResult(rs);

        // Fields from RUN table
        baseResult.agentSmartId = rs.getString("RUN__AGENT_SMART_ID");
        baseResult.agentVersion = rs.getString("RUN__AGENT_VERSION");
        baseResult.createdBy = rs.getString("RUN__CREATED_BY");

        // Each child is read only when its id column is non-null, so a result without executions
        // yields a row whose execution and outcome are null. The table prefixes on every column
        // name let all tables be read from one SELECT * row without name clashes.
        AgentReviewExecutionResult execution = readIfPresent(rs, "EXECUTION_RESULT__ID", this::readExecutionResult);
        // Outcomes join on EXECUTION_RESULT__ID, so a non-null outcome on a row always comes with
        // a non-null execution on that same row.
        AgentReviewTraitOutcome outcome = readIfPresent(rs, "TRAIT_OUTCOME__ID", this::readTraitOutcome);
        AgentReviewTraitOverride override = readIfPresent(rs, "TRAIT_OVERRIDE__ID", this::readTraitOverride);
        AgentReviewHumanReview humanReview = readIfPresent(rs, "HUMAN_REVIEW__ID", this::readHumanReview);

        return new ResultRow(resultId, baseResult, execution, outcome, override, humanReview);
    }

    /**
     * Lighter mapper used by streamRunResultStatuses: it reads only the id, trait and like columns
     * that query selects, leaving every other field null or default, which is all
     * consolidateFullResults and computeStatuses need here. It must stay in step with that column
     * list, because reading a column absent from the result set makes JDBC throw.
     */
    private ResultRow readResultStatusRow(ResultSet rs) throws SQLException {
        AgentReviewResult result = new AgentReviewResult();
        // No RUN__ columns are read, since the status query does not join the run table.
        result.id = rs.getString("RESULT__ID");

        // Only the execution id is needed, so that consolidateFullResults can key executions and
        // attach outcomes to them.
        AgentReviewExecutionResult execution = readIfPresent(rs, "EXECUTION_RESULT__ID", row -> {
            AgentReviewExecutionResult exec = new AgentReviewExecutionResult();
            exec.id = row.getString("EXECUTION_RESULT__ID");
            return exec;
        });

        // Arguments follow the record's component order, as in readTraitOutcome: only the id,
        // trait id and outcome are filled. The outcome is read as a Boolean object so a SQL NULL
        // stays null instead of becoming false.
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

        // The override's trait id and like value are what status computation reads from it; nulls
        // are kept as nulls.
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

        // result.id also serves as the grouping key that bufferUntilChanged compares between
        // consecutive rows.
        return new ResultRow(result.id, result, execution, outcome, override, humanReview);
    }

    /**
     * Returns every result of one test, newest first, each fully consolidated, stopping at a
     * configured count (default 500) or total estimated byte size (default 100 MiB). Rows are read
     * in result order and grouped on a change of result id as they arrive, so only the current
     * result's rows are held at a time. Throws if the test does not exist. Turn trajectories are
     * not loaded here.
     */
    public List<AgentReviewResult> listTestResultsHistory(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");
        // The keys and defaults are the same as MAX_HISTORY_COUNT_KEY/DEFAULT and
        // MAX_HISTORY_SIZE_KEY/DEFAULT; 100 * 1024 * 1024 is 104,857,600 bytes.
        int maxCount = DKUApp.getParams().getIntParam("dku.agentreview.historydetails.maxCount", 500);
        long maxSize = DKUApp.getParams().getLongParam("dku.agentreview.historydetails.maxSize", 100 * 1024 * 1024);
        List<AgentReviewResult> results = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            // Fails with InvalidParameterException before any query runs if the test is unknown;
            // the test's agentReviewId is used later to load trait definitions.
            AgentReviewTest test = getMandatoryTest(conn, projectKey, testId);

            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();

            queryBuilder.select("*");
            queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
            // Left joins keep results that have no run, execution, override or review. The run
            // join also matches on project and review because run ids are per-review counters
            // produced by getNextRunIdForReview.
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
            // Trait outcomes hang off executions rather than results, so this join uses
            // EXECUTION_RESULT__ID; when a result has no execution the outcome columns are null as
            // well.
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

            // The two where clauses become parameters 1 and 2, bound below as the project key and
            // the test id in that order.
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__TEST_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));

            // All rows of one result share both sort keys, so they stay adjacent, which the
            // grouping loop below relies on.
            queryBuilder.order("RESULT__CREATION_TIMESTAMP", QueryAst.OrderType.DESC);
            queryBuilder.order("RESULT__ID", QueryAst.OrderType.DESC); // tie breaker for results with same/close timestamp

            // The SQL is assembled from the builder on each call instead of being held in a field.
            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, testId);
            ps.execute();
            long currentSize = 0;
            try (ResultSet rs = ps.getResultSet()) {
                // Caches trait definitions per run id, so results from the same run trigger only
                // one listTraitDefinitions query.
                Map<String, List<AgentReviewTrait>> traitsByRun = new HashMap<>();
                List<ResultRow> currentResultRows = new ArrayList<>();
                String currentResultId = null;
                while (rs.next()) {
                    ResultRow row = readFullResult(rs);
                    String rowResultId = row.resultId();
                    // A change of result id means the previous group is complete: it is
                    // consolidated and checked against the limits before this row starts a new
                    // group.
                    if (currentResultId != null && !currentResultId.equals(rowResultId)) {
                        AgentReviewResult result = computeAgentReviewResult(projectKey, currentResultRows, traitsByRun, conn, test);
                        if (result != null) {
                            // The size is added before the check, so the result that pushes the
                            // total past maxSize is dropped rather than kept. With maxCount 500,
                            // once 500 results are collected the 501st is still built, then the
                            // method returns the first 500.
                            currentSize += estimateResultSize(result);
                            // Example with maxSize 100 and results of 40, 50 and 20 bytes: totals
                            // become 40, 90, then 110 > 100, so only the first two results are
                            // returned.
                            if (results.size() >= maxCount || currentSize > maxSize) {
                                logger.warn("Truncating test results history for test " + testId + " in project " + projectKey
                                        + ". Reached limit: count=" + results.size() + "/" + maxCount + ", size=" + currentSize + "/" + maxSize);
                                // Returning here leaves the try blocks, which close the result set
                                // and the connection; the remaining rows are never read.
                                return results;
                            }
                            results.add(result);
                        }
                        currentResultRows.clear();
                    }
                    currentResultId = rowResultId;
                    currentResultRows.add(row);
                }
                // The last group is not followed by an id change, so it is handled after the loop
                // with the same limit check.
                if (!currentResultRows.isEmpty()) {
                    AgentReviewResult result = computeAgentReviewResult(projectKey, currentResultRows, traitsByRun, conn, test);
                    // A non-empty group always consolidates to a non-null result, which this
                    // assertion records.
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

    /**
     * Consolidates one group of rows with the trait definitions of its run, loading them on the
     * shared connection the first time a run is seen and caching them in traitsByRun. Turn
     * trajectories are not loaded here, so multi-turn executions keep the empty turn list set when
     * they were read.
     */
    private @Nullable AgentReviewResult computeAgentReviewResult(
            String projectKey,
            List<ResultRow> currentResultRows,
            Map<String, List<AgentReviewTrait>> traitsByRun,
            DSSDBConnection conn,
            AgentReviewTest test) throws SQLException {
        // The first row's run id stands for the whole group, since all its rows come from one
        // result.
        String runId = currentResultRows.get(0).baseResult().runId;
        List<AgentReviewTrait> traits;
        // containsKey is used instead of a null check, so a run whose definitions list is empty is
        // cached too and not queried again.
        if (traitsByRun.containsKey(runId)) {
            traits = traitsByRun.get(runId);
        } else {
            // Loaded on the history connection while its result set is still being read.
            traits = listTraitDefinitions(conn, projectKey, test.agentReviewId, runId);
            traitsByRun.put(runId, traits);
        }

        return consolidateFullResults(currentResultRows, traits).agentReviewResult;
    }

    /**
     * Loads one result with its run fields, executions, trait outcomes, overrides and human
     * reviews and, for a multi-turn result, the turn trajectories of its executions; returns null
     * when no row matches the project and result id. Uses the same join shape as
     * listTestResultsHistory, filtered on result id instead of test id.
     */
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

        // Parameter 1 is the project key and parameter 2 the result id, bound below in that order.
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
                // No rows means the result does not exist; a result with no children still yields
                // one row because every join is a left join.
                if (rows.isEmpty()) {
                    return null;
                }
                // Review and run ids come from the stored result itself, so the trait definitions
                // used are those recorded for that run.
                String agentReviewId = rows.get(0).baseResult().agentReviewId;
                String runId = rows.get(0).baseResult().runId;
                List<AgentReviewTrait> traits = listTraitDefinitions(conn, projectKey, agentReviewId, runId);
                result = consolidateFullResults(rows, traits);
            }
            // Turn loading reuses the same connection. The list holds one non-null consolidated
            // result, so get(0) is that result with its turns set.
            return hydrateTurnTrajectoryBatch(conn, projectKey, List.of(result)).get(0);
        }
    }

    /** Hydrates turn trajectories, fetching turns in batches of at most 100 execution results. */
    private List<AgentReviewResult> hydrateTurnTrajectoryBatch(DSSDBConnection conn, String projectKey, List<ConsolidatedResult> consolidatedResults) throws SQLException {
        // Null results are dropped and the multi-turn ids of all results are pooled into one set,
        // so a single series of turn queries serves the whole batch.
        List<AgentReviewResult> results = new ArrayList<>(consolidatedResults.size());
        Set<String> multiTurnExecutionResultIds = new HashSet<>();
        for (ConsolidatedResult consolidatedResult : consolidatedResults) {
            if (consolidatedResult.agentReviewResult != null) {
                results.add(consolidatedResult.agentReviewResult);
                multiTurnExecutionResultIds.addAll(consolidatedResult.multiTurnExecutionResultIds);
            }
        }
        // No multi-turn execution: no turn query runs and every result keeps its empty turn lists.
        if (multiTurnExecutionResultIds.isEmpty()) {
            return results;
        }
        Map<String, List<String>> turnsByExecutionResultId = new HashMap<>();
        List<String> executionResultIds = new ArrayList<>(multiTurnExecutionResultIds);
        // Ids are fetched in slices of 100, the same value as
        // TURN_HYDRATION_EXECUTION_RESULT_BATCH_SIZE. With 230 ids the slices are [0,100),
        // [100,200) and [200,230); Math.min keeps the last slice inside the list.
        for (int fromIndex = 0; fromIndex < executionResultIds.size(); fromIndex += 100) {
            int toIndex = Math.min(fromIndex + 100, executionResultIds.size());
            // Each id appears in exactly one slice, so putAll never merges turns of one execution
            // coming from two queries.
            turnsByExecutionResultId.putAll(listResultTurns(conn, projectKey, executionResultIds.subList(fromIndex, toIndex)));
        }
        return hydrateTurnTrajectories(results, multiTurnExecutionResultIds, turnsByExecutionResultId);
    }

    /** Same as above, on a newly acquired connection. */
    private List<AgentReviewResult> hydrateTurnTrajectoryBatch(String projectKey, List<ConsolidatedResult> consolidatedResults) throws SQLException {
        // The connection is closed once the batch is hydrated; streamRunResultsFullInfo calls this
        // once per batch, so each batch uses its own connection.
        try (DSSDBConnection conn = acquireConnection()) {
            return hydrateTurnTrajectoryBatch(conn, projectKey, consolidatedResults);
        }
    }

    /** Sets the fetched turns on the multi-turn executions of the results; executions without turns get an empty list. */
    static List<AgentReviewResult> hydrateTurnTrajectories(
            List<AgentReviewResult> results,
            Set<String> multiTurnExecutionResultIds,
            Map<String, List<String>> turnsByExecutionResultId) {
        // Results are mutated in place and the same list is returned. An execution in the
        // multi-turn set that has no stored turns gets Collections.emptyList(), which is
        // immutable, unlike the mutable list readExecutionResult sets.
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

    /**
     * Like a function from ResultSet that may throw SQLException, so row readers such as
     * readFullResult can be passed as method references to readIfPresent and generateFlux.
     */
    @FunctionalInterface
    private interface ResultSetMapper<T> {
        T map(ResultSet resultSet) throws SQLException;
    }

    /**
     * Only the id column is checked: a left join that found no child row leaves its id null, and
     * then none of that child's other columns are read.
     */
    private <T> T readIfPresent(ResultSet rs, String idColumn, ResultSetMapper<T> mapper) throws SQLException {
        return rs.getString(idColumn) != null ? mapper.map(rs) : null;
    }

    /**
     * Produces one mapped value per resultSet.next() as the subscriber requests and completes when
     * the rows run out; a SQLException becomes an error signal instead of escaping the generator.
     * The result set is not closed here: callers wrap this in Flux.using so that
     * AgentReviewDBResourceBundle.closeResources closes it together with its connection.
     */
    private <T> Flux<T> generateFlux(ResultSet resultSet, ResultSetMapper<T> mapper) {
        return Flux.generate(sink -> {
            try {
                if (resultSet.next()) {
                    sink.next(mapper.map(resultSet));
                } else {
                    sink.complete();
                }
            } catch (SQLException e) {
                sink.error(e);
            }
        });
    }

    /**
     * The bundle of objects needed to access information from the Agent Review database and properly release
     * resources when stream is closed.
     */
    public static class AgentReviewDBResourceBundle {
        /**
         * Owned by the bundle once built; closeResources closes it when the stream ends, errors or
         * is cancelled.
         */
        DSSDBConnection conn;
        ResultSet resultSet;

        public AgentReviewDBResourceBundle(DSSDBConnection conn, ResultSet resultSet) {
            super();
            this.conn = conn;
            this.resultSet = resultSet;
        }

        /**
         * Closes the result set before the connection, each in its own try, so a failure closing
         * the first still lets the second close. Errors are logged and not rethrown, since this
         * runs as the cleanup step of Flux.using.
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

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");
    /**
     * Deletes the outcomes of one run; the where clauses bind in call order as project key, review
     * id and run id, matching the bindings in deleteRuns.
     */
    private final String deleteTraitOutcomesForRun = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
            .withParameterizedEqualWheres("TRAIT_OUTCOME__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__RUN_ID")
            .toSql(getDialect());
    /**
     * Review-wide variant used by clearAgentReviewData, bound as project key then review id.
     */
    private final String deleteTraitOutcomesForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
            .withParameterizedEqualWheres("TRAIT_OUTCOME__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__AGENT_REVIEW_ID")
            .toSql(getDialect());
    /**
     * Used by copyTraitOutcomesForRun; parameters are project key, review id and run id.
     */
    private final String listTraitOutcomesForRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_OUTCOME")
            + " WHERE " + quote("TRAIT_OUTCOME__PROJECT_KEY") + "=? AND " + quote("TRAIT_OUTCOME__AGENT_REVIEW_ID") + "=? AND " + quote("TRAIT_OUTCOME__RUN_ID") + "=?";


    /**
     * Inserts one outcome for an execution after checking that the trait was defined for that
     * execution's run, so an outcome for an unknown trait id throws InvalidParameterException
     * before anything is written for it. The execution must already carry project, review, run and
     * result ids, as the one returned by createExecutionResult does.
     */
    private void createTraitOutcome(DSSDBConnection conn, String traitId, AgentReviewRawTraitOutcome traitOutcome, AgentReviewExecutionResult executionResult) throws SQLException {
        this.getMandatoryTraitDefinition(conn, traitId, executionResult);
        PreparedStatement ps = getPreparedStatement(conn, this.insertTraitOutcome);
        final String traitOutcomeId = generateId();
        int i = 0;
        // Values are bound in the order of TraitOutcomeTable.TABLE_COLUMNS, from which
        // insertTraitOutcome was built; adding a column means adding a binding at the same
        // position.
        ps.setString(++i, traitOutcomeId);
        ps.setString(++i, executionResult.projectKey);
        ps.setString(++i, executionResult.agentReviewId);
        ps.setString(++i, executionResult.runId);
        ps.setString(++i, executionResult.resultId);
        ps.setString(++i, executionResult.id);
        ps.setString(++i, traitId);
        ps.setString(++i, traitOutcome.llmId);
        // setObject with Types.BOOLEAN stores a null outcome as SQL NULL.
        ps.setObject(++i, traitOutcome.outcome, Types.BOOLEAN);
        ps.setString(++i, traitOutcome.justification);
        // The skip reason is stored as its enum name and read back with Enums.find in
        // readTraitOutcome.
        setNullableString(ps, ++i, traitOutcome.skipReason == null ? null : traitOutcome.skipReason.name());
        ps.execute();
    }

    /**
     * Reads an outcome from TRAIT_OUTCOME__ columns, which works both on the outcome table alone
     * and on a joined full-result row. A null or unknown skip reason name becomes null.
     */
    public AgentReviewTraitOutcome readTraitOutcome(ResultSet rs) throws SQLException{
        return new AgentReviewTraitOutcome(rs.getString("TRAIT_OUTCOME__ID"),
                rs.getString("TRAIT_OUTCOME__PROJECT_KEY"),
                rs.getString("TRAIT_OUTCOME__AGENT_REVIEW_ID"),
                rs.getString("TRAIT_OUTCOME__RUN_ID"),
                rs.getString("TRAIT_OUTCOME__RESULT_ID"),
                rs.getString("TRAIT_OUTCOME__TRAIT_ID"),
                rs.getObject("TRAIT_OUTCOME__OUTCOME", Boolean.class), // object necessary to handle NULL values
                rs.getString("TRAIT_OUTCOME__JUSTIFICATION"),
                Enums.find(AgentReviewTraitOutcomeSkipReason.class, rs.getString("TRAIT_OUTCOME__SKIP_REASON")).orElse(null)
        );
    }


    /** Constructor that calls the parent constructor
     *  with a database file and db name
     */
    public AgentReviewInternalDB() {
        // The database is named agent-review; the number 4 equals SCHEMA_VERSION, and the last
        // upgrade step in initDB handles databases at versions up to 3.
        super(ApplicationConfigurator.getDatabaseFile("agent-review"), "agent-review", "agent-review", 4, true);
    }

    @PostConstruct
    public void init() throws SQLException {
        create();
        this.cleanupDanglingRuns();
    }


    /** Creates the tables, or upgrades them from the current schema version */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        // Version 0 means no tables yet: the whole current schema is created directly, including
        // the turn table and the columns later steps add, so none of the upgrade blocks below run
        // for it, as each requires a version above 0.
        if (currentSchemaVersion == 0) {
            try (Statement st = conn.createStatement()) {
                createTable("AGENT_REVIEW_TEST", TestTable.TABLE_COLUMNS, TestTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_TEST", TestTable.TEST_INDEX_KEYS, st);
                createTable("AGENT_REVIEW_RUN", RunTable.TABLE_COLUMNS, RunTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_RUN", RunTable.RUN_INDEX_KEYS, st);
                createAnonymousIndex("AGENT_REVIEW_RUN", RunTable.STATUS_INDEX_KEYS, st);
                createTable("AGENT_REVIEW_RESULT", ResultTable.TABLE_COLUMNS, ResultTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_RESULT", ResultTable.RUN_INDEX_KEYS, st);
                createAnonymousIndex("AGENT_REVIEW_RESULT", ResultTable.LIST_ALL_RESULTS_INDEX_KEYS, st);
                createTable("AGENT_REVIEW_HUMAN_REVIEW", HumanReviewTable.TABLE_COLUMNS, HumanReviewTable.PRIMARY_KEY_COLUMNS, st);
                createTable("AGENT_REVIEW_EXECUTION_RESULT", ExecutionResultTable.TABLE_COLUMNS, ExecutionResultTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_EXECUTION_RESULT", ExecutionResultTable.FULL_RESULT_IDX_COLUMNS, st);
                createTable("AGENT_REVIEW_EXECUTION_RESULT_TURN", ExecutionResultTurnTable.TABLE_COLUMNS, ExecutionResultTurnTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_EXECUTION_RESULT_TURN", ExecutionResultTurnTable.DELETION_INDEX_COLUMNS, st);
                createTable("AGENT_REVIEW_TRAIT_OVERRIDE", TraitOverrideTable.TABLE_COLUMNS, TraitOverrideTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_OVERRIDE", TraitOverrideTable.RESULT_INDEX_KEYS, st);
                // The trait definition table has no primary key (null); lookups go through the run
                // index defined next.
                createTable("AGENT_REVIEW_TRAIT_DEFINITION", TraitDefinitionTable.TABLE_COLUMNS, null, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_DEFINITION", TraitDefinitionTable.RUN_INDEX_KEYS, st);
                createTable("AGENT_REVIEW_TRAIT_OUTCOME", TraitOutcomeTable.TABLE_COLUMNS, TraitOutcomeTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_OUTCOME", TraitOutcomeTable.RESULT_INDEX_KEYS, st);
            }
        }
        // The upgrade blocks are cumulative: a database at version 1 runs every block below in
        // order, one at version 3 only the last. Each block applies the changes needed to leave
        // that version.
        if (currentSchemaVersion > 0 && currentSchemaVersion <= 1) {
            try (Statement st = conn.createStatement()) {
                // Rename the run message column, then add run name and test ids to the run table
                String previousRunMessageColumnName = "RUN__MESSAGE";
                String renameMessageColumn = "ALTER TABLE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN")
                        + " RENAME COLUMN " + quote(previousRunMessageColumnName) + " TO " + quote("RUN__ERROR_MESSAGE");
                getPreparedStatement(conn, renameMessageColumn).execute();
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RUN"))
                        .addColumns(new SchemaColumn("RUN__NAME", Type.STRING))
                        .execute(st, getDialect());
                // Gives existing runs the name 'Run #' followed by their id, the same default
                // createRun uses for unnamed runs; || is SQL string concatenation.
                String defaultRunName = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " SET " + quote("RUN__NAME") + "= 'Run #' ||" + quote("RUN__ID");
                PreparedStatement ps = getPreparedStatement(conn, defaultRunName);
                ps.execute();
                // The test id column stays null for older runs; getTestIdsForRun returns an empty
                // list for such a blank value.
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RUN"))
                        .addColumns(new SchemaColumn("RUN__TEST_IDS", Type.STRING))
                        .execute(st, getDialect());
                }
        }
        if (currentSchemaVersion > 0 && currentSchemaVersion <= 2) {
            try (Statement st = conn.createStatement()) {
                // Add Human validation policy to the test table
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_TEST"))
                        .addColumns(new SchemaColumn("TEST__HITL_VALIDATION_POLICY", Type.STRING))
                        .execute(st, getDialect());
                // Default the previous test to DEFAULT_HITL_VALIDATION_POLICY
                String backfillValidationMode = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_TEST")
                        + " SET " + quote("TEST__HITL_VALIDATION_POLICY") + "=? WHERE "
                        + quote("TEST__HITL_VALIDATION_POLICY") + " IS NULL";
                PreparedStatement ps = getPreparedStatement(conn, backfillValidationMode);
                ps.setString(1, AgentReview.DEFAULT_HITL_VALIDATION_POLICY.name());
                ps.execute();
            }
        }
        if (currentSchemaVersion > 0 && currentSchemaVersion <= 3) {
            try (Statement st = conn.createStatement()) {
                 // Add table to store the execution results per turn
                createTable("AGENT_REVIEW_EXECUTION_RESULT_TURN", ExecutionResultTurnTable.TABLE_COLUMNS, ExecutionResultTurnTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_EXECUTION_RESULT_TURN", ExecutionResultTurnTable.DELETION_INDEX_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_EXECUTION_RESULT", ExecutionResultTable.FULL_RESULT_IDX_COLUMNS, st);
                // Conversation : Add Test mode to Test
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_TEST"))
                        .addColumns(new SchemaColumn("TEST__MODE", Type.STRING))
                        .execute(st, getDialect());
                // Conversation : Add Conversation guidance to Test
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_TEST"))
                        .addColumns(new SchemaColumn("TEST__CONVERSATION_GUIDANCE", Type.STRING))
                        .execute(st, getDialect());
                // Conversation : Add MaxTurns to Test
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_TEST"))
                        .addColumns(new SchemaColumn("TEST__MAX_TURNS", Type.INT))
                        .execute(st, getDialect());
                // Conversation : Add Test mode to Results
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RESULT"))
                        .addColumns(new SchemaColumn("RESULT__TEST_MODE", Type.STRING))
                        .execute(st, getDialect());
                // Conversation : Add Conversation guidance to Results
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RESULT"))
                        .addColumns(new SchemaColumn("RESULT__TEST_CONVERSATION_GUIDANCE", Type.STRING))
                        .execute(st, getDialect());
                // Conversation : Add MaxTurns to Results
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RESULT"))
                        .addColumns(new SchemaColumn("RESULT__TEST_MAX_TURNS", Type.INT))
                        .execute(st, getDialect());
                // Conversation : Add Conversation termination to execution result
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"))
                        .addColumns(new SchemaColumn("RESULT__TERMINATION_TYPE", Type.STRING))
                        .execute(st, getDialect());
                // Conversation : Add Conversation termination to execution result
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"))
                        .addColumns(new SchemaColumn("RESULT__TERMINATION_REASON", Type.STRING))
                        .execute(st, getDialect());
                // Conversation : Add Skip reason in trait outcome
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
                        .addColumns(new SchemaColumn("TRAIT_OUTCOME__SKIP_REASON", Type.STRING))
                        .execute(st, getDialect());
                // Backfill
                String backfillValidationModeInTestTable = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_TEST")
                        + " SET " + quote("TEST__MODE") + "=? WHERE "
                        + quote("TEST__MODE") + " IS NULL";
                // Tests and results without a mode are set to the default mode; readTest and
                // readResult also fall back to it when a stored value is missing or unknown.
                PreparedStatement ps = getPreparedStatement(conn, backfillValidationModeInTestTable);
                ps.setString(1, AgentReviewTestMode.getDefault().name());
                ps.execute();
                String backfillValidationModeInResultTable = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RESULT")
                        + " SET " + quote("RESULT__TEST_MODE") + "=? WHERE "
                        + quote("RESULT__TEST_MODE") + " IS NULL";
                ps = getPreparedStatement(conn, backfillValidationModeInResultTable);
                ps.setString(1, AgentReviewTestMode.getDefault().name());
                ps.execute();
            }
        }
    }

    /**
     * Counts the runs of one review; returns 0 if the count query yields no row.
     */
    public int countRuns(String projectKey, String agentReviewId) throws SQLException {
        int nbRuns = 0;
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, countRuns);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    nbRuns = rs.getInt(1);
                }
            }
        }
        return nbRuns;
    }  

    /**
     * Marks every run left in RUNNING state, across all projects, as FINISHED with an explanatory
     * error message and the current time as end time. The count only decides whether the update
     * runs and feeds the log. SQL errors are logged and swallowed so that init still completes.
     */
    public void cleanupDanglingRuns() {
        try {
            int nbDanglingRuns = 0;
            try (DSSDBConnection conn = acquireConnection()) {
                // Check the number of dangling runs
                PreparedStatement psCount = getPreparedStatement(conn, countDanglingRuns);
                psCount.setString(1, AgentReviewRunState.RUNNING.name());
                try (ResultSet rs = psCount.executeQuery()) {
                    if (rs.next()) {
                        nbDanglingRuns = rs.getInt(1);
                    }
                }
                logger.info("Collected " + nbDanglingRuns + " runs to cleanup");
                // Update runs in DB
                if (nbDanglingRuns > 0) {
                    // Parameters follow finishDanglingJobs: new status, message, end time, then
                    // the RUNNING status the WHERE clause matches.
                    PreparedStatement psFinish = getPreparedStatement(conn, finishDanglingJobs);
                    psFinish.setString(1, AgentReviewRunState.FINISHED.name());
                    psFinish.setString(2, "Unterminated run, aborted when starting DSS");
                    psFinish.setLong(3, System.currentTimeMillis());
                    psFinish.setString(4, AgentReviewRunState.RUNNING.name());
                    psFinish.execute();
                    // Committed only when something was updated; with a count of 0 no update and
                    // no commit happen.
                    conn.commit();
                }
            }
        }
        catch (SQLException e) {
            logger.error("Error while cleaning up dangling runs.", e);
        }
    }

    /**
     * UNION ALL keeps every author row from both tables and COUNT(DISTINCT) then counts each login
     * once, so a user who wrote both a human review and a trait override counts as one; null
     * authors are not counted. Parameters are project key and review id for the first branch, then
     * the same pair for the second.
     */
    private final String countDistinctContributors = "SELECT COUNT(DISTINCT contributors) FROM ("
            + "SELECT " + quote("HUMAN_REVIEW__CREATED_BY") + " AS contributors FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_HUMAN_REVIEW")
            + " WHERE " + quote("HUMAN_REVIEW__PROJECT_KEY") + "=? AND " + quote("HUMAN_REVIEW__AGENT_REVIEW_ID") + "=? UNION ALL SELECT " + quote("TRAIT_OVERRIDE__CREATED_BY") +
            " AS contributors FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_OVERRIDE") +
            " WHERE " + quote("TRAIT_OVERRIDE__PROJECT_KEY") + "=? AND " + quote("TRAIT_OVERRIDE__AGENT_REVIEW_ID") + "=?) AS combined_results";

    /**
     * Binds the same two values twice because each branch of the union filters on them.
     */
    public int countDistinctContributors(String projectKey, String agentReviewId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, countDistinctContributors);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, projectKey);
            ps.setString(4, agentReviewId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return 0;
    }


    // -- Helpers

    static String generateId() {
        // Index 0 is the default; test import passes its row counter as the index instead.
        return generateId(0);
    }
    
    /**
     * Builds '<current epoch millis>-<index>-' followed by SecretKeyGenerator.generate(6). Ids
     * created in the same millisecond differ by index and by the generated part, which is why the
     * import loop passes a different index for each row; for millis 1000 and index 3 the id starts
     * with '1000-3-'.
     */
    static String generateId(int index) {
        return String.format("%d-%d-%s", System.currentTimeMillis(), index, SecretKeyGenerator.generate(6));
    }


    // -- Deletion
    public void clearAgentReviewData(String projectKey, String agentReviewId) throws SQLException {
        // Removes every row of one review from all agent-review tables, matched on project key
        // plus review id. All deletes share the single commit at the end.
        try (DSSDBConnection conn = this.acquireConnection()) {
            PreparedStatement testSt = getPreparedStatement(conn, this.deleteTestsForReview);
            testSt.setString(1, projectKey);
            testSt.setString(2, agentReviewId);
            testSt.execute();
            PreparedStatement runSt = getPreparedStatement(conn, this.deleteRunsForReview);
            runSt.setString(1, projectKey);
            runSt.setString(2, agentReviewId);
            runSt.execute();
            PreparedStatement resultSt = getPreparedStatement(conn, this.deleteResultsForReview);
            resultSt.setString(1, projectKey);
            resultSt.setString(2, agentReviewId);
            resultSt.execute();

            // Turn rows carry their own review id column, so they are removed directly rather than
            // through their execution results.
            PreparedStatement resultTurnsSt = getPreparedStatement(conn, this.deleteExecutionResultTurnsForReview);
            resultTurnsSt.setString(1, projectKey);
            resultTurnsSt.setString(2, agentReviewId);
            resultTurnsSt.execute();

            PreparedStatement traitOverrideSt = getPreparedStatement(conn, this.deleteTraitOverridesForReview);
            traitOverrideSt.setString(1, projectKey);
            traitOverrideSt.setString(2, agentReviewId);
            traitOverrideSt.execute();

            PreparedStatement traitDefinitionSt = getPreparedStatement(conn, this.deleteTraitDefinitionsForReview);
            traitDefinitionSt.setString(1, projectKey);
            traitDefinitionSt.setString(2, agentReviewId);
            traitDefinitionSt.execute();

            PreparedStatement traitOutcomeSt = getPreparedStatement(conn, this.deleteTraitOutcomesForReview);
            traitOutcomeSt.setString(1, projectKey);
            traitOutcomeSt.setString(2, agentReviewId);
            traitOutcomeSt.execute();

            PreparedStatement executionResultSt = getPreparedStatement(conn, this.deleteExecutionResultsForReview);
            executionResultSt.setString(1, projectKey);
            executionResultSt.setString(2, agentReviewId);
            executionResultSt.execute();

            conn.commit();
        }
        
    }

    /**
     * Consolidates the rows of one result with the trait definitions of that result's run, and
     * pairs the result with the test's current query taken from the first row. Runs absent from
     * traitsPerRun get an empty definition list. Turn trajectories are not loaded.
     */
    private HeatmapRunResult consolidateHeatmapResultRows(
            List<HeatmapResultRow> rowsForResult,
            Map<String, List<AgentReviewTrait>> traitsPerRun) {
        if (rowsForResult.isEmpty()) {
            return null;
        }
        List<ResultRow> resultRows = rowsForResult.stream()
            .map(HeatmapResultRow::resultRow)
            .toList();
        String runId = resultRows.get(0).baseResult().runId;
        List<AgentReviewTrait> traits = traitsPerRun.getOrDefault(runId, Collections.emptyList());
        AgentReviewResult consolidatedResult = consolidateFullResults(resultRows, traits).agentReviewResult;
        return new HeatmapRunResult(consolidatedResult, rowsForResult.get(0).currentTestQuery());
    }

    /**
     * Builds one heatmap row for one test from its consolidated results across runs, with one cell
     * per requested run id in the caller's order. Within a test, streamHeatmap delivers results
     * newest first, so the first result kept per run is that run's latest. A run with no result
     * for the test gets a cell with null status and no result id.
     */
    private AgentReviewHeatmapRow consolidateHeatmapResultRowsForTest(
            List<HeatmapRunResult> rowsForTest,
            List<String> runIds) {
        if (rowsForTest.isEmpty()) {
            return null;
        }
        AgentReviewHeatmapRow row = new AgentReviewHeatmapRow();
        row.testId = rowsForTest.get(0).result().testId;
        Map<String, AgentReviewResult> latestResultPerRunId = new LinkedHashMap<>();
        String currentTestQuery = null;
        for (HeatmapRunResult heatmapRunResult : rowsForTest) {
            // The current test query comes from the joined test row, so it is the same on every
            // row of a test or null on all of them when the test no longer exists; the first
            // non-null one is kept.
            if (currentTestQuery == null && heatmapRunResult.currentTestQuery() != null) {
                currentTestQuery = heatmapRunResult.currentTestQuery();
            }
            // The first result found per run is kept as the latest one
            latestResultPerRunId.putIfAbsent(heatmapRunResult.result().runId, heatmapRunResult.result());
        }
        // Prefer the owning test's current query; fall back to the latest result's query if the test has been deleted.
        String latestResultQuery = rowsForTest.get(0).result().query;
        // Example: if the test now reads 'B' and a run's latest result was made with 'A', that
        // cell gets hasQueryChanged true. If the test was deleted, the newest result's query is
        // displayed and compared instead.
        String displayedQuery = currentTestQuery != null ? currentTestQuery : latestResultQuery;
        row.query = displayedQuery;
        row.hasTestBeenDeleted = currentTestQuery == null;
        // Iterating the requested run ids, not the results found, gives every row the same cells
        // in the same order.
        for (String runId : runIds) {
            AgentReviewResult runResult = latestResultPerRunId.get(runId);
            AgentReviewHeatmapCell runStatus = new AgentReviewHeatmapCell();
            if (runResult == null) {
                runStatus.status = null;
                runStatus.hasQueryChanged = false;
            } else {
                runStatus.resultId = runResult.id;
                runStatus.status = runResult.status;
                runStatus.hasQueryChanged = !Objects.equals(runResult.query, displayedQuery);
            }
            row.statusPerRunId.put(runId, runStatus);
        }
        return row;
    }

    /**
     * Column names of the result table. TABLE_COLUMNS order is the parameter order of
     * insertResult, so createResult and copyResultsForRun bind values in exactly this order.
     */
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

        /**
         * Results are keyed by id together with project key.
         */
        static final String[] PRIMARY_KEY_COLUMNS = { ID, PROJECT_KEY };

        /**
         * Index matching project-wide lookups ordered by creation time and id.
         */
        static final String[] LIST_ALL_RESULTS_INDEX_KEYS = { PROJECT_KEY, CREATION_TIMESTAMP, ID };

        /**
         * Index led by run id, matching the per-run filters of the streaming and delete queries.
         */
        static final String[] RUN_INDEX_KEYS = { RUN_ID, AGENT_REVIEW_ID, PROJECT_KEY, CREATION_TIMESTAMP };
    }

    /**
     * Reads one result row; parameters are project key then result id.
     */
    private final String getResult = "SELECT * FROM " + getQuotedFullResolvedTableName(ResultTable.NAME) +
                " WHERE " + quote(ResultTable.PROJECT_KEY) + "=? AND " +
                            quote(ResultTable.ID) + "=?";

    /**
     * One placeholder per TABLE_COLUMNS entry, in that order.
     */
    private final String insertResult = InsertQueryBuilder.insertInto(resolveTable(ResultTable.NAME))
            .addColumns(ResultTable.TABLE_COLUMNS).toSQL(getDialect());

    /**
     * Writes a result that copies the test's query, reference answer, expectations, mode, guidance
     * and max turns at the time of the run, so later edits to the test do not alter it, and
     * returns the stored row. The raw query column is written as NULL.
     */
    private AgentReviewResult createResult(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, AgentReviewTest test, long timeMillis) throws SQLException {
        // Both calls fail if the run or the test does not exist
        getMandatoryRun(conn, projectKey, agentReviewId, runId);
        getMandatoryTest(conn, projectKey, test.id);
        String resultId = generateId();
        PreparedStatement ps = getPreparedStatement(conn, insertResult);
        int i = 0;
        ps.setString(++i, resultId);
        ps.setString(++i, projectKey);
        ps.setString(++i, agentReviewId);
        ps.setString(++i, runId);
        ps.setString(++i, test.id);
        ps.setString(++i, test.query);
        ps.setString(++i, test.referenceAnswer);
        ps.setString(++i, test.expectations);
        ps.setNull(++i, Types.VARCHAR);
        setNullableString(ps, ++i, test.mode == null ? null : test.mode.name());
        setNullableString(ps, ++i, test.conversationGuidance);
        setNullableInt(ps, ++i, test.maxTurns);
        ps.setLong(++i, timeMillis);
        ps.execute();
        // Read back through getResult on the same connection, so the returned object holds what
        // the insert stored, including the generated id.
        return getResult(conn, projectKey, resultId);
    }

    /**
     * Stores one result for a test with all its execution results, each execution's turns and each
     * trait outcome, then commits once. An unknown run, test or trait throws before the commit
     * line is reached. Every row shares the timestamp taken at the start.
     */
    public void createResult(String projectKey, AgentReview agentReview, String runId, AgentReviewTest test, List<AgentReviewRawExecutionResult> executionResults) throws SQLException {
        long timeMillis = System.currentTimeMillis();
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewResult result = createResult(conn, projectKey, agentReview.id, runId, test, timeMillis);
            for (AgentReviewRawExecutionResult executionRawResult : executionResults) {
                AgentReviewExecutionResult executionResult = createExecutionResult(conn, projectKey, agentReview.id, runId, test.id, result.id, executionRawResult, timeMillis);
                // Iterates the trait ids of the raw outcome map; createTraitOutcome rejects any id
                // not defined for this run.
                for (String traitId : executionRawResult.traitOutcomeByTraitId.keySet()) {
                    createTraitOutcome(conn, traitId, executionRawResult.traitOutcomeByTraitId.get(traitId), executionResult);
                }
            }
            conn.commit();
        }
    }

    /**
     * Returns null when no row matches; getMandatoryResult turns that into an exception.
     */
    private AgentReviewResult getResult(DSSDBConnection conn, String projectKey, String resultId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getResult);
        ps.setString(1, projectKey);
        ps.setString(2, resultId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                return readResult(rs);
            }
            return null;
        }
    }

    /**
     * Throws IllegalArgumentException, whereas the run and test lookups throw
     * InvalidParameterException.
     */
    private @NonNull AgentReviewResult getMandatoryResult(DSSDBConnection conn, String projectKey, String resultId) throws SQLException {
        AgentReviewResult result = getResult(conn, projectKey, resultId);
        if (result == null) {
            throw new IllegalArgumentException("Result with id %s does not exist in project %s".formatted(resultId, projectKey));
        }
        return result;
    }

    /**
     * Maps RESULT__ columns only, so it works on the result table alone and on joined rows. A
     * missing or unknown mode falls back to the default mode; max turns is read as an Integer so
     * NULL stays null, while a NULL timestamp reads as 0 through getLong.
     */
    private AgentReviewResult readResult(ResultSet rs) throws SQLException {
        AgentReviewResult result = new AgentReviewResult();
        result.projectKey = rs.getString("RESULT__PROJECT_KEY");
        result.id = rs.getString("RESULT__ID");
        result.agentReviewId = rs.getString("RESULT__AGENT_REVIEW_ID");
        result.runId = rs.getString("RESULT__RUN_ID");
        result.testId = rs.getString("RESULT__TEST_ID");
        result.creationTimestamp = rs.getLong("RESULT__CREATION_TIMESTAMP");
        result.query = rs.getString("RESULT__QUERY");
        result.rawQuery = rs.getString("RESULT__RAW_QUERY");
        result.referenceAnswer = rs.getString("RESULT__REFERENCE_ANSWER");
        result.expectations = rs.getString("RESULT__EXPECTATIONS");
        result.mode = Enums.find(AgentReviewTestMode.class, rs.getString("RESULT__TEST_MODE")).orElseGet(AgentReviewTestMode::getDefault);
        result.conversationGuidance = rs.getString("RESULT__TEST_CONVERSATION_GUIDANCE");
        result.maxTurns = rs.getObject("RESULT__TEST_MAX_TURNS", Integer.class);
        return result;
    }

    /**
     * Columns of the human review table; TABLE_COLUMNS order is the insert parameter order used by
     * createHumanReview and copyHumanReviewsForRun.
     */
    private static class HumanReviewTable {
        static final String NAME = "AGENT_REVIEW_HUMAN_REVIEW";
        static final String ID = "HUMAN_REVIEW__ID";
        static final String PROJECT_KEY = "HUMAN_REVIEW__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "HUMAN_REVIEW__AGENT_REVIEW_ID";
        static final String RUN_ID = "HUMAN_REVIEW__RUN_ID";
        static final String TEST_ID = "HUMAN_REVIEW__TEST_ID";
        static final String RESULT_ID = "HUMAN_REVIEW__RESULT_ID";
        static final String COMMENT = "HUMAN_REVIEW__COMMENT";
        static final String LIKE = "HUMAN_REVIEW__LIKE";
        static final String CREATED_BY = "HUMAN_REVIEW__CREATED_BY";
        static final String LAST_MODIFIED_TIMESTAMP = "HUMAN_REVIEW__LAST_MODIFIED_TIMESTAMP";

        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[] {
                new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(TEST_ID, Type.STRING),
                new SchemaColumn(RESULT_ID, Type.STRING),
                new SchemaColumn(COMMENT, Type.STRING),
                new SchemaColumn(LIKE, Type.BOOLEAN),
                new SchemaColumn(CREATED_BY, Type.STRING),
                new SchemaColumn(LAST_MODIFIED_TIMESTAMP, Type.BIGINT)
        };
        static final String[] PRIMARY_KEY_COLUMNS = new String[] {ID, PROJECT_KEY};
    }

    /**
     * Reviews of one result, most recently modified first; parameters are project key then result
     * id.
     */
    private final String listHumanReviews = "SELECT * FROM " +
            getQuotedFullResolvedTableName(HumanReviewTable.NAME) +
            " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=?" +
            " AND " + quote(HumanReviewTable.RESULT_ID) + "=?" +
            " ORDER BY " + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + " DESC";
    private final String insertHumanReview = InsertQueryBuilder.insertInto(resolveTable(HumanReviewTable.NAME))
            .addColumns(HumanReviewTable.TABLE_COLUMNS)
            .toSQL(getDialect());

    /**
     * Copies the source run's human reviews onto the copied results with new ids, keeping author,
     * comment, like and timestamp. Must run after copyResultsForRun, whose resultIdMap says which
     * target result each review belongs to; reviews whose source result has no copy are skipped.
     * Test ids are mapped through testIdMap, keeping the source id when there is no mapping.
     */
    private void copyHumanReviewsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listHumanReviewsSt = getPreparedStatement(conn, listHumanReviewsForRun);
        listHumanReviewsSt.setString(1, copyContext.projectKey);
        listHumanReviewsSt.setString(2, copyContext.sourceAgentReviewId);
        listHumanReviewsSt.setString(3, sourceRunId);

        try (ResultSet reviewsRs = listHumanReviewsSt.executeQuery()) {
            while (reviewsRs.next()) {
                AgentReviewHumanReview sourceHumanReview = readHumanReview(reviewsRs);
                String targetResultId = copyContext.resultIdMap.get(sourceHumanReview.resultId);
                if (targetResultId == null) {
                    continue;
                }

                PreparedStatement insertReviewSt = getPreparedStatement(conn, insertHumanReview);
                int i = 0;
                insertReviewSt.setString(++i, AgentReviewInternalDB.generateId());
                insertReviewSt.setString(++i, copyContext.projectKey);
                insertReviewSt.setString(++i, copyContext.targetAgentReviewId);
                insertReviewSt.setString(++i, targetRunId);
                insertReviewSt.setString(++i, copyContext.testIdMap.getOrDefault(sourceHumanReview.testId, sourceHumanReview.testId));
                insertReviewSt.setString(++i, targetResultId);
                insertReviewSt.setString(++i, sourceHumanReview.comment);
                // setObject with Types.BOOLEAN keeps a null like as NULL.
                insertReviewSt.setObject(++i, sourceHumanReview.like, Types.BOOLEAN);
                insertReviewSt.setString(++i, sourceHumanReview.createdBy);
                insertReviewSt.setLong(++i, sourceHumanReview.lastModifiedTimestamp);
                insertReviewSt.execute();
            }
        }
    }

    /**
     * Binds NULL with an explicit VARCHAR type when the value is null, otherwise the string.
     */
    private static void setNullableString(PreparedStatement ps, int index, @Nullable String value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.VARCHAR);
        } else {
            ps.setString(index, value);
        }
    }

    /**
     * setInt takes a primitive, so a null Integer has to go through setNull instead of being
     * unboxed.
     */
    private static void setNullableInt(PreparedStatement ps, int index, @Nullable Integer value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setInt(index, value);
        }
    }

    /**
     * Same rule for Long values, binding NULL as BIGINT.
     */
    private void setNullableLong(PreparedStatement ps, int index, @Nullable Long value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.BIGINT);
        } else {
            ps.setLong(index, value);
        }
    }

    /**
     * Splits a comma-separated id list as stored in RUN__TEST_IDS and drops blank pieces: 'a,,b, '
     * gives [a, b], and null or blank input gives an empty list. Pieces are not trimmed, so 'a, b'
     * gives 'a' and ' b'.
     */
    private List<String> parseIds(@Nullable String ids) {
        if (StringUtils.isBlank(ids)) {
            return Collections.emptyList();
        }
        return Arrays.stream(ids.split(","))
                .filter(StringUtils::isNotBlank)
                .toList();
    }
    private final String getHumanReview = "SELECT * FROM " +
            getQuotedFullResolvedTableName(HumanReviewTable.NAME) +
            " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=?" +
            " AND " + quote(HumanReviewTable.ID) + "=?";
    /**
     * Parameters: like, comment, last-modified time, then project key and review id for the WHERE
     * clause.
     */
    private final String updateHumanReview = "UPDATE " +
            getQuotedFullResolvedTableName(HumanReviewTable.NAME) +
            " SET " +
            quote(HumanReviewTable.LIKE) + "=? ," +
            quote(HumanReviewTable.COMMENT) + "=? ," +
            quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + "=? " +
            "WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=?" +
            " AND " + quote(HumanReviewTable.ID) + "=?";
    private final String deleteHumanReview = DeleteQueryBuilder.deleteFrom(resolveTable(HumanReviewTable.NAME))
            .withParameterizedEqualWheres(HumanReviewTable.PROJECT_KEY)
            .withParameterizedEqualWheres(HumanReviewTable.ID)
            .toSql(getDialect());
    private final String deleteHumanReviewsForRun = DeleteQueryBuilder.deleteFrom(resolveTable(HumanReviewTable.NAME))
            .withParameterizedEqualWheres(HumanReviewTable.PROJECT_KEY)
            .withParameterizedEqualWheres(HumanReviewTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(HumanReviewTable.RUN_ID)
            .toSql(getDialect());

    /**
     * Ascending by modification time, so copies are inserted oldest first.
     */
    private final String listHumanReviewsForRun = "SELECT * FROM " +
            getQuotedFullResolvedTableName(HumanReviewTable.NAME) +
            " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=?" +
            " AND " + quote(HumanReviewTable.AGENT_REVIEW_ID) + "=?" +
            " AND " + quote(HumanReviewTable.RUN_ID) + "=?" +
            " ORDER BY " + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + " ASC";

    /**
     * Attaches a review to an existing result. The review, run and test ids come from the stored
     * result, not from the caller, and the id, author and timestamp are written onto the passed
     * object, so the caller sees the stored values afterwards. Throws IllegalArgumentException if
     * the result does not exist.
     */
    public void createHumanReview(String userLogin, AgentReviewHumanReview humanReview) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, insertHumanReview);
            AgentReviewResult result = getMandatoryResult(conn, humanReview.projectKey, humanReview.resultId);
            long timeMillis = System.currentTimeMillis();
            String humanReviewId = generateId();
            // The passed object is filled before the insert runs, so these fields are set even if
            // the insert then fails.
            humanReview.id = humanReviewId;
            humanReview.agentReviewId = result.agentReviewId;
            humanReview.runId = result.runId;
            humanReview.testId = result.testId;
            humanReview.createdBy = userLogin;
            humanReview.lastModifiedTimestamp = timeMillis;

            int i = 0;
            ps.setString(++i, humanReviewId);
            ps.setString(++i, humanReview.projectKey);
            ps.setString(++i, result.agentReviewId);
            ps.setString(++i, result.runId);
            ps.setString(++i, result.testId);
            ps.setString(++i, result.id);
            ps.setString(++i, humanReview.comment);
            ps.setObject(++i, humanReview.like, Types.BOOLEAN);
            ps.setString(++i, userLogin);
            ps.setLong(++i, timeMillis);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Returns an empty list when the result has no reviews; the result itself is not checked for
     * existence.
     */
    public List<AgentReviewHumanReview> listHumanReviews(String projectKey, String resultId) throws SQLException {
        List<AgentReviewHumanReview> ret = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, listHumanReviews);
            ps.setString(1, projectKey);
            ps.setString(2, resultId);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    ret.add(readHumanReview(rs));
                }
            }
        }
        return ret;
    }

    /**
     * Returns null for an unknown review, while update and delete throw in that case.
     */
    public AgentReviewHumanReview getHumanReview(String projectKey, String humanReviewId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewId), "HumanReview ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getHumanReview(conn, projectKey, humanReviewId);
        }
    }

    /**
     * Only the author may update a review, and a review with no recorded author can be updated by
     * nobody. Writes like, comment and the current time, then returns the stored object with those
     * three fields replaced, so its other fields keep their stored values whatever the caller
     * sent.
     */
    public AgentReviewHumanReview updateHumanReview(String userLogin, AgentReviewHumanReview humanReviewToUpdate) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewToUpdate.projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewToUpdate.id), "HumanReview id can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewHumanReview existing = getMandatoryHumanReview(conn, humanReviewToUpdate.projectKey, humanReviewToUpdate.id);
            if (existing.createdBy == null || !existing.createdBy.equals(userLogin)) {
                throw new IllegalArgumentException("Only the author of the review can update it");
            }
            long timeMillis = System.currentTimeMillis();
            PreparedStatement ps = getPreparedStatement(conn, updateHumanReview);
            int i = 0;
            ps.setObject(++i, humanReviewToUpdate.like, Types.BOOLEAN);
            ps.setString(++i, humanReviewToUpdate.comment);
            ps.setLong(++i, timeMillis);
            ps.setString(++i, humanReviewToUpdate.projectKey);
            ps.setString(++i, humanReviewToUpdate.id);
            ps.execute();
            // Only these fields are copied onto the stored object; other fields of
            // humanReviewToUpdate are ignored.
            existing.like = humanReviewToUpdate.like;
            existing.comment = humanReviewToUpdate.comment;
            existing.lastModifiedTimestamp = timeMillis;
            conn.commit();
            return existing;
        }
    }

    /**
     * Same author check as update, then deletes the row and returns the review as it was stored
     * before deletion.
     */
    public AgentReviewHumanReview deleteHumanReview(String userLogin, String projectKey, String humanReviewId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewHumanReview humanReview = getMandatoryHumanReview(conn, projectKey, humanReviewId);
            if (humanReview.createdBy == null || !humanReview.createdBy.equals(userLogin)) {
                throw new IllegalArgumentException("Only the author of the review can delete it");
            }
            PreparedStatement ps = getPreparedStatement(conn, deleteHumanReview);
            ps.setString(1, projectKey);
            ps.setString(2, humanReviewId);
            ps.execute();
            conn.commit();
            return humanReview;
        }
    }

    private AgentReviewHumanReview getHumanReview(DSSDBConnection conn, String projectKey, String humanReviewId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getHumanReview);
        ps.setString(1, projectKey);
        ps.setString(2, humanReviewId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                return readHumanReview(rs);
            }
            return null;
        }
    }

    private @NonNull AgentReviewHumanReview getMandatoryHumanReview(DSSDBConnection conn, String projectKey, String humanReviewId) throws SQLException {
        AgentReviewHumanReview humanReview = getHumanReview(conn, projectKey, humanReviewId);
        if (humanReview == null) {
            throw new IllegalArgumentException("Cannot find human review %s of project %s".formatted(humanReviewId, projectKey));
        }
        return humanReview;
    }

    /**
     * Reads by HUMAN_REVIEW__ column names, so it serves both the table alone and joined
     * full-result rows. like is read as a Boolean so NULL stays null.
     */
    private AgentReviewHumanReview readHumanReview(ResultSet rs) throws SQLException {
        AgentReviewHumanReview humanReview = new AgentReviewHumanReview();
        humanReview.id = rs.getString(HumanReviewTable.ID);
        humanReview.projectKey = rs.getString(HumanReviewTable.PROJECT_KEY);
        humanReview.agentReviewId = rs.getString(HumanReviewTable.AGENT_REVIEW_ID);
        humanReview.runId = rs.getString(HumanReviewTable.RUN_ID);
        humanReview.testId = rs.getString(HumanReviewTable.TEST_ID);
        humanReview.resultId = rs.getString(HumanReviewTable.RESULT_ID);
        humanReview.comment = rs.getObject(HumanReviewTable.COMMENT, String.class);
        humanReview.like = rs.getObject(HumanReviewTable.LIKE, Boolean.class);
        humanReview.createdBy = rs.getString(HumanReviewTable.CREATED_BY);
        humanReview.lastModifiedTimestamp = rs.getLong(HumanReviewTable.LAST_MODIFIED_TIMESTAMP);
        return humanReview;
    }

    /**
     * The two termination column names start with RESULT__ while the others start with
     * EXECUTION_RESULT__; readExecutionResult and the upgrade in initDB use the same names.
     */
    private static class ExecutionResultTable {
        static final String NAME = "AGENT_REVIEW_EXECUTION_RESULT";
        static final String ID = "EXECUTION_RESULT__ID";
        static final String PROJECT_KEY = "EXECUTION_RESULT__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "EXECUTION_RESULT__AGENT_REVIEW_ID";
        static final String RUN_ID = "EXECUTION_RESULT__RUN_ID";
        static final String TEST_ID = "EXECUTION_RESULT__TEST_ID";
        static final String RESULT_ID = "EXECUTION_RESULT__RESULT_ID";
        static final String ANSWER = "EXECUTION_RESULT__ANSWER";
        static final String RAW_RESPONSE = "EXECUTION_RESULT__RAW_RESPONSE";
        static final String TRAJECTORY = "EXECUTION_RESULT__TRAJECTORY";
        static final String TERMINATION_TYPE = "RESULT__TERMINATION_TYPE";
        static final String TERMINATION_REASON = "RESULT__TERMINATION_REASON";
        static final String CREATION_TIMESTAMP = "EXECUTION_RESULT__CREATION_TIMESTAMP";

        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[] {
                new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(TEST_ID, Type.STRING),
                new SchemaColumn(RESULT_ID, Type.STRING),
                new SchemaColumn(ANSWER, Type.STRING),
                new SchemaColumn(RAW_RESPONSE, Type.STRING),
                new SchemaColumn(TRAJECTORY, Type.STRING),
                new SchemaColumn(TERMINATION_TYPE, Type.STRING),
                new SchemaColumn(TERMINATION_REASON, Type.STRING),
                new SchemaColumn(CREATION_TIMESTAMP, Type.BIGINT)
        };
        static final String[] PRIMARY_KEY_COLUMNS = new String[] {ID, PROJECT_KEY};
        /**
         * Index on project key and result id, serving the join from a result to its executions.
         */
        static final String[] FULL_RESULT_IDX_COLUMNS = new String[] {PROJECT_KEY, RESULT_ID};
    }

    private final String getExecutionResult = "SELECT * FROM " + getQuotedFullResolvedTableName(ExecutionResultTable.NAME) +
            " WHERE " + quote(ExecutionResultTable.PROJECT_KEY) + "=? AND " + quote(ExecutionResultTable.ID) + "=?";

    private final String insertExecutionResult = InsertQueryBuilder.insertInto(resolveTable(ExecutionResultTable.NAME))
            .addColumns(ExecutionResultTable.TABLE_COLUMNS)
            .toSQL(getDialect());
    /**
     * Executions of one run, oldest first; parameters are project key, review id and run id.
     */
    private final String listExecutionResultsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_EXECUTION_RESULT")
            + " WHERE " + quote("EXECUTION_RESULT__PROJECT_KEY") + "=? AND " + quote("EXECUTION_RESULT__AGENT_REVIEW_ID")
            + "=? AND " + quote("EXECUTION_RESULT__RUN_ID") + "=? ORDER BY "
            + quote("EXECUTION_RESULT__CREATION_TIMESTAMP") + " ASC";

    /**
     * Maps execution columns only; trait outcomes are left for consolidateFullResults to fill.
     * turnTrajectories starts as an empty mutable list and is replaced only for multi-turn
     * results, by hydrateTurnTrajectories.
     */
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
        // A null or unrecognised stored name gives a null termination type.
        executionResult.terminationType = Enums.find(AgentReviewMultiTurnTestTerminationType.class, rs.getString("RESULT__TERMINATION_TYPE")).orElse(null);
        executionResult.terminationReason = rs.getString("RESULT__TERMINATION_REASON");
        executionResult.creationTimestamp = rs.getLong("EXECUTION_RESULT__CREATION_TIMESTAMP");
        executionResult.turnTrajectories = new ArrayList<>();
        return executionResult;
    }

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

    /**
     * Inserts one execution, then its per-turn trajectories, and returns the stored row read back
     * with getExecutionResult. The raw response column is written as NULL. The returned object has
     * an empty turn list, because readExecutionResult does not load turns.
     */
    private AgentReviewExecutionResult createExecutionResult(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, String testId, String resultId, AgentReviewRawExecutionResult executionResult, long timeMillis) throws SQLException {
        var executionResultId = generateId();

        var ps = getPreparedStatement(conn, insertExecutionResult);
        int i = 0;
        // The counter is advanced before each binding, so positions run from 1 to 12 in
        // TABLE_COLUMNS order.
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
        // Turns are stored with the new execution id and the run and review ids, which are the
        // columns the per-run and per-review turn deletes filter on.
        insertResultTurns(conn, projectKey, agentReviewId, runId, executionResultId, executionResult.turnTrajectories);

        return getExecutionResult(conn, projectKey, executionResultId);
    }

    /**
     * One row per turn of an execution. TURN__INDEX is the turn's position in the execution's
     * list, starting at 0, and together with project and execution id it forms the primary key.
     */
    private static class ExecutionResultTurnTable {
        static final String NAME = "AGENT_REVIEW_EXECUTION_RESULT_TURN";
        static final String PROJECT_KEY = "TURN__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "TURN__AGENT_REVIEW_ID";
        static final String RUN_ID = "TURN__RUN_ID";
        static final String EXECUTION_RESULT_ID = "TURN__EXECUTION_RESULT_ID";
        static final String TURN_INDEX = "TURN__INDEX";
        static final String TURN_TRAJECTORY = "TURN__TRAJECTORY";

        static final SchemaColumn[] TABLE_COLUMNS = {
            new SchemaColumn(PROJECT_KEY, Type.STRING),
            new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
            new SchemaColumn(RUN_ID, Type.STRING),
            new SchemaColumn(EXECUTION_RESULT_ID, Type.STRING),
            new SchemaColumn(TURN_INDEX, Type.INT),
            new SchemaColumn(TURN_TRAJECTORY, Type.STRING),
        };

        static final String[] PRIMARY_KEY_COLUMNS = {PROJECT_KEY, EXECUTION_RESULT_ID, TURN_INDEX};
        /**
         * Index matching the turn deletes, which filter on project, review and run.
         */
        static final String[] DELETION_INDEX_COLUMNS = {PROJECT_KEY, AGENT_REVIEW_ID, RUN_ID};
    }

    /**
     * Resolved once and shared by the turn delete, insert, copy and list queries.
     */
    private final SQLUtils.SQLTable executionResultTurnTable = resolveTable(ExecutionResultTurnTable.NAME);
    /**
     * Review-wide turn delete used by clearAgentReviewData; parameters are project key then review
     * id.
     */
    private final String deleteExecutionResultTurnsForReview = DeleteQueryBuilder.deleteFrom(executionResultTurnTable)
            .withParameterizedEqualWheres(ExecutionResultTurnTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ExecutionResultTurnTable.AGENT_REVIEW_ID)
            .toSql(getDialect());

    private final String deleteExecutionResultsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(ExecutionResultTable.NAME))
            .withParameterizedEqualWheres(ExecutionResultTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ExecutionResultTable.AGENT_REVIEW_ID)
            .toSql(getDialect());

    private final String deleteExecutionResultForRun = DeleteQueryBuilder.deleteFrom(resolveTable(ExecutionResultTable.NAME))
            .withParameterizedEqualWheres(ExecutionResultTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ExecutionResultTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(ExecutionResultTable.RUN_ID)
            .toSql(getDialect());

    private final String deleteResultsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(ResultTable.NAME))
            .withParameterizedEqualWheres(ResultTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ResultTable.AGENT_REVIEW_ID)
            .toSql(getDialect());

    private final String deleteResultForRun = DeleteQueryBuilder.deleteFrom(resolveTable(ResultTable.NAME))
            .withParameterizedEqualWheres(ResultTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ResultTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(ResultTable.RUN_ID)
            .toSql(getDialect());

    /**
     * Results of one run, oldest first, used when copying.
     */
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
        // Flattening after hydration keeps the stream's creation-time order. Each hydration call
        // opens its own connection while the streaming connection is still open.
        return streamConsolidatedRunResults(projectKey, agentReviewId, runId)
                .buffer(25) // we'll hydrate multi-turn executions by batches of 25
                .concatMap(batch -> Mono.fromCallable(() -> hydrateTurnTrajectoryBatch(projectKey, batch))) // and we don't want to overlap hydratations
                .flatMapIterable(batch -> batch);
    }

    /**
     * Streams one status per result of a run, oldest first, without the large text columns: the
     * query selects only the id, trait and like columns that readResultStatusRow reads and reuses
     * the run-results joins without the run table. Results whose status is null are dropped by
     * mapNotNull.
     */
    public Flux<AgentReviewStatus> streamRunResultStatuses(final String projectKey,
                                        final String agentReviewId,
                                        final String runId) throws SQLException {
        final SelectQueryBuilder queryBuilder = runResultsQueryBuilder();
        // A column read by readResultStatusRow must be listed here too, and the other way round.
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
        return streamConsolidatedRunResults(projectKey, agentReviewId, runId, queryBuilder, this::readResultStatusRow)
                .mapNotNull(consolidated -> {
                    AgentReviewResult result = consolidated.agentReviewResult;
                    return result == null ? null : result.status;
                });
    }

    /**
     * Full variant: all columns plus the run join, read with readFullResult, so results carry run
     * fields such as the agent version.
     */
    private Flux<ConsolidatedResult> streamConsolidatedRunResults(String projectKey, String agentReviewId, String runId) throws SQLException {
        final SelectQueryBuilder queryBuilder = runResultsQueryBuilder();
        // wildcard select to ensure column match and reuse of reading mechanism, can be costly
        queryBuilder.select("*");
        queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT)
                .on(EBF.col(ResultTable.RUN_ID).eq(EBF.col("RUN__ID")).and(EBF.col(ResultTable.PROJECT_KEY).eq(EBF.col("RUN__PROJECT_KEY"))).and(EBF.col(ResultTable.AGENT_REVIEW_ID).eq(EBF.col("RUN__AGENT_REVIEW_ID"))));
        return streamConsolidatedRunResults(projectKey, agentReviewId, runId, queryBuilder, this::readFullResult);
    }

    /**
     * Shared FROM, joins, filters and ordering for per-run streams; callers add the select list
     * and, for the full variant, the run join. Parameters bind as project key, review id and run
     * id. Sorting by result creation time then id keeps all rows of one result adjacent, which
     * bufferUntilChanged relies on.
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
        queryBuilder.order(ResultTable.CREATION_TIMESTAMP, QueryAst.OrderType.ASC);
        // secondary sort on id to keep query deterministic
        queryBuilder.order(ResultTable.ID, QueryAst.OrderType.DESC);
        return queryBuilder;
    }

    /**
     * Opens a connection, checks the run exists, loads its trait definitions and runs the query
     * right away, so errors up to that point are thrown from the call instead of through the Flux.
     * If any of this fails the connection is closed here, because Flux.using does not own it yet.
     * Afterwards the stream groups adjacent rows by result id, consolidates each group and drops
     * empty results.
     */
    private Flux<ConsolidatedResult> streamConsolidatedRunResults(String projectKey, String agentReviewId, String runId, SelectQueryBuilder queryBuilder, ResultSetMapper<ResultRow> mapper) throws SQLException {
        final DSSDBConnection conn = acquireConnection();
        final List<AgentReviewTrait> traits;
        final ResultSet rs;
        try {
            // Throws InvalidParameterException for an unknown run; the catch-all below closes the
            // connection and rethrows it.
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            traits = listTraitDefinitions(conn, projectKey, agentReviewId, runId);
            final PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, runId);
            rs = ps.executeQuery();
        } catch (final SQLException e) {
            // SQL errors are logged with their nested SQL messages, then closed and rethrown like
            // any other failure.
            logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
            conn.close();
            throw e;
        } catch (final Throwable t) {
            logger.errorV(t, "Could not retrieve results for run %s of agent review %s in project %s", runId, agentReviewId, projectKey);
            conn.close();
            throw t;
        }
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
     * Streams one heatmap row per test for the given runs, each holding the status of the test's
     * latest result in every run. Each run is checked and its trait definitions loaded first, so
     * an unknown run throws InvalidParameterException before the query opens. Rows are grouped
     * twice: by result id into consolidated results, then by test id into one row. Existing tests
     * come first by creation time, tests deleted since their results were made come last.
     */
    public Flux<AgentReviewHeatmapRow> streamHeatmap(String projectKey, String agentReviewId, List<String> runIds) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentReviewId), "Agent Review ID can not be empty");
        Preconditions.checkArgument(runIds.stream().allMatch(StringUtils::isNotBlank), "Run IDs can not be empty");
        final Map<String, List<AgentReviewTrait>> traitsPerRun = new HashMap<>();
        for (final String runId : runIds) {
            // getRun and listTraitDefinitions each open and close their own connection, once per
            // run, before the streaming connection is acquired.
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
            // The test join supplies TEST__QUERY and TEST__CREATION_TIMESTAMP; its columns are
            // null for results whose test no longer exists.
            queryBuilder.join(resolveTable("AGENT_REVIEW_TEST"), QueryAst.JoinType.LEFT)
                    .on(EBF.col(ResultTable.TEST_ID).eq(EBF.col("TEST__ID")).and(EBF.col(ResultTable.PROJECT_KEY).eq(EBF.col("TEST__PROJECT_KEY"))).and(EBF.col(ResultTable.AGENT_REVIEW_ID).eq(EBF.col("TEST__AGENT_REVIEW_ID"))));
            queryBuilder.where(EBF.parameterizedColumnOperation(ResultTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation(ResultTable.AGENT_REVIEW_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            // The IN list stays a named placeholder in the built SQL and is replaced below by the
            // ids passed through quoteString, so only the project key and review id are bound
            // parameters.
            queryBuilder.where(EBF.expr("%s IN(:runIds:)".formatted(quote(ResultTable.RUN_ID))));
            // CASE WHEN TEST__ID IS NULL THEN 1 ELSE 0 sorts results of existing tests (0) before
            // those of deleted tests (1). Test creation time and test id then keep each test's
            // rows together, and result time descending puts each run's newest result first for
            // consolidateHeatmapResultRowsForTest.
            queryBuilder.order(EBF.caseWhen(EBF.col("TEST__ID").isnull(), 1, 0), QueryAst.OrderType.ASC);
            queryBuilder.order("TEST__CREATION_TIMESTAMP", QueryAst.OrderType.ASC);
            // secondary sort on testId to keep query deterministic even if two tests have same creation timestamp
            queryBuilder.order(ResultTable.TEST_ID, QueryAst.OrderType.ASC);
            queryBuilder.order(ResultTable.CREATION_TIMESTAMP, QueryAst.OrderType.DESC);
            // secondary sort on id to keep query deterministic
            queryBuilder.order(ResultTable.ID, QueryAst.OrderType.DESC);
            // the run ID filter is applied by replacing the placeholder with the list of IDs
            final String sqlQuery = queryBuilder.toSQL(getDialect())
                    .replace(":runIds:", getIdsAsINString(runIds));
            final PreparedStatement ps = getPreparedStatement(conn, sqlQuery);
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
     * One joined row plus the current query of its test, null when the test no longer exists.
     */
    private record HeatmapResultRow(ResultRow resultRow, @Nullable String currentTestQuery) {}
    /**
     * A consolidated result carrying that same current query along.
     */
    private record HeatmapRunResult(@NonNull AgentReviewResult result, @Nullable String currentTestQuery) {}

    /**
     * Reads the full result columns and the joined test's current query from the same row.
     */
    private HeatmapResultRow readHeatmapFullResult(final ResultSet rs) throws SQLException {
        return new HeatmapResultRow(
                readFullResult(rs),
                rs.getString("TEST__QUERY")
        );
    }

    /**
     * A run is identified by project, review and run id together, matching the run primary key.
     */
    private final String getRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=?" +
            " AND " + quote("RUN__AGENT_REVIEW_ID") + "=?" +
            " AND " + quote("RUN__ID") + "=?";
    private final String insertRun = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_RUN"))
            .addColumns(RunTable.TABLE_COLUMNS)
            .toSQL(getDialect());
    /**
     * Parameters: end time, status, then run id, project key and review id, a different WHERE
     * order from updateRunState.
     */
    private final String finishRun = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " SET " + quote("RUN__END_TIMESTAMP") + "=?" +
            " ," + quote("RUN__STATUS") + "=?" +
            " WHERE " + quote("RUN__ID") + "=?" +
            " AND " + quote("RUN__PROJECT_KEY") + "=?" +
            " AND " + quote("RUN__AGENT_REVIEW_ID") + "=?";
    /**
     * Parameters: status, error message, end time, then project key, review id and run id.
     */
    private final String updateRunState = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " SET " + quote("RUN__STATUS") + "=?" +
            " ," + quote("RUN__ERROR_MESSAGE") + "=?" +
            " ," + quote("RUN__END_TIMESTAMP") + "=?" +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=?" +
            " AND " + quote("RUN__AGENT_REVIEW_ID") + "=?" +
            " AND " + quote("RUN__ID") + "=?";
    private final String updateRunName = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " SET " + quote("RUN__NAME") + "=?" +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=?" +
            " AND " + quote("RUN__AGENT_REVIEW_ID") + "=?" +
            " AND " + quote("RUN__ID") + "=?";
    private final String getTestIdsForRun = "SELECT " + quote("RUN__TEST_IDS") +
            " FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=?" +
            " AND " + quote("RUN__AGENT_REVIEW_ID") + "=?" +
            " AND " + quote("RUN__ID") + "=?";
    /**
     * Not scoped to a project or review: every run with the bound status is updated.
     */
    private final String finishDanglingJobs = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " SET " + quote("RUN__STATUS") + "=?" +
            " ," + quote("RUN__ERROR_MESSAGE") + "=?" +
            " ," + quote("RUN__END_TIMESTAMP") + "=?" +
            " WHERE " + quote("RUN__STATUS") + "=?";
    private final String deleteRunsForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_RUN"))
            .withParameterizedEqualWheres("RUN__PROJECT_KEY").withParameterizedEqualWheres("RUN__AGENT_REVIEW_ID")
            .toSql(getDialect());
    private final String deleteRun = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_RUN"))
            .withParameterizedEqualWheres("RUN__PROJECT_KEY").withParameterizedEqualWheres("RUN__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("RUN__ID")
            .toSql(getDialect());

    /**
     * Oldest first, so runs are copied in start order.
     */
    private final String listRunsForReview = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=?" +
            " AND " + quote("RUN__AGENT_REVIEW_ID") + "=?" +
            " ORDER BY " + quote("RUN__START_TIMESTAMP") + " ASC";

    /**
     * Lists the newest runs of a review whose status is in states, at most limit of them; a limit
     * of 0 or below adds no LIMIT clause and a limit above 10 throws. An empty state set returns
     * an empty list without querying.
     */
    public List<AgentReviewRun> listRuns(String projectKey, String agentReviewId, long limit, Set<AgentReviewRunState> states) throws SQLException {
        if (limit > 10L) {
            throw new IllegalArgumentException("List runs limit for heatmap cannot be higher than %s".formatted(Integer.valueOf(10)));
        }
        if (states.isEmpty()) {
            return List.of();
        }
        List<AgentReviewRun> ret = new ArrayList<>();
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        queryBuilder.select("*");
        queryBuilder.from(resolveTable("AGENT_REVIEW_RUN"), "AGENT_REVIEW_RUN");
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__AGENT_REVIEW_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.col("RUN__STATUS").inList(states.stream().map(Enum::name).toList()));
        queryBuilder.order("RUN__START_TIMESTAMP", QueryAst.OrderType.DESC);
        // Run ids are numeric strings, so ties on start time are broken by the id cast to a
        // number, which sorts '10' above '9', unlike a text comparison.
        queryBuilder.order(EBF.col("RUN__ID").castToBigint(), QueryAst.OrderType.DESC);
        if (limit > 0) {
            queryBuilder.limit(limit);
        }
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    AgentReviewRun run = readRun(rs);
                    ret.add(run);
                }
            }
        }

        return ret;
    }

    /**
     * Creates a run in RUNNING state with the next numeric id for the review and commits it,
     * retrying when isConstraintViolation accepts the error, as when a concurrent creation took
     * the same max+1 id. Each retry waits between 10 and 60 ms, then uses a new connection and a
     * freshly computed id. A blank name becomes 'Run #<id>'.
     */
    public AgentReviewRun createRun(String userLogin, String projectKey, AgentReview agentReview,
                                    String agentVersion,
                                    String agentProjectLastCommitId,
                                    String reviewProjectProjectLastCommitId,
                                    List<String> testIds,
                                    @Nullable String runName) throws SQLException {
        int maxRetries = 5;
        int attempt = 0;
        // Stored as one comma-joined string, read back by getTestIdsForRun; an empty list stores
        // an empty string.
        String testIdsAsString = String.join(",", testIds);
        while (true) {
            try (DSSDBConnection conn = acquireConnection()) {
                // The id is computed on this connection just before the insert; another creation
                // between these two steps causes the clash handled in the catch below.
                String runId = getNextRunIdForReview(conn, projectKey, agentReview.id);

                PreparedStatement ps = getPreparedStatement(conn, insertRun);
                int i = 0;
                ps.setString(++i, runId);
                ps.setString(++i, projectKey);
                ps.setString(++i, reviewProjectProjectLastCommitId);
                ps.setString(++i, agentReview.id);
                ps.setString(++i, userLogin);
                ps.setString(++i, agentReview.agentSmartId);
                ps.setString(++i, agentVersion);
                ps.setString(++i, agentProjectLastCommitId);
                ps.setLong(++i, System.currentTimeMillis());
                // End timestamp 0 until the run is finished, failed or aborted.
                ps.setLong(++i, 0);
                ps.setInt(++i, agentReview.nbExecutions);
                ps.setString(++i, AgentReviewRunState.RUNNING.name());
                ps.setNull(++i, Types.VARCHAR);
                if (StringUtils.isBlank(runName)) {
                    ps.setString(++i, "Run #" + runId);
                } else {
                    ps.setString(++i, runName);
                }
                ps.setString(++i, testIdsAsString);
                ps.execute();
                conn.commit();
                // Read back on the same connection after the commit, so the returned run has all
                // stored defaults.
                return getRun(conn, projectKey, agentReview.id, runId);
            } catch (SQLException e) {
                if (isConstraintViolation(e)) {
                    // attempt counts retries already taken: attempts 0 to 3 retry, so at most 5
                    // inserts run before the wrapped exception is thrown.
                    if (attempt < maxRetries - 1) {
                        logger.debug("Concurrent run creation detected for review " + agentReview.id + ", retrying (attempt " + (attempt + 1) + ")");
                        try {
                            Thread.sleep(10 + (long) (Math.random() * 50));
                            attempt++;
                            continue;
                        } catch (InterruptedException ex) {
                            // The interrupt flag is restored before converting to SQLException, so
                            // callers further up still see the interruption.
                            Thread.currentThread().interrupt();
                            throw new SQLException("Interrupted during retry", ex);
                        }
                    } else {
                        throw new SQLException("Failed to create run after " + maxRetries + " attempts", e);
                    }
                }
                // SQL errors that are not constraint violations are rethrown at once without
                // retrying.
                throw e;
            }
        }
    }

    /**
     * Compares the SQLState only; vendor error codes are not consulted.
     */
    private boolean isConstraintViolation(SQLException e) {
        return "23505".equals(e.getSQLState());
    }

    /**
     * Returns null for an unknown run.
     */
    public AgentReviewRun getRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Sets FINISHED and the end time whatever the current status is, leaves any error message as
     * stored, and returns the updated run read on the same connection.
     */
    public AgentReviewRun finishRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            long timeMillis = System.currentTimeMillis();
            PreparedStatement ps = getPreparedStatement(conn, finishRun);
            ps.setLong(1, timeMillis);
            ps.setString(2, AgentReviewRunState.FINISHED.name());
            ps.setString(3, runId);
            ps.setString(4, projectKey);
            ps.setString(5, agentReviewId);
            ps.execute();
            conn.commit();
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Records the failure as FINISHED together with the given message in RUN__ERROR_MESSAGE and
     * the current end time, then commits.
     */
    public AgentReviewRun failRun(String projectKey, String agentReviewId, String runId, String throwException) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            updateRunState(conn, projectKey, agentReviewId, runId, AgentReviewRunState.FINISHED, throwException);
            conn.commit();
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Only a RUNNING run is changed to ABORTED; any other run is returned as it is without
     * writing, so a second abort has no effect.
     */
    public AgentReviewRun abortRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewRun run = getMandatoryRun(conn, projectKey, agentReviewId, runId);
            if (run.status != AgentReviewRunState.RUNNING) {
                logger.info("Run with id " + runId + " is not in RUNNING status, it is already finished. Returning the run as is.");
                return run;
            }
            updateRunState(conn, projectKey, agentReviewId, runId, AgentReviewRunState.ABORTED, null);
            conn.commit();
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Deletes each listed run and every row tied to it, then commits once for the whole list, and
     * returns the runs as read before deletion. An unknown run throws InvalidParameterException
     * and a running one IllegalStateException, both before the commit line.
     */
    public List<AgentReviewRun> deleteRuns(String projectKey, String agentReviewId, List<String> runIds) throws SQLException {
        List<AgentReviewRun> deletedRuns = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            for (String runId : runIds) {
                AgentReviewRun run = getMandatoryRun(conn, projectKey, agentReviewId, runId);
                if (AgentReviewRunState.RUNNING.equals(run.status)) {
                    throw new IllegalStateException("Run %s of agent review %s in project %s is still running. Wait for it to finish or abort it, before deleting it.".formatted(runId, agentReviewId, projectKey));
                }
                // Delete trait overrides
                PreparedStatement psTraitOverrides = getPreparedStatement(conn, deleteTraitOverridesForRun);
                psTraitOverrides.setString(1, projectKey);
                psTraitOverrides.setString(2, agentReviewId);
                psTraitOverrides.setString(3, runId);
                psTraitOverrides.execute();

                // Delete human reviews
                PreparedStatement psHumanReviews = getPreparedStatement(conn, deleteHumanReviewsForRun);
                psHumanReviews.setString(1, projectKey);
                psHumanReviews.setString(2, agentReviewId);
                psHumanReviews.setString(3, runId);
                psHumanReviews.execute();

                // Delete execution results
                PreparedStatement psExecutionResults = getPreparedStatement(conn, deleteExecutionResultForRun);
                psExecutionResults.setString(1, projectKey);
                psExecutionResults.setString(2, agentReviewId);
                psExecutionResults.setString(3, runId);
                psExecutionResults.execute();

                // Delete results
                PreparedStatement psResult = getPreparedStatement(conn, deleteResultForRun);
                psResult.setString(1, projectKey);
                psResult.setString(2, agentReviewId);
                psResult.setString(3, runId);
                psResult.execute();

                // Delete execution result turns
                PreparedStatement psResultTurns = getPreparedStatement(conn, deleteExecutionResultTurnsForRun);
                psResultTurns.setString(1, projectKey);
                psResultTurns.setString(2, agentReviewId);
                psResultTurns.setString(3, runId);
                psResultTurns.execute();

                // Delete trait outcomes
                PreparedStatement psTraitOutcome = getPreparedStatement(conn, deleteTraitOutcomesForRun);
                psTraitOutcome.setString(1, projectKey);
                psTraitOutcome.setString(2, agentReviewId);
                psTraitOutcome.setString(3, runId);
                psTraitOutcome.execute();

                // Delete trait definitions
                PreparedStatement psTraitDefinition = getPreparedStatement(conn, deleteTraitDefinitionForRun);
                psTraitDefinition.setString(1, projectKey);
                psTraitDefinition.setString(2, agentReviewId);
                psTraitDefinition.setString(3, runId);
                psTraitDefinition.execute();

                // Delete run
                PreparedStatement psRuns = getPreparedStatement(conn, deleteRun);
                psRuns.setString(1, projectKey);
                psRuns.setString(2, agentReviewId);
                psRuns.setString(3, runId);
                psRuns.execute();
                deletedRuns.add(run);
            }
            conn.commit();
        }
        return deletedRuns;
    }

    /**
     * Finds the FINISHED run of the same review that started most recently before the given run,
     * or null if there is none. Parameters bind in where-clause order: project, review, status,
     * then the start time of the given run, which must exist.
     */
    public @Nullable AgentReviewRun getPreviousFinishedRunBefore(String projectKey, String agentReviewId, String runId) throws SQLException {
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        queryBuilder.select("*");
        queryBuilder.from(resolveTable("AGENT_REVIEW_RUN"), "AGENT_REVIEW_RUN");
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__AGENT_REVIEW_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__STATUS", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        // Strictly earlier, so a run that started in the same millisecond is not returned.
        queryBuilder.where(EBF.col("RUN__START_TIMESTAMP").lt(EBF.expr("?")));
        queryBuilder.order("RUN__START_TIMESTAMP", QueryAst.OrderType.DESC);
        queryBuilder.limit(1L);
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewRun currentRun = getMandatoryRun(conn, projectKey, agentReviewId, runId);
            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, AgentReviewRunState.FINISHED.name());
            ps.setLong(4, currentRun.startTimestamp);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return readRun(rs);
                }
            }
        }
        return null;
    }

    /**
     * Returns the highest numeric run id of the review plus one, or '1' when it has no runs
     * because COALESCE turns the empty MAX into 0. Example: runs '1', '2' and '10' give '11'. Two
     * callers can get the same value; createRun's retry loop handles the resulting clash.
     */
    private String getNextRunIdForReview(DSSDBConnection conn, String projectKey, String agentReviewId) throws SQLException {
        PreparedStatement maxRunIdPs = getPreparedStatement(conn, getMaxRunId);
        maxRunIdPs.setString(1, projectKey);
        maxRunIdPs.setString(2, agentReviewId);
        try (ResultSet rs = maxRunIdPs.executeQuery()) {
            // An aggregate query without GROUP BY returns exactly one row, so next() is not
            // checked.
            rs.next();
            int maxId = rs.getInt(1);
            return String.valueOf(maxId + 1);
        }
    }

    private AgentReviewRun getRun(DSSDBConnection conn, String projectKey, String agentReviewId, String runId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getRun);
        ps.setString(1, projectKey);
        ps.setString(2, agentReviewId);
        ps.setString(3, runId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                AgentReviewRun run = readRun(rs);
                return run;
            } else {
                return null;
            }
        }
    }

    private @NonNull AgentReviewRun getMandatoryRun(DSSDBConnection conn, String projectKey, String agentReviewId, String runId) throws SQLException {
        AgentReviewRun run = getRun(conn, projectKey, agentReviewId, runId);
        if (run == null) {
            throw new InvalidParameterException("Run with id %s does not exist in agent review %s of project %s".formatted(runId, agentReviewId, projectKey));
        }
        return run;
    }

    /**
     * Overwrites the error message, with null clearing it, and sets the end time to now; it does
     * not commit, so callers commit.
     */
    private void updateRunState(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, @NonNull AgentReviewRunState status, @Nullable String errorMessage) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, updateRunState);
        ps.setString(1, status.name());
        ps.setString(2, errorMessage);
        ps.setLong(3, System.currentTimeMillis());
        ps.setString(4, projectKey);
        ps.setString(5, agentReviewId);
        ps.setString(6, runId);
        ps.execute();
    }

    /**
     * Checks the run exists first, so an unknown run throws InvalidParameterException before the
     * update.
     */
    public void updateRunName(String projectKey, String agentReviewId, String runId, @Nullable String newName) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            PreparedStatement ps = getPreparedStatement(conn, updateRunName);
            ps.setString(1, newName);
            ps.setString(2, projectKey);
            ps.setString(3, agentReviewId);
            ps.setString(4, runId);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Reads the comma-joined test id column of a run. An unknown run throws
     * InvalidParameterException, and a blank or null value, as left on runs upgraded from version
     * 1, gives an empty list. Unlike parseIds, empty pieces are kept, and the list returned by
     * Arrays.asList is fixed-size.
     */
    public List<String> getTestIdsForRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {

            PreparedStatement ps = getPreparedStatement(conn, getTestIdsForRun);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, runId);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (!rs.next()) {
                    throw new InvalidParameterException("Run with id %s does not exist in agent review %s of project %s".formatted(runId, agentReviewId, projectKey));
                }
                String testIdsAsString = rs.getString(1);
                if (StringUtils.isBlank(testIdsAsString)) {
                    return Collections.emptyList();
                }
                return Arrays.asList(testIdsAsString.split(","));
            }
        }
    }

    /**
     * RUN__STATUS is parsed with valueOf, so an unrecognised status name throws
     * IllegalArgumentException; NULL timestamps read as 0.
     */
    private AgentReviewRun readRun(ResultSet rs) throws SQLException {
        AgentReviewRun run = new AgentReviewRun();
        run.id = rs.getString("RUN__ID");
        run.projectKey = rs.getString("RUN__PROJECT_KEY");
        run.reviewProjectLastCommitId = rs.getString("RUN__REVIEW_PROJECT_LAST_COMMIT_ID");
        run.agentReviewId = rs.getString("RUN__AGENT_REVIEW_ID");
        run.createdBy = rs.getString("RUN__CREATED_BY");
        run.agentSmartId = rs.getString("RUN__AGENT_SMART_ID");
        run.agentVersion = rs.getString("RUN__AGENT_VERSION");
        run.agentProjectLastCommitId = rs.getString("RUN__AGENT_PROJECT_LAST_COMMIT_ID");
        run.startTimestamp = rs.getLong("RUN__START_TIMESTAMP");
        run.endTimestamp = rs.getLong("RUN__END_TIMESTAMP");
        run.nbExecutions = rs.getInt("RUN__NB_EXECUTIONS");
        run.status = AgentReviewRunState.valueOf(rs.getString("RUN__STATUS"));
        run.errorMessage = rs.getString("RUN__ERROR_MESSAGE");
        run.name = rs.getString("RUN__NAME");
        return run;
    }

    // ----------- Run layer ----------------//
    private static class RunTable {
        /**
         * TABLE_COLUMNS order is the insertRun parameter order used by createRun and copyRun.
         */
        static final String NAME = "AGENT_REVIEW_RUN";
        static final String ID = "RUN__ID";
        static final String PROJECT_KEY = "RUN__PROJECT_KEY";
        static final String REVIEW_PROJECT_LAST_COMMIT_ID = "RUN__REVIEW_PROJECT_LAST_COMMIT_ID";
        static final String AGENT_REVIEW_ID = "RUN__AGENT_REVIEW_ID";
        static final String CREATED_BY = "RUN__CREATED_BY";
        static final String AGENT_SMART_ID = "RUN__AGENT_SMART_ID";
        static final String AGENT_VERSION = "RUN__AGENT_VERSION";
        static final String AGENT_PROJECT_LAST_COMMIT_ID = "RUN__AGENT_PROJECT_LAST_COMMIT_ID";
        static final String START_TIMESTAMP = "RUN__START_TIMESTAMP";
        static final String END_TIMESTAMP = "RUN__END_TIMESTAMP";
        static final String NB_EXECUTIONS = "RUN__NB_EXECUTIONS";
        static final String STATUS = "RUN__STATUS";
        static final String ERROR_MESSAGE = "RUN__ERROR_MESSAGE";
        static final String RUN_NAME = "RUN__NAME";
        static final String TEST_IDS = "RUN__TEST_IDS";
        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[] {
                new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(REVIEW_PROJECT_LAST_COMMIT_ID, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(CREATED_BY, Type.STRING),
                new SchemaColumn(AGENT_SMART_ID, Type.STRING),
                new SchemaColumn(AGENT_VERSION, Type.STRING),
                new SchemaColumn(AGENT_PROJECT_LAST_COMMIT_ID, Type.STRING),
                new SchemaColumn(START_TIMESTAMP, Type.BIGINT),
                new SchemaColumn(END_TIMESTAMP, Type.BIGINT),
                new SchemaColumn(NB_EXECUTIONS, Type.BIGINT),
                new SchemaColumn(STATUS, Type.STRING),
                new SchemaColumn(ERROR_MESSAGE, Type.STRING),
                new SchemaColumn(RUN_NAME, Type.STRING),
                new SchemaColumn(TEST_IDS, Type.STRING),
        };

        /**
         * Run ids restart per review, so the key includes project and review id.
         */
        static final String[] PRIMARY_KEY_COLUMNS = new String[] {
                ID,
                PROJECT_KEY,
                AGENT_REVIEW_ID
        };
        static final String [] RUN_INDEX_KEYS = new String[]{
                AGENT_REVIEW_ID,
                PROJECT_KEY,
                START_TIMESTAMP,
        };
        /**
         * Lets cleanupDanglingRuns find runs by status across all reviews.
         */
        static final String[] STATUS_INDEX_KEYS = new String[]{
                STATUS,
        };
    }

    /**
     * Casts each run id to INTEGER to take the numeric maximum, so run ids have to stay numeric
     * strings.
     */
    private final String getMaxRunId = "SELECT COALESCE(MAX(CAST(" + quote(RunTable.ID) + " AS INTEGER)), 0) FROM " + this.getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " WHERE " + quote(RunTable.PROJECT_KEY) + "=? AND " + quote(RunTable.AGENT_REVIEW_ID) + "=?";

    private final String countRuns = "SELECT COUNT(*) FROM " + this.getQuotedFullResolvedTableName("AGENT_REVIEW_RUN")  + " WHERE " + quote(RunTable.PROJECT_KEY) + "=? AND " + quote(RunTable.AGENT_REVIEW_ID) + "=?";
    /**
     * Counts runs with the bound status across every project.
     */
    private final String countDanglingRuns = "SELECT COUNT(*) FROM " + this.getQuotedFullResolvedTableName("AGENT_REVIEW_RUN")  + " WHERE " + quote(RunTable.STATUS) + "=?";
    /**
     * Static, so it is ready before any instance field initializer or query-building method uses
     * it, even though it is declared after many of them.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();
    /**
     * Per-run turn delete; parameters are project key, review id and run id.
     */
    private final String deleteExecutionResultTurnsForRun = DeleteQueryBuilder.deleteFrom(executionResultTurnTable)
            .withParameterizedEqualWheres("TURN__PROJECT_KEY").withParameterizedEqualWheres("TURN__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("TURN__RUN_ID")
            .toSql(getDialect());
    /**
     * Parameters follow ExecutionResultTurnTable.TABLE_COLUMNS: project, review, run, execution
     * id, turn index and trajectory.
     */
    private final String insertResultTurns = InsertQueryBuilder.insertInto(executionResultTurnTable)
            .addColumns(ExecutionResultTurnTable.TABLE_COLUMNS).toSQL(getDialect());
    /**
     * Built during field initialization through getCopyResultTurnsQuery, which uses
     * executionResultTurnTable, already set by an earlier field.
     */
    private final String copyResultTurns = getCopyResultTurnsQuery();

    /**
     * Builds an INSERT INTO the turn table SELECT from that same table, copying one execution's
     * turns under new ids: review, run and execution id are selected as placeholders, while
     * project, index and trajectory come from the source rows. Placeholders number in select order
     * then where order: target review, target run, target execution, project key, source execution
     * id.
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
        // Ordering by turn index inserts the copied rows in turn order.
        queryBuilder.order(EBF.col(ExecutionResultTurnTable.TURN_INDEX), QueryAst.OrderType.ASC);

        return InsertQueryBuilder.insertInto(executionResultTurnTable)
                .addColumns(ExecutionResultTurnTable.TABLE_COLUMNS)
                .fromQuery(queryBuilder).toSQL(getDialect());
    }

    /**
     * Copies every turn of the source execution onto the target execution within the same project;
     * bindings follow the placeholder order of copyResultTurns.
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
     * Returns the ordered turn trajectories for each listed execution id; executions with no turns
     * are absent from the map. Rows are sorted by execution id then turn index, so a change of id
     * starts a new list and each list is in turn order. Example: rows (e1,0,a), (e1,1,b), (e2,0,c)
     * give {e1: [a, b], e2: [c]}.
     */
    private Map<String, List<String>> listResultTurns(DSSDBConnection conn, String projectKey, List<String> executionResultIds) throws SQLException {
        Map<String,List<String>> results = new HashMap<>();
        String latestExecutionResultId = null;
        var queryBuilder = new SelectQueryBuilder();
        queryBuilder.select(EBF.col(ExecutionResultTurnTable.EXECUTION_RESULT_ID));
        queryBuilder.select(EBF.col(ExecutionResultTurnTable.TURN_TRAJECTORY));
        queryBuilder.from(executionResultTurnTable, ExecutionResultTurnTable.NAME);
        // The project key and ids are handed to the expression builder as values; no parameter is
        // set on the statement below.
        queryBuilder.where(EBF.col(ExecutionResultTurnTable.PROJECT_KEY).nullUnsafeEq(projectKey)
                .and(EBF.col(ExecutionResultTurnTable.EXECUTION_RESULT_ID).inList(executionResultIds)));
        queryBuilder.order(EBF.col(ExecutionResultTurnTable.EXECUTION_RESULT_ID), QueryAst.OrderType.ASC);
        queryBuilder.order(EBF.col(ExecutionResultTurnTable.TURN_INDEX), QueryAst.OrderType.ASC);

        var ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String executionResultId = rs.getString(1);
                String turnTrajectory = rs.getString(2);
                // On the first row latestExecutionResultId is null, so the first id always opens a
                // list.
                if (!executionResultId.equals(latestExecutionResultId)) {
                    latestExecutionResultId = executionResultId;
                    results.put(executionResultId, new ArrayList<>());
                }

                results.get(executionResultId).add(turnTrajectory);
            }
        }
        return results;
    }

    /**
     * Skips null or empty turn lists. Batching is used only when both the dialect and the JDBC
     * metadata report batch support; otherwise each turn is executed on its own.
     */
    private void insertResultTurns(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, String executionResultId, List<String> turnTrajectories) throws SQLException {
        if (turnTrajectories == null || turnTrajectories.isEmpty()) {
            return;
        }

        // The dialect is taken from the connection's own data.
        SQLConnectionProvider.SQLConnectionWrapper connectionWrapper = conn.getConn();
        SQLConnectionProvider.SQLConnectionData connectionData = connectionWrapper.getConnectionData();
        SQLDialect dialect = connectionData.getDialect();

        // We need to ask both the dialect and the JDBC driver.
        final boolean supportBatchUpdates = dialect.supportsBatchUpdates(connectionData) && connectionWrapper.getMetaData().supportsBatchUpdates();
        doInsertResultTurns(conn, projectKey, agentReviewId, runId, executionResultId, turnTrajectories, supportBatchUpdates);
    }

    /**
     * Inserts turns with their list position as TURN__INDEX. Before adding a row it flushes the
     * batch when it already holds maxBatchCount rows, or when the row would push the estimated
     * size past maxBatchSize while at least one row is waiting. With defaults, 250 small turns go
     * in batches of 100, 100 and 50.
     */
    private void doInsertResultTurns(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, String executionResultId, List<String> turnTrajectories, boolean supportBatchUpdates) throws SQLException {
        int maxBatchCount = DKUApp.getParams().getIntParam("dku.agentreview.batching.maxCount", 100);
        long maxBatchSize = DKUApp.getParams().getLongParam("dku.agentreview.batching.maxSize", 10_000_000L);

        int rowsInBatch = 0;
        long currentBatchSize = 0L;

        PreparedStatement ps = getPreparedStatement(conn, insertResultTurns);

        for (int i = 0; i < turnTrajectories.size(); i++) {
            String turnTrajectory = turnTrajectories.get(i);
            long rowSize = estimateStringSize(turnTrajectory);

            // The rowsInBatch > 0 guard means a single turn larger than maxBatchSize still goes
            // into a batch of its own instead of flushing an empty one. Example with a 10 MB
            // limit: 8 MB pending and a 3 MB row gives a flush first, then a new batch starting at
            // 3 MB.
            if (rowsInBatch >= maxBatchCount || ((currentBatchSize + rowSize) > maxBatchSize && rowsInBatch > 0)) {
                // We have exceeded a batch limit, execute it
                if (supportBatchUpdates) {
                    ps.executeBatch();
                    ps.clearBatch();
                }

                // Counters reset in both modes; without batching this only restarts the
                // bookkeeping.
                rowsInBatch = 0;
                currentBatchSize = 0L;
            }

            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, runId);
            ps.setString(4, executionResultId);
            // The loop index is the turn index, so turns are stored as 0, 1, 2 in list order.
            ps.setInt(5, i);
            ps.setString(6, turnTrajectory);

            // Either add to batch, else execute right away and reinit parameters
            if (supportBatchUpdates) {
                ps.addBatch();
            } else {
                ps.execute();
                // Clears the bindings after a direct execute so the next row starts clean.
                ps.clearParameters();
            }

            rowsInBatch++;
            currentBatchSize += rowSize;
        }

        // Remaining in batch, execute
        if (rowsInBatch > 0 && supportBatchUpdates) {
            // Sends the last partial batch; with 250 rows and maxBatchCount 100 this sends the
            // final 50.
            ps.executeBatch();
            ps.clearBatch();
        }
    }

    /**
     * Column order here is the insertTraitOverride parameter order used by createTraitOverride and
     * copyTraitOverridesForRun.
     */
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

        static final String[] PRIMARY_KEY_COLUMNS = {ID, PROJECT_KEY};
        /**
         * Index on result id and project key, serving lookups and joins by result.
         */
        static final String[] RESULT_INDEX_KEYS = {RESULT_ID, PROJECT_KEY};
    }

    /**
     * Overrides on one result, newest first; parameters are project key then result id.
     */
    private final String listTraitOverrides = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitOverrideTable.NAME)
            + " WHERE " + quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " + quote(TraitOverrideTable.RESULT_ID)
            + "=? ORDER BY " + quote(TraitOverrideTable.CREATION_TIMESTAMP) + " DESC";
    private final String getTraitOverride = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitOverrideTable.NAME)
            + " WHERE " + quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " + quote(TraitOverrideTable.ID) + "=?";
    private final String insertTraitOverride = InsertQueryBuilder.insertInto(resolveTable(TraitOverrideTable.NAME))
            .addColumns(TraitOverrideTable.TABLE_COLUMNS).toSQL(getDialect());
    /**
     * Parameters: like, modifier, modified time, then project key and override id.
     */
    private final String updateTraitOverride = "UPDATE " + getQuotedFullResolvedTableName(TraitOverrideTable.NAME)
            + " SET " + quote(TraitOverrideTable.LIKE) + "=? ," + quote(TraitOverrideTable.LAST_MODIFIED_BY) + "=? ,"
            + quote(TraitOverrideTable.LAST_MODIFIED_TIMESTAMP) + "=? WHERE " + quote(TraitOverrideTable.PROJECT_KEY)
            + "=? AND " + quote(TraitOverrideTable.ID) + "=?";
    private final String deleteTraitOverridesForReview = DeleteQueryBuilder.deleteFrom(resolveTable(TraitOverrideTable.NAME))
            .withParameterizedEqualWheres(TraitOverrideTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitOverrideTable.AGENT_REVIEW_ID)
            .toSql(getDialect());
    private final String deleteTraitOverridesForRun = DeleteQueryBuilder.deleteFrom(resolveTable(TraitOverrideTable.NAME))
            .withParameterizedEqualWheres(TraitOverrideTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitOverrideTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(TraitOverrideTable.RUN_ID)
            .toSql(getDialect());
    /**
     * Overrides of one run, oldest first, used when copying.
     */
    private final String listTraitOverridesForRun = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitOverrideTable.NAME)
            + " WHERE " + quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " + quote(TraitOverrideTable.AGENT_REVIEW_ID)
            + "=? AND " + quote(TraitOverrideTable.RUN_ID) + "=? ORDER BY "
            + quote(TraitOverrideTable.CREATION_TIMESTAMP) + " ASC";
    private final String deleteTraitOverride = DeleteQueryBuilder.deleteFrom(resolveTable(TraitOverrideTable.NAME))
            .withParameterizedEqualWheres(TraitOverrideTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitOverrideTable.ID)
            .toSql(getDialect());

    /**
     * Records a user's verdict on one trait of an existing result, writing the id, review and run
     * ids, author and creation time onto the passed object before inserting. Last-modified-by is
     * set to the author, while the last-modified timestamp is stored as NULL. Throws
     * IllegalArgumentException if the result does not exist.
     */
    public void createTraitOverride(String userLogin, AgentReviewTraitOverride traitOverride) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewResult result = getMandatoryResult(conn, traitOverride.projectKey, traitOverride.resultId);

            long timeMillis = System.currentTimeMillis();
            String traitOverrideId = generateId();
            traitOverride.id = traitOverrideId;
            traitOverride.agentReviewId = result.agentReviewId;
            traitOverride.runId = result.runId;
            traitOverride.createdBy = userLogin;
            traitOverride.creationTimestamp = timeMillis;
            traitOverride.lastModifiedBy = userLogin;

            PreparedStatement ps = getPreparedStatement(conn, insertTraitOverride);
            int i = 0;
            ps.setString(++i, traitOverrideId);
            ps.setString(++i, traitOverride.projectKey);
            ps.setString(++i, result.agentReviewId);
            ps.setString(++i, result.runId);
            ps.setString(++i, result.id);
            ps.setString(++i, traitOverride.traitId);
            ps.setString(++i, userLogin);
            ps.setBoolean(++i, traitOverride.like);
            ps.setLong(++i, timeMillis);
            ps.setString(++i, userLogin);
            ps.setNull(++i, Types.BIGINT);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Only the author may change an override, and an override without a recorded author can be
     * changed by nobody. Writes like, modifier and time, and returns the stored override with
     * those three fields replaced.
     */
    public AgentReviewTraitOverride updateTraitOverride(String userLogin, AgentReviewTraitOverride traitOverrideToUpdate) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideToUpdate.projectKey),
                "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideToUpdate.id),
                "Run id can not be empty");

        try (DSSDBConnection conn = acquireConnection()) {
            // check existence of trait override to update
            AgentReviewTraitOverride traitOverride = getMandatoryTraitOverride(conn, traitOverrideToUpdate);

            // check authorization
            if (traitOverride.createdBy == null || !traitOverride.createdBy.equals(userLogin)) {
                throw new IllegalArgumentException("Only the author of the traitOverride can update it");
            }

            long timeMillis = System.currentTimeMillis();

            PreparedStatement ps = getPreparedStatement(conn, updateTraitOverride);
            int i = 0;
            ps.setObject(++i, traitOverrideToUpdate.like, Types.BOOLEAN);
            ps.setString(++i, userLogin);
            ps.setLong(++i, timeMillis);
            ps.setString(++i, traitOverrideToUpdate.projectKey);
            ps.setString(++i, traitOverrideToUpdate.id);
            ps.execute();

            traitOverride.like = traitOverrideToUpdate.like;
            traitOverride.lastModifiedBy = userLogin;
            traitOverride.lastModifiedTimestamp = timeMillis;

            conn.commit();
            return traitOverride;
        }
    }

    /**
     * Returns null for an unknown override.
     */
    public AgentReviewTraitOverride getTraitOverride(String projectKey, String traitOverrideId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideId), "TraitOverride ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getTraitOverride(conn, projectKey, traitOverrideId);
        }
    }

    /**
     * Looks up by the project key and id carried on the object to update.
     */
    private @NonNull AgentReviewTraitOverride getMandatoryTraitOverride(DSSDBConnection conn, AgentReviewTraitOverride traitOverrideToUpdate) throws SQLException {
        AgentReviewTraitOverride traitOverride = getTraitOverride(conn, traitOverrideToUpdate.projectKey, traitOverrideToUpdate.id);
        if (traitOverride == null) {
            throw new InvalidParameterException("TraitOverride %s of project %s does not exist".formatted(traitOverrideToUpdate.id, traitOverrideToUpdate.projectKey));
        }
        return traitOverride;
    }

    /**
     * Same author check as update; returns the override as stored before deletion.
     */
    public AgentReviewTraitOverride deleteTraitOverride(String userLogin, String projectKey, String traitOverrideId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            // check existence of traitOverride to delete
            AgentReviewTraitOverride traitOverride = getMandatoryTraitOverride(conn, projectKey, traitOverrideId);

            // check authorization
            if (traitOverride.createdBy == null || !traitOverride.createdBy.equals(userLogin)) {
                throw new IllegalArgumentException("Only the author of the traitOverride can delete it");
            }

            PreparedStatement psTraitOverrides = getPreparedStatement(conn, deleteTraitOverride);
            psTraitOverrides.setString(1, projectKey);
            psTraitOverrides.setString(2, traitOverrideId);
            psTraitOverrides.execute();
            conn.commit();

            return traitOverride;
        }
    }

    private AgentReviewTraitOverride getTraitOverride(DSSDBConnection conn, String projectKey, String traitOverrideId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getTraitOverride);
        ps.setString(1, projectKey);
        ps.setString(2, traitOverrideId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                AgentReviewTraitOverride traitOverride = readTraitOverride(rs);
                return traitOverride;
            }
            return null;
        }
    }

    private @NonNull AgentReviewTraitOverride getMandatoryTraitOverride(DSSDBConnection conn, String projectKey, String traitOverrideId) throws SQLException {
        AgentReviewTraitOverride traitOverride = getTraitOverride(conn, projectKey, traitOverrideId);
        if (traitOverride == null) {
            throw new InvalidParameterException("Trait override %s of project %s does not exist".formatted(traitOverrideId, projectKey));
        }
        return traitOverride;
    }

    /**
     * Reads TRAIT_OVERRIDE__ columns from the table alone or from joined full-result rows; a NULL
     * last-modified timestamp reads as 0 through getLong.
     */
    private AgentReviewTraitOverride readTraitOverride(ResultSet rs) throws SQLException {
        AgentReviewTraitOverride traitOverride = new AgentReviewTraitOverride();
        traitOverride.id = rs.getString("TRAIT_OVERRIDE__ID");
        traitOverride.projectKey = rs.getString("TRAIT_OVERRIDE__PROJECT_KEY");
        traitOverride.agentReviewId = rs.getString("TRAIT_OVERRIDE__AGENT_REVIEW_ID");
        traitOverride.resultId = rs.getString("TRAIT_OVERRIDE__RESULT_ID");
        traitOverride.traitId = rs.getString("TRAIT_OVERRIDE__TRAIT_ID");
        traitOverride.runId = rs.getString("TRAIT_OVERRIDE__RUN_ID");
        traitOverride.createdBy = rs.getString("TRAIT_OVERRIDE__CREATED_BY");
        traitOverride.like = rs.getObject("TRAIT_OVERRIDE__LIKE", Boolean.class);
        traitOverride.creationTimestamp = rs.getLong("TRAIT_OVERRIDE__CREATION_TIMESTAMP");
        traitOverride.lastModifiedBy = rs.getString("TRAIT_OVERRIDE__LAST_MODIFIED_BY");
        traitOverride.lastModifiedTimestamp = rs.getLong("TRAIT_OVERRIDE__LAST_MODIFIED_TIMESTAMP");
        return traitOverride;
    }

    /**
     * Trait definitions are stored per run, so each run's results are evaluated against the
     * definitions saved for that run.
     */
    private static class TraitDefinitionTable {
        static final String NAME = "AGENT_REVIEW_TRAIT_DEFINITION";
        static final String PROJECT_KEY = "TRAIT_DEFINITION__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "TRAIT_DEFINITION__AGENT_REVIEW_ID";
        static final String RUN_ID = "TRAIT_DEFINITION__RUN_ID";
        static final String TRAIT_ID = "TRAIT_DEFINITION__TRAIT_ID";
        static final String TRAIT_NAME = "TRAIT_DEFINITION__TRAIT_NAME";
        static final String TRAIT_DESCRIPTION = "TRAIT_DEFINITION__TRAIT_DESCRIPTION";
        static final String TRAIT_CRITERIA = "TRAIT_DEFINITION__TRAIT_CRITERIA";
        static final String TRAIT_LLM_ID = "TRAIT_DEFINITION__TRAIT_LLM_ID";
        static final String NEEDS_REFERENCE = "TRAIT_DEFINITION__NEEDS_REFERENCE";
        static final String NEEDS_EXPECTATIONS = "TRAIT_DEFINITION__NEEDS_EXPECTATIONS";
        static final SchemaColumn[] TABLE_COLUMNS = {
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(TRAIT_ID, Type.STRING),
                new SchemaColumn(TRAIT_NAME, Type.STRING), new SchemaColumn(TRAIT_DESCRIPTION, Type.STRING),
                new SchemaColumn(TRAIT_CRITERIA, Type.STRING), new SchemaColumn(TRAIT_LLM_ID, Type.STRING),
                new SchemaColumn(NEEDS_REFERENCE, Type.BOOLEAN),
                new SchemaColumn(NEEDS_EXPECTATIONS, Type.BOOLEAN)};
        /**
         * Index on run id and project key for per-run listing.
         */
        static final String[] RUN_INDEX_KEYS = {RUN_ID, PROJECT_KEY};
    }

    private final String insertTraitDefinition = InsertQueryBuilder.insertInto(resolveTable(TraitDefinitionTable.NAME))
        .addColumns(TraitDefinitionTable.TABLE_COLUMNS).toSQL(getDialect());
    /**
     * One definition for a run and trait id; parameters are project, review, run and trait id.
     */
    private final String getTraitDefinition = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitDefinitionTable.NAME) + " WHERE " +
            quote(TraitDefinitionTable.PROJECT_KEY) + "=? AND " +
            quote(TraitDefinitionTable.AGENT_REVIEW_ID) + "=? AND " +
            quote(TraitDefinitionTable.RUN_ID) + "=? AND " +
            quote(TraitDefinitionTable.TRAIT_ID) + "=?";
    private final String listTraitDefinitionsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitDefinitionTable.NAME) + " WHERE " +
            quote(TraitDefinitionTable.PROJECT_KEY) + "=? AND " +
            quote(TraitDefinitionTable.AGENT_REVIEW_ID) + "=? AND " +
            quote(TraitDefinitionTable.RUN_ID) + "=?";
    /**
     * All definitions of a review across its runs, grouped by run in listTraitDefinitionPerRun.
     */
    private final String listTraitDefinitionsForAgentReview = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitDefinitionTable.NAME) + " WHERE " +
            quote(TraitDefinitionTable.PROJECT_KEY) + "=? AND " +
            quote(TraitDefinitionTable.AGENT_REVIEW_ID) + "=?";
    private final String deleteTraitDefinitionsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(TraitDefinitionTable.NAME))
            .withParameterizedEqualWheres(TraitDefinitionTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitDefinitionTable.AGENT_REVIEW_ID)
            .toSql(getDialect());
    private final String deleteTraitDefinitionForRun = DeleteQueryBuilder.deleteFrom(resolveTable(TraitDefinitionTable.NAME))
            .withParameterizedEqualWheres(TraitDefinitionTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitDefinitionTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(TraitDefinitionTable.RUN_ID)
            .toSql(getDialect());

    /**
     * Stores the given definitions for a run and commits once; createTraitOutcome later requires
     * each outcome's trait id to be among the definitions stored for its run.
     */
    public void createTraitDefinitions(String projectKey, String agentReviewId, String runId, List<AgentReviewTrait> traitDefinitions) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTrait traitDefinition : traitDefinitions) {
                PreparedStatement ps = getPreparedStatement(conn, insertTraitDefinition);
                int i = 0;
                ps.setString(++i, projectKey);
                ps.setString(++i, agentReviewId);
                ps.setString(++i, runId);
                ps.setString(++i, traitDefinition.id);
                ps.setString(++i, traitDefinition.name);
                ps.setString(++i, traitDefinition.description);
                ps.setString(++i, traitDefinition.criteria);
                ps.setString(++i, traitDefinition.llmId);
                ps.setBoolean(++i, traitDefinition.needsReference);
                ps.setBoolean(++i, traitDefinition.needsExpectations);
                ps.execute();
            }
            conn.commit();
        }
    }

    /**
     * Returns the first matching definition, or null.
     */
    public AgentReviewTrait getTraitDefinition(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, String traitId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getTraitDefinition);
        ps.setString(1, projectKey);
        ps.setString(2, agentReviewId);
        ps.setString(3, runId);
        ps.setString(4, traitId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                return readTraitDefinition(rs);
            }
            return null;
        }
    }

    /**
     * Validation only: the definition is fetched to prove it exists for the execution's project,
     * review and run, then discarded.
     */
    private void getMandatoryTraitDefinition(DSSDBConnection conn,
                                             String traitId,
                                             AgentReviewExecutionResult executionResult) throws SQLException {
        AgentReviewTrait trait = getTraitDefinition(conn, executionResult.projectKey, executionResult.agentReviewId, executionResult.runId, traitId);
        if (trait == null) {
            throw new InvalidParameterException("Trait with id %s does not exist for run %s in agent review %s of project %s".formatted(
                    traitId, executionResult.runId, executionResult.agentReviewId, executionResult.projectKey));
        }
    }

    /**
     * Loads every definition of a review in one query and groups them by run id. Runs without
     * definitions are absent, so callers use getOrDefault with an empty list.
     */
    public Map<String, List<AgentReviewTrait>> listTraitDefinitionPerRun(DSSDBConnection conn, String projectKey, String agentReviewId) throws SQLException {
        Map<String, List<AgentReviewTrait>> ret = new HashMap<>();
        PreparedStatement ps = getPreparedStatement(conn, listTraitDefinitionsForAgentReview);
        ps.setString(1, projectKey);
        ps.setString(2, agentReviewId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                String runId = rs.getString(TraitDefinitionTable.RUN_ID);
                // computeIfAbsent creates each run's list on its first definition.
                ret.computeIfAbsent(runId, k -> new ArrayList<>()).add(readTraitDefinition(rs));
            }
        }
        return ret;
    }

    /**
     * Same listing on a newly acquired connection.
     */
    public List<AgentReviewTrait> listTraitDefinitions(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            return listTraitDefinitions(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Definitions of one run in the order the database returns them; an empty list when there are
     * none.
     */
    public List<AgentReviewTrait> listTraitDefinitions(DSSDBConnection conn, String projectKey, String agentReviewId, String runId) throws SQLException {
        List<AgentReviewTrait> ret = new ArrayList<>();
        PreparedStatement ps = getPreparedStatement(conn, listTraitDefinitionsForRun);
        ps.setString(1, projectKey);
        ps.setString(2, agentReviewId);
        ps.setString(3, runId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                ret.add(readTraitDefinition(rs));
            }
        }
        return ret;
    }

    /**
     * Flags are read with getBoolean, so a NULL flag becomes false.
     */
    private AgentReviewTrait readTraitDefinition(ResultSet rs) throws SQLException {
        AgentReviewTrait trait = new AgentReviewTrait();
        trait.id = rs.getString(TraitDefinitionTable.TRAIT_ID);
        trait.name = rs.getString(TraitDefinitionTable.TRAIT_NAME);
        trait.description = rs.getString(TraitDefinitionTable.TRAIT_DESCRIPTION);
        trait.llmId = rs.getString(TraitDefinitionTable.TRAIT_LLM_ID);
        trait.criteria = rs.getString(TraitDefinitionTable.TRAIT_CRITERIA);
        trait.needsReference = rs.getBoolean(TraitDefinitionTable.NEEDS_REFERENCE);
        trait.needsExpectations = rs.getBoolean(TraitDefinitionTable.NEEDS_EXPECTATIONS);
        return trait;
    }

    /**
     * Outcomes reference both the result and the execution: joins use the execution id, deletes
     * the run or review id. Column order is the insertTraitOutcome parameter order used by
     * createTraitOutcome and copyTraitOutcomesForRun.
     */
    private static class TraitOutcomeTable {
        static final String NAME = "AGENT_REVIEW_TRAIT_OUTCOME";
        static final String ID = "TRAIT_OUTCOME__ID";
        static final String PROJECT_KEY = "TRAIT_OUTCOME__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "TRAIT_OUTCOME__AGENT_REVIEW_ID";
        static final String RUN_ID = "TRAIT_OUTCOME__RUN_ID";
        static final String RESULT_ID = "TRAIT_OUTCOME__RESULT_ID";
        static final String EXECUTION_RESULT_ID = "TRAIT_OUTCOME__EXECUTION_RESULT_ID";
        static final String TRAIT_ID = "TRAIT_OUTCOME__TRAIT_ID";
        static final String TRAIT_LLM_ID = "TRAIT_OUTCOME__TRAIT_LLM_ID";
        static final String OUTCOME = "TRAIT_OUTCOME__OUTCOME";
        static final String JUSTIFICATION = "TRAIT_OUTCOME__JUSTIFICATION";
        static final String SKIP_REASON = "TRAIT_OUTCOME__SKIP_REASON";

        static final SchemaColumn[] TABLE_COLUMNS = {
                new SchemaColumn(ID, Type.STRING), // Part of primary key
                new SchemaColumn(PROJECT_KEY, Type.STRING), // Part of primary key
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING), new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(RESULT_ID, Type.STRING), new SchemaColumn(EXECUTION_RESULT_ID, Type.STRING),
                new SchemaColumn(TRAIT_ID, Type.STRING), new SchemaColumn(TRAIT_LLM_ID, Type.STRING),
                new SchemaColumn(OUTCOME, Type.BOOLEAN),
                new SchemaColumn(JUSTIFICATION, Type.STRING),
                new SchemaColumn(SKIP_REASON, Type.STRING)};
        static final String[] PRIMARY_KEY_COLUMNS = {ID, PROJECT_KEY};
        /**
         * Index on execution id and project key, serving the join from executions to outcomes.
         */
        static final String[] RESULT_INDEX_KEYS = {EXECUTION_RESULT_ID, PROJECT_KEY};
    }

    private final String insertTraitOutcome = InsertQueryBuilder.insertInto(resolveTable(TraitOutcomeTable.NAME))
            .addColumns(TraitOutcomeTable.TABLE_COLUMNS).toSQL(getDialect());

    /**
     * Copies all tests of one review into another review of the same project and, when
     * includeResults is set, every run with its definitions, results, executions, outcomes,
     * overrides, reviews and turns, then commits once. Tests, results, executions and child rows
     * get new ids, while run ids are kept. The copy context carries the id mappings between steps,
     * so copyTests has to run first.
     */
    public void copyAgentReviewData(String projectKey, String sourceAgentReviewId, String targetAgentReviewId, boolean includeResults) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewCopyContext copyContext = new AgentReviewCopyContext(projectKey, sourceAgentReviewId, targetAgentReviewId);
            copyTests(conn, copyContext);
            if (includeResults) {
                copyRunsAndRelatedData(conn, copyContext);
            }
            conn.commit();
        }
    }

    /**
     * Copies each source test with a new id and the source's timestamps and authors, recording
     * source to target ids in testIdMap for the later steps.
     */
    private void copyTests(DSSDBConnection conn, AgentReviewCopyContext copyContext) throws SQLException {
        PreparedStatement listTestsSt = getPreparedStatement(conn, listTests);
        listTestsSt.setString(1, copyContext.projectKey);
        listTestsSt.setString(2, copyContext.sourceAgentReviewId);
        try (ResultSet rs = listTestsSt.executeQuery()) {
            while (rs.next()) {
                AgentReviewTest sourceTest = readTest(rs);
                String targetTestId = AgentReviewInternalDB.generateId();
                copyContext.testIdMap.put(sourceTest.id, targetTestId);
                PreparedStatement insertTestSt = getPreparedStatement(conn, insertTest);
                int i = 0;
                insertTestSt.setString(++i, targetTestId);
                insertTestSt.setString(++i, copyContext.projectKey);
                insertTestSt.setString(++i, copyContext.targetAgentReviewId);
                insertTestSt.setString(++i, sourceTest.query);
                insertTestSt.setString(++i, sourceTest.referenceAnswer);
                insertTestSt.setString(++i, sourceTest.expectations);
                // Policy and mode are never null here, because readTest falls back to defaults for
                // both.
                insertTestSt.setString(++i, sourceTest.hitlValidationPolicy.name());
                insertTestSt.setString(++i, sourceTest.mode.name());
                AgentReviewInternalDB.setNullableString(insertTestSt, ++i, sourceTest.conversationGuidance);
                AgentReviewInternalDB.setNullableInt(insertTestSt, ++i, sourceTest.maxTurns);
                insertTestSt.setLong(++i, sourceTest.creationTimestamp);
                insertTestSt.setString(++i, sourceTest.createdBy);
                insertTestSt.setLong(++i, sourceTest.lastModifiedTimestamp);
                insertTestSt.setString(++i, sourceTest.lastModifiedBy);
                insertTestSt.execute();
            }
        }
    }

    /**
     * For each source run, in start order: copy the run, then definitions, results (filling
     * resultIdMap), executions (filling executionResultIdMap, which needs resultIdMap), then
     * outcomes, overrides and reviews, which need those maps, and finally the turns of each copied
     * execution.
     */
    private void copyRunsAndRelatedData(DSSDBConnection conn, AgentReviewCopyContext copyContext) throws SQLException {
        PreparedStatement listRunsSt = getPreparedStatement(conn, listRunsForReview);
        listRunsSt.setString(1, copyContext.projectKey);
        listRunsSt.setString(2, copyContext.sourceAgentReviewId);
        try (ResultSet runsRs = listRunsSt.executeQuery()) {
            while (runsRs.next()) {
                AgentReviewRun sourceRun = readRun(runsRs);
                String sourceRunId = sourceRun.id;
                // The copy keeps the source run's id, which does not clash because run keys
                // include the review id.
                String targetRunId = sourceRun.id;
                // Test ids are read from the raw column, since readRun does not load them.
                copyRun(conn, copyContext, sourceRun, targetRunId, runsRs.getString("RUN__TEST_IDS"));
                copyTraitDefinitionsForRun(conn, copyContext, sourceRunId, targetRunId);
                copyResultsForRun(conn, copyContext, sourceRunId, targetRunId);
                copyExecutionResultsForRun(conn, copyContext, sourceRunId, targetRunId);
                copyTraitOutcomesForRun(conn, copyContext, sourceRunId, targetRunId);
                copyTraitOverridesForRun(conn, copyContext, sourceRunId, targetRunId);
                copyHumanReviewsForRun(conn, copyContext, sourceRunId, targetRunId);
                // Turns are copied last, once executionResultIdMap holds exactly this run's copied
                // executions; clearing it afterwards keeps the next run from copying them again,
                // while resultIdMap stays filled across runs.
                for (Map.Entry<String, String> executionIds : copyContext.executionResultIdMap.entrySet()) {
                    String sourceExecutionId = executionIds.getKey();
                    String targetExecutionId = executionIds.getValue();
                    copyResultTurns(conn,
                                    copyContext.projectKey,
                                    copyContext.targetAgentReviewId,
                                    targetRunId,
                                    targetExecutionId,
                                    sourceExecutionId);
                }
                copyContext.executionResultIdMap.clear();
            }
        }
    }

    /**
     * Inserts a run under the target review with the source's metadata, status and timestamps, and
     * its test id list remapped through testIdMap. Example: source ids 'a,b' with a mapped to x
     * and no entry for b are stored as 'x,b'.
     */
    private void copyRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, AgentReviewRun sourceRun, String targetRunId, @Nullable String sourceRunTestIdsCsv) throws SQLException {
        List<String> sourceRunTestIds = parseIds(sourceRunTestIdsCsv);
        List<String> targetRunTestIds = sourceRunTestIds.stream()
                .map(testId -> copyContext.testIdMap.getOrDefault(testId, testId))
                .toList();
        PreparedStatement insertRunSt = getPreparedStatement(conn, insertRun);
        int i = 0;
        insertRunSt.setString(++i, targetRunId);
        insertRunSt.setString(++i, copyContext.projectKey);
        insertRunSt.setString(++i, sourceRun.reviewProjectLastCommitId);
        insertRunSt.setString(++i, copyContext.targetAgentReviewId);
        insertRunSt.setString(++i, sourceRun.createdBy);
        insertRunSt.setString(++i, sourceRun.agentSmartId);
        insertRunSt.setString(++i, sourceRun.agentVersion);
        insertRunSt.setString(++i, sourceRun.agentProjectLastCommitId);
        insertRunSt.setLong(++i, sourceRun.startTimestamp);
        insertRunSt.setLong(++i, sourceRun.endTimestamp);
        insertRunSt.setInt(++i, sourceRun.nbExecutions);
        insertRunSt.setString(++i, sourceRun.status.name());
        AgentReviewInternalDB.setNullableString(insertRunSt, ++i, sourceRun.errorMessage);
        insertRunSt.setString(++i, sourceRun.name);
        insertRunSt.setString(++i, String.join(",", targetRunTestIds));
        insertRunSt.execute();
    }

    /**
     * Copies definitions unchanged apart from review and run id; trait ids stay the same, so
     * copied outcomes and overrides still match them.
     */
    private void copyTraitDefinitionsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listTraitDefinitionsSt = getPreparedStatement(conn, listTraitDefinitionsForRun);
        listTraitDefinitionsSt.setString(1, copyContext.projectKey);
        listTraitDefinitionsSt.setString(2, copyContext.sourceAgentReviewId);
        listTraitDefinitionsSt.setString(3, sourceRunId);
        try (ResultSet definitionsRs = listTraitDefinitionsSt.executeQuery()) {
            while (definitionsRs.next()) {
                AgentReviewTrait definition = readTraitDefinition(definitionsRs);
                PreparedStatement insertTraitDefinitionSt = getPreparedStatement(conn, insertTraitDefinition);
                int i = 0;
                insertTraitDefinitionSt.setString(++i, copyContext.projectKey);
                insertTraitDefinitionSt.setString(++i, copyContext.targetAgentReviewId);
                insertTraitDefinitionSt.setString(++i, targetRunId);
                insertTraitDefinitionSt.setString(++i, definition.id);
                insertTraitDefinitionSt.setString(++i, definition.name);
                insertTraitDefinitionSt.setString(++i, definition.description);
                insertTraitDefinitionSt.setString(++i, definition.criteria);
                insertTraitDefinitionSt.setString(++i, definition.llmId);
                insertTraitDefinitionSt.setBoolean(++i, definition.needsReference);
                insertTraitDefinitionSt.setBoolean(++i, definition.needsExpectations);
                insertTraitDefinitionSt.execute();
            }
        }
    }

    /**
     * Gives every result of the source run a new id, recorded in resultIdMap, and keeps its
     * snapshot fields and creation time; the test id is remapped, keeping the source id when there
     * is no mapping.
     */
    private void copyResultsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listResultsSt = getPreparedStatement(conn, listResultsForRun);
        listResultsSt.setString(1, copyContext.projectKey);
        listResultsSt.setString(2, copyContext.sourceAgentReviewId);
        listResultsSt.setString(3, sourceRunId);
        try (ResultSet resultsRs = listResultsSt.executeQuery()) {
            while (resultsRs.next()) {
                AgentReviewResult sourceResult = readResult(resultsRs);
                String targetResultId = AgentReviewInternalDB.generateId();
                copyContext.resultIdMap.put(sourceResult.id, targetResultId);
                PreparedStatement insertResultSt = getPreparedStatement(conn, insertResult);
                int i = 0;
                insertResultSt.setString(++i, targetResultId);
                insertResultSt.setString(++i, copyContext.projectKey);
                insertResultSt.setString(++i, copyContext.targetAgentReviewId);
                insertResultSt.setString(++i, targetRunId);
                insertResultSt.setString(++i, copyContext.testIdMap.getOrDefault(sourceResult.testId, sourceResult.testId));
                insertResultSt.setString(++i, sourceResult.query);
                insertResultSt.setString(++i, sourceResult.referenceAnswer);
                insertResultSt.setString(++i, sourceResult.expectations);
                insertResultSt.setString(++i, sourceResult.rawQuery);
                AgentReviewInternalDB.setNullableString(insertResultSt, ++i, sourceResult.mode == null ? null : sourceResult.mode.name());
                AgentReviewInternalDB.setNullableString(insertResultSt, ++i, sourceResult.conversationGuidance);
                AgentReviewInternalDB.setNullableInt(insertResultSt, ++i, sourceResult.maxTurns);
                insertResultSt.setLong(++i, sourceResult.creationTimestamp);
                insertResultSt.execute();
            }
        }
    }

    /**
     * Copies only executions whose result was copied, skipping those whose result id has no
     * mapping, and records source to target ids in executionResultIdMap for the outcome and turn
     * copies.
     */
    private void copyExecutionResultsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listExecutionResultsSt = getPreparedStatement(conn, listExecutionResultsForRun);
        listExecutionResultsSt.setString(1, copyContext.projectKey);
        listExecutionResultsSt.setString(2, copyContext.sourceAgentReviewId);
        listExecutionResultsSt.setString(3, sourceRunId);
        try (ResultSet executionRs = listExecutionResultsSt.executeQuery()) {
            while (executionRs.next()) {
                AgentReviewExecutionResult sourceExecutionResult = readExecutionResult(executionRs);
                String targetResultId = copyContext.resultIdMap.get(sourceExecutionResult.resultId);
                if (targetResultId == null) {
                    continue;
                }
                String targetExecutionResultId = AgentReviewInternalDB.generateId();
                copyContext.executionResultIdMap.put(sourceExecutionResult.id, targetExecutionResultId);
                PreparedStatement insertExecutionSt = getPreparedStatement(conn, insertExecutionResult);
                int i = 0;
                insertExecutionSt.setString(++i, targetExecutionResultId);
                insertExecutionSt.setString(++i, copyContext.projectKey);
                insertExecutionSt.setString(++i, copyContext.targetAgentReviewId);
                insertExecutionSt.setString(++i, targetRunId);
                insertExecutionSt.setString(++i, copyContext.testIdMap.getOrDefault(sourceExecutionResult.testId, sourceExecutionResult.testId));
                insertExecutionSt.setString(++i, targetResultId);
                insertExecutionSt.setString(++i, sourceExecutionResult.answer);
                insertExecutionSt.setString(++i, sourceExecutionResult.rawResponse);
                insertExecutionSt.setString(++i, sourceExecutionResult.trajectory);
                AgentReviewInternalDB.setNullableString(insertExecutionSt, ++i, sourceExecutionResult.terminationType == null ? null : sourceExecutionResult.terminationType.name());
                AgentReviewInternalDB.setNullableString(insertExecutionSt, ++i, sourceExecutionResult.terminationReason);
                insertExecutionSt.setLong(++i, sourceExecutionResult.creationTimestamp);
                insertExecutionSt.execute();
            }
        }
    }

    /**
     * Reads raw columns instead of using readTraitOutcome, because the insert needs the execution
     * id and the trait LLM id, which that reader does not read. An outcome is copied only when
     * both its result and its execution have copies.
     */
    private void copyTraitOutcomesForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listTraitOutcomesSt = getPreparedStatement(conn, listTraitOutcomesForRun);
        listTraitOutcomesSt.setString(1, copyContext.projectKey);
        listTraitOutcomesSt.setString(2, copyContext.sourceAgentReviewId);
        listTraitOutcomesSt.setString(3, sourceRunId);
        try (ResultSet outcomesRs = listTraitOutcomesSt.executeQuery()) {
            while (outcomesRs.next()) {
                String targetResultId = copyContext.resultIdMap.get(outcomesRs.getString("TRAIT_OUTCOME__RESULT_ID"));
                String targetExecutionResultId = copyContext.executionResultIdMap.get(outcomesRs.getString("TRAIT_OUTCOME__EXECUTION_RESULT_ID"));
                if (targetResultId == null || targetExecutionResultId == null) {
                    continue;
                }
                PreparedStatement insertOutcomeSt = getPreparedStatement(conn, insertTraitOutcome);
                int i = 0;
                insertOutcomeSt.setString(++i, AgentReviewInternalDB.generateId());
                insertOutcomeSt.setString(++i, copyContext.projectKey);
                insertOutcomeSt.setString(++i, copyContext.targetAgentReviewId);
                insertOutcomeSt.setString(++i, targetRunId);
                insertOutcomeSt.setString(++i, targetResultId);
                insertOutcomeSt.setString(++i, targetExecutionResultId);
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__TRAIT_ID"));
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__TRAIT_LLM_ID"));
                insertOutcomeSt.setObject(++i, outcomesRs.getObject("TRAIT_OUTCOME__OUTCOME", Boolean.class), Types.BOOLEAN);
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__JUSTIFICATION"));
                // The skip reason is copied as the stored string, without going through the enum.
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__SKIP_REASON"));
                insertOutcomeSt.execute();
            }
        }
    }

    /**
     * Copies overrides of copied results with new ids, keeping author, like and timestamps. The
     * last-modified timestamp is reread as a Long so a NULL stays NULL instead of becoming the 0
     * that readTraitOverride produces.
     */
    private void copyTraitOverridesForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listTraitOverridesSt = getPreparedStatement(conn, listTraitOverridesForRun);
        listTraitOverridesSt.setString(1, copyContext.projectKey);
        listTraitOverridesSt.setString(2, copyContext.sourceAgentReviewId);
        listTraitOverridesSt.setString(3, sourceRunId);
        try (ResultSet overridesRs = listTraitOverridesSt.executeQuery()) {
            while (overridesRs.next()) {
                AgentReviewTraitOverride sourceOverride = readTraitOverride(overridesRs);
                String targetResultId = copyContext.resultIdMap.get(sourceOverride.resultId);
                if (targetResultId == null) {
                    continue;
                }
                PreparedStatement insertOverrideSt = getPreparedStatement(conn, insertTraitOverride);
                int i = 0;
                insertOverrideSt.setString(++i, AgentReviewInternalDB.generateId());
                insertOverrideSt.setString(++i, copyContext.projectKey);
                insertOverrideSt.setString(++i, copyContext.targetAgentReviewId);
                insertOverrideSt.setString(++i, targetRunId);
                insertOverrideSt.setString(++i, targetResultId);
                insertOverrideSt.setString(++i, sourceOverride.traitId);
                insertOverrideSt.setString(++i, sourceOverride.createdBy);
                insertOverrideSt.setObject(++i, sourceOverride.like, Types.BOOLEAN);
                insertOverrideSt.setLong(++i, sourceOverride.creationTimestamp);
                insertOverrideSt.setString(++i, sourceOverride.lastModifiedBy);
                setNullableLong(insertOverrideSt, ++i, overridesRs.getObject("TRAIT_OVERRIDE__LAST_MODIFIED_TIMESTAMP", Long.class));
                insertOverrideSt.execute();
            }
        }
    }

    /**
     * Returns an empty list when there are no overrides; the result itself is not checked.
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
    /**
     * Same value as the schema version passed to the parent constructor.
     */
    private static final int SCHEMA_VERSION = 4;
    private static final String DB_NAME = "agent-review";

    /**
     * The same key and default are read directly in doInsertResultTurns,
     * createOrUpdateTestsFromJson and CreateTestProcessorOutput.
     */
    public static final String MAX_BATCH_COUNT_KEY = "dku.agentreview.batching.maxCount";
    public static final int MAX_BATCH_COUNT_DEFAULT = 100;
    public static final String MAX_BATCH_SIZE_KEY = "dku.agentreview.batching.maxSize";
    public static final long MAX_BATCH_SIZE_DEFAULT = 10_000_000L;
    /**
     * The same key and default are read in listTestResultsHistory.
     */
    public static final String MAX_HISTORY_COUNT_KEY = "dku.agentreview.historydetails.maxCount";
    public static final int MAX_HISTORY_COUNT_DEFAULT = 500;
    public static final String MAX_HISTORY_SIZE_KEY = "dku.agentreview.historydetails.maxSize";
    /**
     * 100 * 1024 * 1024L is 104,857,600 bytes.
     */
    public static final long MAX_HISTORY_SIZE_DEFAULT = 100 * 1024 * 1024L;
    /**
     * Matches the limit of 10 checked in listRuns.
     */
    public static final int MAX_HEATMAP_RUNS = 10;

    /**
     * Matches the buffer(25) in streamRunResultsFullInfo.
     */
    private static final int TURN_HYDRATION_RESULT_BATCH_SIZE = 25;
    /**
     * Matches the slice size of 100 in hydrateTurnTrajectoryBatch.
     */
    private static final int TURN_HYDRATION_EXECUTION_RESULT_BATCH_SIZE = 100;

    /**
     * The nine tables this service creates, listed by name.
     */
    public static final List<String> TABLES = ImmutableList.of(
        TestTable.NAME,
        "AGENT_REVIEW_RUN",
        "AGENT_REVIEW_RESULT",
        "AGENT_REVIEW_HUMAN_REVIEW",
        "AGENT_REVIEW_EXECUTION_RESULT",
        "AGENT_REVIEW_EXECUTION_RESULT_TURN",
        "AGENT_REVIEW_TRAIT_OVERRIDE",
        "AGENT_REVIEW_TRAIT_DEFINITION",
        "AGENT_REVIEW_TRAIT_OUTCOME"
    );

    /**
     * Sums the UTF-8 byte lengths of a test's four text fields, nulls counting 0; used as the size
     * of one test when batching imports.
     */
    private static long estimatePayloadSize(@Nullable String query,
                                                 @Nullable String referenceAnswer,
                                                 @Nullable String expectations,
                                                 @Nullable String conversationGuidance) {
        long size = 0;
        size += estimateStringSize(query);
        size += estimateStringSize(referenceAnswer);
        size += estimateStringSize(expectations);
        size += estimateStringSize(conversationGuidance);

        return size;
    }

    /**
     * Counts UTF-8 bytes, not characters: 'abc' counts 3 and 'é' counts 2.
     */
    private static long estimateStringSize(@Nullable String s) {
        if (s == null) {
            return 0;
        }

        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Estimates a consolidated result's size as the UTF-8 bytes of its text fields, its
     * executions' answers, raw responses, trajectories and outcome justifications, and its human
     * review comments. Turn trajectories, overrides and ids are not counted. Called only from
     * listTestResultsHistory for its size limit.
     */
    private static long estimateResultSize(AgentReviewResult result) {
        long size = estimatePayloadSize(result.query, result.referenceAnswer, result.expectations, result.conversationGuidance);
        size += estimateStringSize(result.rawQuery);

        if (result.executionResults != null) {
            for (var exec : result.executionResults) {
                size += estimateStringSize(exec.answer);
                size += estimateStringSize(exec.rawResponse);
                size += estimateStringSize(exec.trajectory);

                if (exec.traitOutcomePerTraitId != null) {
                    for (var outcome : exec.traitOutcomePerTraitId.values()) {
                        size += estimateStringSize(outcome.justification());
                    }
                }
            }
        }

        if (result.humanReviews != null) {
            for (var review : result.humanReviews) {
                size += estimateStringSize(review.comment);
            }
        }

        return size;
    }

    /**
     * Column order is the insertTest parameter order that fillInsertTestQuery follows.
     */
    private static class TestTable {
        static final String NAME = "AGENT_REVIEW_TEST";
        static final String ID = "TEST__ID";
        static final String PROJECT_KEY = "TEST__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "TEST__AGENT_REVIEW_ID";
        static final String QUERY = "TEST__QUERY";
        static final String REFERENCE_ANSWER = "TEST__REFERENCE_ANSWER";
        static final String EXPECTATIONS = "TEST__EXPECTATIONS";
        static final String HITL_VALIDATION_POLICY = "TEST__HITL_VALIDATION_POLICY";
        static final String MODE = "TEST__MODE";
        static final String CONVERSATION_GUIDANCE = "TEST__CONVERSATION_GUIDANCE";
        static final String MAX_TURNS = "TEST__MAX_TURNS";
        static final String CREATION_TIMESTAMP = "TEST__CREATION_TIMESTAMP";
        static final String CREATED_BY = "TEST__CREATED_BY";
        static final String LAST_MODIFIED_TIMESTAMP = "TEST__LAST_MODIFIED_TIMESTAMP";
        static final String LAST_MODIFIED_BY = "TEST__LAST_MODIFIED_BY";
        static final SchemaColumn[] TABLE_COLUMNS = {
                new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(QUERY, Type.STRING),
                new SchemaColumn(REFERENCE_ANSWER, Type.STRING),
                new SchemaColumn(EXPECTATIONS, Type.STRING),
                new SchemaColumn(HITL_VALIDATION_POLICY, Type.STRING),
                new SchemaColumn(MODE, Type.STRING),
                new SchemaColumn(CONVERSATION_GUIDANCE, Type.STRING),
                new SchemaColumn(MAX_TURNS, Type.INT),
                new SchemaColumn(CREATION_TIMESTAMP, Type.BIGINT),
                new SchemaColumn(CREATED_BY, Type.STRING),
                new SchemaColumn(LAST_MODIFIED_TIMESTAMP, Type.BIGINT),
                new SchemaColumn(LAST_MODIFIED_BY, Type.STRING)};
        static final String[] PRIMARY_KEY_COLUMNS = {ID, PROJECT_KEY};
        /**
         * Index on review, project and creation time, matching the per-review test listings.
         */
        static final String[] TEST_INDEX_KEYS = {AGENT_REVIEW_ID, PROJECT_KEY, CREATION_TIMESTAMP};
    }

    /**
     * Tests of one review, newest first.
     */
    private final String listTests = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE "
            + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=? ORDER BY "
            + quote(TestTable.CREATION_TIMESTAMP) + " DESC";
    /**
     * :testIds: is a literal marker that streamTests replaces with a comma-separated list of
     * quoted ids before preparing the statement.
     */
    private final String listSelectedTests = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=? AND "
            + quote(TestTable.ID) + " IN(:testIds:) ORDER BY " + quote(TestTable.CREATION_TIMESTAMP) + " DESC";
    private final String countTests = "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=?";
    /**
     * One row per stored mode value, with its count in the column aliased COUNT.
     */
    private final String countTestByModes = "SELECT " + quote(TestTable.MODE) + ", COUNT(*) AS COUNT FROM "
            + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND "
            + quote(TestTable.AGENT_REVIEW_ID) + "=? GROUP BY " + quote(TestTable.MODE);
    private final String listTestIdsAndModes = "SELECT " + quote(TestTable.ID) + ", " + quote(TestTable.MODE) + " FROM "
            + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND "
            + quote(TestTable.AGENT_REVIEW_ID) + "=?";

    /**
     * Groups a review's test ids by mode; every mode has an entry, empty when no test uses it.
     * Missing or unknown stored modes count under the default mode.
     */
    @NullMarked
    public Map<AgentReviewTestMode, List<String>> listTestIdsByModes(String projectKey, String agentReviewId) throws SQLException{
        Map<AgentReviewTestMode, List<String>> ret = new HashMap<>();
        for (AgentReviewTestMode mode : AgentReviewTestMode.values()){
            ret.put(mode, new ArrayList<>());
        }
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, listTestIdsAndModes);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.execute();

            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    AgentReviewTestMode mode = Enums.find(AgentReviewTestMode.class, rs.getString("TEST__MODE"))
                            .orElseGet(AgentReviewTestMode::getDefault);
                    String id = rs.getString("TEST__ID");
                    ret.get(mode).add(id);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the tests among the given ids that exist in the project and belong to the given
     * review, in input order; the rest are skipped. Runs one lookup query per id.
     */
    @NullMarked
    public List<AgentReviewTest> getExistingTests(String projectKey, String agentReviewId, List<String> testIdsToCheck) throws SQLException {
        List<AgentReviewTest> ret = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            for (String testId : testIdsToCheck){
                AgentReviewTest test = getTest(conn, projectKey, testId );
                if (test != null && Objects.equals(test.agentReviewId, agentReviewId)){
                    ret.add(test);
                }
            }
        }
        return ret;
    }

    /**
     * Creates one test with a generated id, stamps creation time and author with no last-modified
     * values, commits, and returns the stored row.
     */
    public AgentReviewTest createTest(
            String userLogin,
            String projectKey,
            String agentReviewId,
            @Nullable String query,
            @Nullable String referenceAnswer,
            @Nullable String expectations,
            AgentReviewHitlValidationPolicy hitlValidationPolicy,
            AgentReviewTestMode mode,
            @Nullable String conversationGuidance,
            @Nullable Integer maxTurns) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            long timeMillis = System.currentTimeMillis();
            String testId = generateId();
            PreparedStatement ps = getPreparedStatement(conn, insertTest);
            fillInsertTestQuery(ps, testId, projectKey, agentReviewId, query, referenceAnswer, expectations, hitlValidationPolicy, mode,
                    conversationGuidance, maxTurns, timeMillis, userLogin);
            ps.execute();
            conn.commit();
            return getTest(conn, projectKey, testId);
        }
    }

    /**
     * Creates each test under a new id, ignoring any id on the input, in the test's own project
     * and review; a test without a policy gets defaultHitlValidationPolicy. All inserts share one
     * commit at the end, and the stored rows are returned in input order.
     */
    public List<AgentReviewTest> createTests(String userLogin, List<AgentReviewTest> tests, AgentReviewHitlValidationPolicy defaultHitlValidationPolicy) throws SQLException {
        List<AgentReviewTest> createdTests = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTest test : tests) {
                long timeMillis = System.currentTimeMillis();
                String testId = generateId();
                PreparedStatement ps = getPreparedStatement(conn, insertTest);
                AgentReviewHitlValidationPolicy testHitlValidationPolicy = test.hitlValidationPolicy == null ? defaultHitlValidationPolicy : test.hitlValidationPolicy;
                fillInsertTestQuery(ps, testId, test.projectKey, test.agentReviewId, test.query, test.referenceAnswer, test.expectations, testHitlValidationPolicy, test.mode,
                        test.conversationGuidance, test.maxTurns, timeMillis, userLogin);
                ps.execute();
                createdTests.add(getTest(conn, test.projectKey, testId));
            }
            conn.commit();
        }
        return createdTests;
    }

    /**
     * Consumes the iterator once, forces each test into projectKey, groups tests into batches
     * bounded by count and estimated payload size, and saves each batch with its own connection
     * and commit. A test whose id already exists in the project is updated, otherwise inserted
     * under that id. An SQLException is rethrown wrapped, and batches saved earlier stay
     * committed.
     */
    public void createOrUpdateTestsFromJson(
            String user,
            String projectKey,
            Iterator<AgentReviewTest> testsIterator) {
        int maxBatchCount = DKUApp.getParams().getIntParam("dku.agentreview.batching.maxCount", 100);
        long maxBatchSize = DKUApp.getParams().getLongParam("dku.agentreview.batching.maxSize", 10_000_000);

        Flux.fromIterable(() -> testsIterator)
                .map(test -> {
                    test.projectKey = projectKey;
                    return test;
                })
                .bufferUntil(new Predicate<>() {
                    long currentSize = 0;
                    int currentCount = 0;

                    @Override
                    public boolean test(AgentReviewTest test) {
                        long size = AgentReviewInternalDB.estimatePayloadSize(test.query, test.referenceAnswer, test.expectations, test.conversationGuidance);
                        // A test joins the current batch while it holds fewer than maxBatchCount
                        // tests and the size stays within maxBatchSize, or when the batch is
                        // empty. Example with maxBatchSize 100 and sizes 60, 30, 20: 60 and 30
                        // join (total 90), 20 would make 110, so it starts a new batch.
                        if (currentCount < maxBatchCount && (currentSize + size <= maxBatchSize || currentCount <= 0)) {
                            currentSize += size;
                            currentCount += 1;
                            return false;
                        } else {
                            // The counters restart with this test alone, since it opens the next
                            // batch.
                            currentSize = size;
                            currentCount = 1;
                            return true;
                        }
                    }
                }, true)
                .doOnNext(batch -> {
                    try {
                        // Each batch opens its own connection and commits on its own.
                        saveBatchOfTests(user, projectKey, batch);
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                })
                .blockLast();
    }

    /**
     * Upserts each test of a batch by id within the project, then commits the batch once.
     */
    private void saveBatchOfTests(String user, String projectKey, List<AgentReviewTest> batch) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTest test : batch) {
                logger.trace(() -> "Processing test %s".formatted(test.id));
                AgentReviewTest existingTest = getTest(conn, projectKey, test.id);
                if (existingTest == null) {
                    createTestWithFixedId(conn, user, test);
                } else {
                    updateTest(conn, user, test);
                }
            }
            conn.commit();
        }
    }

    /**
     * Inserts with the caller's id instead of a generated one, so imported tests keep their ids.
     */
    private void createTestWithFixedId(DSSDBConnection conn, String userLogin, AgentReviewTest test) throws SQLException {
        long timeMillis = System.currentTimeMillis();
        PreparedStatement ps = getPreparedStatement(conn, insertTest);
        fillInsertTestQuery(ps, test.id, test.projectKey, test.agentReviewId, test.query, test.referenceAnswer, test.expectations, test.hitlValidationPolicy, test.mode,
                test.conversationGuidance, test.maxTurns, timeMillis, userLogin);
        ps.execute();
    }

    /**
     * Binds all 14 insertTest parameters in TestTable.TABLE_COLUMNS order; last-modified time and
     * author are always NULL on insert. Policy and mode must be non-null, since their names are
     * bound.
     */
    private static void fillInsertTestQuery(
            PreparedStatement ps,
            String testId,
            String projectKey,
            String agentReviewId,
            String query,
            String referenceAnswer,
            String expectations,
            AgentReviewHitlValidationPolicy hitlValidationPolicy,
            AgentReviewTestMode mode,
            String conversationGuidance,
            Integer maxTurns,
            long timeMillis,
            String userLogin
            ) throws SQLException {
        int i = 0;
        ps.setString(++i, testId);
        ps.setString(++i, projectKey);
        ps.setString(++i, agentReviewId);
        ps.setString(++i, query);
        ps.setString(++i, referenceAnswer);
        ps.setString(++i, expectations);
        ps.setString(++i, hitlValidationPolicy.name());
        ps.setString(++i, mode.name());
        setNullableString(ps, ++i, conversationGuidance);
        setNullableInt(ps, ++i, maxTurns);
        ps.setLong(++i, timeMillis);
        ps.setString(++i, userLogin);
        ps.setNull(++i, Types.BIGINT);
        ps.setNull(++i, Types.VARCHAR);
    }

    /**
     * Imports tests from a dataset by pushing its selected rows into a CreateTestProcessorOutput
     * that inserts them on one connection. Errors are not thrown: they are logged, the processor
     * is cancelled, and the message is returned in result.error with createdTestIds left unset.
     * Batches committed before the error stay in the database.
     */
    public AgentReviewCreateTestsFromDatasetResult createTestsFromDataset(
            AuthCtx user,
            Dataset dataset,
            String projectKey,
            String agentReviewId,
            String userLogin,
            AgentReviewCreateTestsFromDatasetRequest request,
            AgentReviewHitlValidationPolicy defaultHitlValidationPolicy,
            Integer defaultMaxTurns) throws Exception {
        AgentReviewCreateTestsFromDatasetResult result = new AgentReviewCreateTestsFromDatasetResult();
        CreateTestProcessorOutput processorOutput = null;
        try(DSSDBConnection conn = acquireConnection()) {
            processorOutput = new CreateTestProcessorOutput(conn, request.modeColumn, request.queryColumn, request.referenceAnswerColumn, request.expectationsColumn, request.hitlValidationPolicyColumn, defaultHitlValidationPolicy, request.conversationGuidanceColumn, request.maxTurnsColumn, defaultMaxTurns, projectKey, agentReviewId, userLogin);
            StreamColumnFactory cf = new StreamColumnFactory();
            processorOutput.init(cf);

            UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(user, dataset, processorOutput, cf, new StreamRowFactory());
            StreamableDatasetSelection selection = new StreamableDatasetSelection();
            selection.samplingMethod = request.samplingMethod;
            // A null maxRecords becomes -1 and a null latestPartitionsN becomes 0 in the
            // selection.
            selection.maxRecords = request.maxRecords == null ? -1 : request.maxRecords;
            selection.partitionSelectionMethod = request.partitionSelectionMethod;
            selection.selectedPartitions = request.selectedPartitions;
            selection.latestPartitionsN = request.latestPartitionsN == null ? 0 : request.latestPartitionsN;
            pusher.setDatasetSelection(selection);
            pusher.push();

            // lastRowEmitted flushes and commits the final batch; the created ids are read only
            // after it succeeds.
            processorOutput.lastRowEmitted();
            result.createdTestIds = processorOutput.getCreatedTestIds();
        } catch (Throwable e) {
            logger.error("Failed to create tests from dataset in Agent Review database", e);
            if (processorOutput != null) {
                processorOutput.cancel();
            }
            result.error = ExceptionUtils.getMessageWithCauses(e);
        }
        return result;
    }

    public AgentReviewTest getTest(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getTest(conn, projectKey, testId);
        }
    }

    /**
     * Deletes one test after checking that it exists; its results are kept, which is how
     * streamHeatmap meets results of deleted tests.
     */
    public void deleteTest(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryTest(conn, projectKey, testId);
            PreparedStatement psReview = getPreparedStatement(conn, deleteTest);
            psReview.setString(1, projectKey);
            psReview.setString(2, testId);
            psReview.execute();
            conn.commit();
        }
    }

    /**
     * Each id is checked inside the loop, so a blank or unknown id throws after earlier deletes
     * have executed but before the commit.
     */
    public void deleteTests(String projectKey, List<String> testIds) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            // Single tx: either everything is deleted or nothing and error is risen
            for (String testId : testIds) {
                Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");
                getMandatoryTest(conn, projectKey, testId);
                PreparedStatement psReview = getPreparedStatement(conn, deleteTest);
                psReview.setString(1, projectKey);
                psReview.setString(2, testId);
                psReview.execute();
            }
            conn.commit();
        }
    }

    /**
     * Checks the test exists, updates its editable fields and last-modified stamp, commits, and
     * returns the stored row.
     */
    public AgentReviewTest updateTest(String userLogin, AgentReviewTest testToUpdate) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryTest(conn, testToUpdate.projectKey, testToUpdate.id);
            updateTest(conn, userLogin, testToUpdate);
            conn.commit();
            return getTest(conn, testToUpdate.projectKey, testToUpdate.id);
        }
    }

    /**
     * Sets every editable field from the object, so null text fields clear stored values; id and
     * project key are the last two parameters, for the WHERE clause.
     */
    private void updateTest(DSSDBConnection conn, String userLogin, AgentReviewTest testToUpdate) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, updateTest);
        int i = 0;
        ps.setString(++i, testToUpdate.query);
        ps.setString(++i, testToUpdate.referenceAnswer);
        ps.setString(++i, testToUpdate.expectations);
        ps.setString(++i, testToUpdate.hitlValidationPolicy.name());
        ps.setString(++i, testToUpdate.mode.name());
        setNullableString(ps, ++i, testToUpdate.conversationGuidance);
        setNullableInt(ps, ++i, testToUpdate.maxTurns);
        ps.setString(++i, userLogin);
        ps.setLong(++i, System.currentTimeMillis());
        ps.setString(++i, testToUpdate.id);
        ps.setString(++i, testToUpdate.projectKey);
        ps.execute();
    }

    /**
     * Returns null when no test matches the project and id.
     */
    private AgentReviewTest getTest(DSSDBConnection conn, String projectKey, String testId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getTest);
        ps.setString(1, projectKey);
        ps.setString(2, testId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                AgentReviewTest test = readTest(rs);
                return test;
            }
            return null;
        }
    }

    /**
     * Throws InvalidParameterException for an unknown test.
     */
    private @NonNull AgentReviewTest getMandatoryTest(DSSDBConnection conn, String projectKey, String testId) throws SQLException {
        AgentReviewTest test = getTest(conn, projectKey, testId);
        if (test == null) {
            throw new InvalidParameterException("Test with id %s does not exist in project %s".formatted(testId, projectKey));
        }
        return test;
    }

    /**
     * A missing or unknown mode falls back to the default mode; a missing or unknown validation
     * policy is then derived from the mode, ACCEPT for MULTI_TURN_LLM_DRIVEN and REJECT otherwise,
     * so the mode has to be read first.
     */
    private static AgentReviewTest readTest(ResultSet rs) throws SQLException {
        AgentReviewTest test = new AgentReviewTest();
        test.id = rs.getString("TEST__ID");
        test.projectKey = rs.getString("TEST__PROJECT_KEY");
        test.agentReviewId = rs.getString("TEST__AGENT_REVIEW_ID");
        test.query = rs.getString("TEST__QUERY");
        test.referenceAnswer = rs.getString("TEST__REFERENCE_ANSWER");
        test.expectations = rs.getString("TEST__EXPECTATIONS");
        test.mode = Enums.find(AgentReviewTestMode.class, rs.getString("TEST__MODE")).orElseGet(AgentReviewTestMode::getDefault);
        test.hitlValidationPolicy = Enums.find(AgentReviewHitlValidationPolicy.class, rs.getString("TEST__HITL_VALIDATION_POLICY")).orElseGet(
                () -> test.mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN ? AgentReviewHitlValidationPolicy.ACCEPT : AgentReviewHitlValidationPolicy.REJECT
        );
        test.conversationGuidance = rs.getString("TEST__CONVERSATION_GUIDANCE");
        test.maxTurns = rs.getObject("TEST__MAX_TURNS", Integer.class);
        test.creationTimestamp = rs.getLong("TEST__CREATION_TIMESTAMP");
        test.createdBy = rs.getString("TEST__CREATED_BY");
        test.lastModifiedTimestamp = rs.getLong("TEST__LAST_MODIFIED_TIMESTAMP");
        test.lastModifiedBy = rs.getString("TEST__LAST_MODIFIED_BY");
        return test;
    }
    private final String getTest = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE "
            + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.ID) + "=?";
    private final String insertTest = InsertQueryBuilder.insertInto(resolveTable(TestTable.NAME))
            .addColumns(TestTable.TABLE_COLUMNS).toSQL(getDialect());
    /**
     * Parameters follow the SET list in order, then test id and project key.
     */
    private final String updateTest = "UPDATE " + getQuotedFullResolvedTableName(TestTable.NAME) + " SET "
            + quote(TestTable.QUERY) + "=? ," + quote(TestTable.REFERENCE_ANSWER) + "=? ," + quote(TestTable.EXPECTATIONS)
            + "=? ," + quote(TestTable.HITL_VALIDATION_POLICY) + "=? ," + quote(TestTable.MODE) + "=? ,"
            + quote(TestTable.CONVERSATION_GUIDANCE) + "=? ," + quote(TestTable.MAX_TURNS) + "=? ,"
            + quote(TestTable.LAST_MODIFIED_BY) + "=? ," + quote(TestTable.LAST_MODIFIED_TIMESTAMP) + "=? WHERE "
            + quote(TestTable.ID) + "=? AND " + quote(TestTable.PROJECT_KEY) + "=?";
    private final String deleteTestsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(TestTable.NAME))
            .withParameterizedEqualWheres(TestTable.PROJECT_KEY).withParameterizedEqualWheres(TestTable.AGENT_REVIEW_ID)
            .toSql(getDialect());
    private final String deleteTest = DeleteQueryBuilder.deleteFrom(resolveTable(TestTable.NAME))
            .withParameterizedEqualWheres(TestTable.PROJECT_KEY).withParameterizedEqualWheres(TestTable.ID)
            .toSql(getDialect());

    /**
     * Passes each id through quoteString and joins the results with commas, ready to be placed
     * inside IN(...).
     */
    private String getIdsAsINString(@NonNull List<String> ids) {
        return StringUtils.join(ids.stream().map(this::quoteString).toList(), ",");
    }

    /**
     * Returns a {@link Flux} of all tests defined for a given agent review, from the most recently created one to the oldest one
     */
    public Flux<AgentReviewTest> streamTests(String projectKey, String agentReviewId, @Nullable List<String> testIds) {
        // Here the connection is opened inside the Flux.using supplier, so nothing touches the
        // database until subscription and each subscription opens its own connection. A null or
        // empty testIds lists all tests of the review.
        return Flux.using(() -> {
                    DSSDBConnection conn = acquireConnection();
                    PreparedStatement ps;
                    ResultSet rs;

                    try {
                    if (CollectionUtils.isEmpty(testIds)) {
                        ps = getPreparedStatement(conn,listTests);
                        ps.setString(1, projectKey);
                        ps.setString(2, agentReviewId);
                    } else {
                        // The marker is replaced by the quoted ids; project key and review id stay
                        // bound parameters.
                        ps = getPreparedStatement(conn,listSelectedTests.replace(":testIds:", getIdsAsINString(testIds)));
                        ps.setString(1, projectKey);
                        ps.setString(2, agentReviewId);
                    }
                    rs = ps.executeQuery();
                    } catch (final Throwable t) {
                        // If preparing or executing fails the bundle is never created, so the
                        // connection is closed here before rethrowing.
                        conn.close();
                        throw t;
                    }
                    return new AgentReviewDBResourceBundle(conn, rs);
                },
                resource -> generateFlux(resource.resultSet, AgentReviewInternalDB::readTest),
                AgentReviewDBResourceBundle::closeResources);
    }

    /**
     * Number of tests of a review; 0 if the count row is missing.
     */
    public int countTests(String projectKey, String agentReviewId) throws SQLException{
        int nbRuns = 0;

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn,countTests);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    nbRuns = rs.getInt(1);
                }
            }
        }

        return nbRuns;
    }

    /**
     * Every mode starts at 0 so the map has an entry for each. When several stored values resolve
     * to the default mode, put keeps the count of the last one read rather than their sum.
     */
    @NullMarked
    public Map<AgentReviewTestMode, Integer> countTestByModes(String projectKey, String agentReviewId) throws SQLException {
        Map<AgentReviewTestMode, Integer> ret = new HashMap<>();

        for (AgentReviewTestMode mode : AgentReviewTestMode.values()) {
            ret.put(mode, 0);
        }

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn,countTestByModes);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.execute();

            try (ResultSet rs = ps.getResultSet() ) {
                while (rs.next()) {
                    // default mode if no match for database string
                    AgentReviewTestMode mode = Enums.find(AgentReviewTestMode.class, rs.getString(TestTable.MODE)).orElseGet(AgentReviewTestMode::getDefault);
                    // COUNT is the alias given in countTestByModes.
                    int count  = rs.getInt("COUNT");
                    ret.put(mode, count);
                }
            }
        }
        return ret;
    }

    /**
     * Returns all {@link AgentReviewTestOverview} of a given agent review, ordered by test creation time from the oldest one to the most recent one
     */
    public Flux<AgentReviewTestOverview> streamTestOverviews(String projectKey, String agentReviewId) throws SQLException {
        // Sub-query (another select) to use for JOIN specific fields with tables
        // - extracts the most recent result for each test
        SelectQueryBuilder lastRunQb = new SelectQueryBuilder();
        // The subquery finds, per test and project, the creation time of the newest result; the
        // main query then joins the result whose timestamp equals it.
        lastRunQb.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
        lastRunQb.select("RESULT__TEST_ID", "filter_test_id");
        lastRunQb.select("RESULT__PROJECT_KEY", "filter_project_key");
        lastRunQb.select(EBF.col("RESULT__CREATION_TIMESTAMP").max(), "max_ts");
        lastRunQb.group("RESULT__TEST_ID");
        lastRunQb.group("RESULT__PROJECT_KEY");

        // Main query with joins between needed tables to present the whole test overview
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        queryBuilder.select("*");
        queryBuilder.from(resolveTable(TestTable.NAME), "AGENT_REVIEW_TEST");

        final String filterAlias = "latest_run_filter";
        queryBuilder.join(lastRunQb, QueryAst.JoinType.LEFT, filterAlias)
                .on(EBF.col(TestTable.ID).eq(EBF.col(filterAlias, "filter_test_id")))
                .on(EBF.col(TestTable.PROJECT_KEY).eq(EBF.col(filterAlias, "filter_project_key")));

        // Left joins keep tests that have never run; their result columns are all null.
        queryBuilder.join(resolveTable("AGENT_REVIEW_RESULT"), QueryAst.JoinType.LEFT)
                .on(EBF.col(TestTable.ID).eq(EBF.col("RESULT__TEST_ID"))
                        .and(EBF.col(TestTable.PROJECT_KEY).eq(EBF.col("RESULT__PROJECT_KEY")))
                        .and(EBF.col("RESULT__CREATION_TIMESTAMP").eq(EBF.col(filterAlias, "max_ts"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT)
                .on(EBF.col("RESULT__RUN_ID").eq(EBF.col("RUN__ID"))
                        .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY")))
                        .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT)
                .on(EBF.col("RESULT__ID").eq(EBF.col("EXECUTION_RESULT__RESULT_ID"))
                        .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));
        queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT)
                .on(EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID"))
                        .and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT)
                .on(EBF.col("RESULT__ID").eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID"))
                        .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT)
                .on(EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col("RESULT__ID"))
                        .and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));

        queryBuilder.where(EBF.parameterizedColumnOperation(TestTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation(TestTable.AGENT_REVIEW_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        // Ordering by test creation time then id keeps each test's rows adjacent for
        // bufferUntilChanged on the test id.
        queryBuilder.order(TestTable.CREATION_TIMESTAMP, QueryAst.OrderType.ASC);
        // Allow for consistent ordering in case of collisions on creation timestamp
        queryBuilder.order(TestTable.ID, QueryAst.OrderType.ASC);

        // not using the try-with-resources construct here since we do not close the connections opened in the try block, but handle it by ourselves.
        DSSDBConnection conn = acquireConnection();

        Map<String, List<AgentReviewTrait>> traitsPerRun;
        ResultSet rs;

        try {
            // Definitions for every run of the review are loaded up front, since the latest
            // results of different tests can come from different runs.
            traitsPerRun = listTraitDefinitionPerRun(conn, projectKey, agentReviewId);

            PreparedStatement ps = getPreparedStatement(conn,queryBuilder.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);

            rs = ps.executeQuery();
        } catch (SQLException e) {
            logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
            // Supplier is not called so the approach with the "using" function does not close resources.
            // When getting to this point manual closing must be done.
            conn.close();
            throw e;
        } catch (Throwable t) {
            logger.errorV(t, "Could not retrieve test overviews for agent review %s in project %s", agentReviewId, projectKey);
            conn.close();
            throw t;
        }

        // Rows are grouped by test id, and each group becomes one overview.
        return Flux.using(
                () -> new AgentReviewDBResourceBundle(conn, rs),
                resource -> generateFlux(resource.resultSet, this::readTestResultRow),
                AgentReviewDBResourceBundle::closeResources)
            .bufferUntilChanged(row -> row.test.id)
            .map(rows -> consolidateTestOverviews(rows, traitsPerRun));
    }

    /**
     * A test row with its result parts, or null parts when the test has no result.
     */
    private record TestResultRow (AgentReviewTest test, ResultRow resultComponents) {}

    /**
     * RESULT__ID is null when the left joins found no result, and then no result columns are read.
     */
    private TestResultRow readTestResultRow(ResultSet rs) throws SQLException {
        var test = readTest(rs);
        var resultId = rs.getString("RESULT__ID");
        ResultRow resultRow = null;
        if (resultId != null) {
            resultRow = readFullResult(rs);
        }
        return new TestResultRow(test, resultRow);
    }

    /**
     * Builds an overview from one test's rows: the test from the first row and, if any row carries
     * result parts, the consolidated latest result using its run's definitions. Turn trajectories
     * are not loaded.
     */
    private AgentReviewTestOverview consolidateTestOverviews(List<TestResultRow> rows, Map<String, List<AgentReviewTrait>> traitsPerRun) {
        if (rows.isEmpty()) {
            return null;
        }

        var overview = new AgentReviewTestOverview();
        overview.test = rows.get(0).test;

        // Filter out rows with missing results fields which might occur if the test has no result (no execution yet)
        // or, more rarely, because the result was deleted
        List<ResultRow> resultRows = rows.stream()
                .map(TestResultRow::resultComponents)
                .filter(Objects::nonNull)
                .toList();

        if(!resultRows.isEmpty()) {
            // Definitions come from the run of that latest result; an unknown run gives an empty
            // list.
            List<AgentReviewTrait> traits = traitsPerRun.getOrDefault(resultRows.get(0).baseResult.runId, Collections.emptyList());
            overview.lastRunResult = consolidateFullResults(resultRows, traits).agentReviewResult;
        }
        return overview;
    }

    /** State shared while copying one agent review into another: maps source ids to their copies. */
    private static final class AgentReviewCopyContext {
        private final String projectKey;
        private final String sourceAgentReviewId;
        private final String targetAgentReviewId;
        /**
         * Source test id to copied test id; lookups fall back to the source id when there is no
         * entry.
         */
        private final Map<String, String> testIdMap = new HashMap<>();
        /**
         * Source result id to copied result id, kept for the whole copy.
         */
        private final Map<String, String> resultIdMap = new HashMap<>();
        /**
         * Source execution id to copied id for the current run only; copyRunsAndRelatedData clears
         * it after each run.
         */
        private final Map<String, String> executionResultIdMap = new HashMap<>();

        private AgentReviewCopyContext(String projectKey, String sourceAgentReviewId, String targetAgentReviewId) {
            this.projectKey = projectKey;
            this.sourceAgentReviewId = sourceAgentReviewId;
            this.targetAgentReviewId = targetAgentReviewId;
        }
    }

    // This class is in charge of processing test import
    public class CreateTestProcessorOutput extends OutputWriter {

        /**
         * Borrowed from createTestsFromDataset, whose try block closes it; lastRowEmitted and
         * cancel set it to null once they have committed or rolled back.
         */
        private DSSDBConnection connection;

        // User-Column mappings
        private final String modeColumnName;
        private final String queryColumnName;
        private final String referenceAnswerColumnName;
        private final String expectationsColumnName;
        private final String hitlValidationPolicyColumnName;
        private final String conversationGuidanceColumnName;
        private final String maxTurnsColumnName;
        private final AgentReviewHitlValidationPolicy defaultHitlValidationPolicy;
        private final Integer defaultMaxTurns;

        private final String projectKey;
        private final String agentReviewId;

        private final String userLogin;

        // A batch is full when one of these limits is reached:
        // - 100 rows (default)
        // - 10 MB of estimated payload (default)
        private final int maxBatchCount;
        private final long maxBatchSize;

        // Column objects
        private Column modeColumn;
        private Column queryColumn;
        private Column referenceAnswerColumn;
        private Column expectationsColumn;
        private Column hitlValidationPolicyColumn;
        private Column conversationGuidanceColumn;
        private Column maxTurnsColumn;
        /**
         * Decided in init from the dialect and the driver metadata, as insertResultTurns does.
         */
        private boolean supportBatchUpdates;

        private PreparedStatement ps;
        private ComputeResourceUsage cru;

        /**
         * Rows added since the last flush and their estimated payload; both reset when a batch is
         * flushed.
         */
        private int rowsInBatch = 0;
        private long currentBatchSize = 0;
        /**
         * Counts inserted rows and doubles as the index in generated ids, so ids from the same
         * millisecond still differ.
         */
        private int importedRows = 0;
        /**
         * Rows skipped because their query was blank.
         */
        private int skippedRows = 0;
        private final List<String> createdTestIds = new ArrayList<>();

        /**
         * Stores the column names, falling back to the agent review default when no default policy
         * is given, and reads the batch limits once.
         */
        public CreateTestProcessorOutput(DSSDBConnection connection, String modeColumn, String queryColumn, String referenceAnswerColumn, String expectationsColumn, String hitlValidationPolicyColumn, AgentReviewHitlValidationPolicy defaultHitlValidationPolicy, String conversationGuidanceColumn, String maxTurnsColumn, Integer defaultMaxTurns, String projectKey, String agentReviewId, String userLogin) {
            this.connection = connection;
            this.modeColumnName = modeColumn;
            this.queryColumnName = queryColumn;
            this.referenceAnswerColumnName = referenceAnswerColumn;
            this.expectationsColumnName = expectationsColumn;
            this.hitlValidationPolicyColumnName = hitlValidationPolicyColumn;
            this.defaultHitlValidationPolicy = defaultHitlValidationPolicy == null ? AgentReview.DEFAULT_HITL_VALIDATION_POLICY : defaultHitlValidationPolicy;
            this.conversationGuidanceColumnName = conversationGuidanceColumn;
            this.maxTurnsColumnName = maxTurnsColumn;
            this.defaultMaxTurns = defaultMaxTurns;
            this.projectKey = projectKey;
            this.agentReviewId = agentReviewId;
            this.userLogin = userLogin;

            maxBatchCount = DKUApp.getParams().getIntParam("dku.agentreview.batching.maxCount", 100);
            maxBatchSize = DKUApp.getParams().getLongParam("dku.agentreview.batching.maxSize", 10_000_000L);
        }

        public List<String> getCreatedTestIds() {
            return createdTestIds;
        }

        /**
         * Resolves the column handles (the query always, the others only when named), decides
         * batching, prepares the insert once and starts resource-usage reporting; it must run
         * before the first emitRow.
         */
        @Override
        public void init(ColumnFactory cf) throws Exception {
            if (StringUtils.isNotBlank(modeColumnName)) {
                modeColumn = cf.column(modeColumnName);
            }
            queryColumn = cf.column(queryColumnName);
            if (StringUtils.isNotBlank(referenceAnswerColumnName)) {
                referenceAnswerColumn = cf.column(referenceAnswerColumnName);
            }
            if (StringUtils.isNotBlank(expectationsColumnName)) {
                expectationsColumn = cf.column(expectationsColumnName);
            }
            if (StringUtils.isNotBlank(hitlValidationPolicyColumnName)) {
                hitlValidationPolicyColumn = cf.column(hitlValidationPolicyColumnName);
            }
            if (StringUtils.isNotBlank(conversationGuidanceColumnName)) {
                conversationGuidanceColumn = cf.column(conversationGuidanceColumnName);
            }
            if (StringUtils.isNotBlank(maxTurnsColumnName)) {
                maxTurnsColumn = cf.column(maxTurnsColumnName);
            }

            SQLConnectionProvider.SQLConnectionWrapper connectionWrapper = connection.getConn();
            SQLConnectionProvider.SQLConnectionData connectionData = connectionWrapper.getConnectionData();
            SQLDialect dialect = connectionData.getDialect();
            supportBatchUpdates = (dialect.supportsBatchUpdates(connectionData) && connectionWrapper.getMetaData().supportsBatchUpdates());

            ps = getPreparedStatement(connection, insertTest);

            cru = SQLComputeResourceUsage.startSQLQuery(connectionWrapper, insertTest, true);
        }

        /**
         * Turns one dataset row into a test: a blank query is counted and skipped; mode comes from
         * the mode column or the default; policy and max turns are inferred from the mode. A full
         * batch is flushed and committed before the row is added, using the same count and size
         * rule as doInsertResultTurns. The id joins createdTestIds only after the row is added or
         * executed.
         */
        @Override
        public void emitRow(Row row) throws Exception {
            cru.setUpdateCheckingIfMissing(SQLComputeResourceUsage.getUpdateChecking());

            String query = row.get(queryColumn);

            if (StringUtils.isBlank(query)) {
                logger.debug("Row has an empty query statement, skipping it");
                skippedRows++;
                return;
            }

            AgentReviewTest importedTest = new AgentReviewTest();

            importedTest.mode = Enums.find(AgentReviewTestMode.class, modeColumn == null ? null : row.get(modeColumn))
                    .orElseGet(AgentReviewTestMode::getDefault);
            importedTest.query = query;
            importedTest.referenceAnswer = referenceAnswerColumn != null ? row.get(referenceAnswerColumn) : null;
            importedTest.expectations = expectationsColumn != null ? row.get(expectationsColumn) : null;
            importedTest.conversationGuidance = conversationGuidanceColumn != null ? row.get(conversationGuidanceColumn) : null;
            importedTest.hitlValidationPolicy = inferHitlValidationPolicy(row, importedTest.mode);
            importedTest.maxTurns = inferMaxTurns(row, importedTest.mode);
            // sanitize runs before size estimation and binding, so the stored and counted values
            // are the sanitized ones.
            importedTest.sanitize();

            long timeMillis = System.currentTimeMillis();
            // importedRows differs for each added row, so each gets its own index in the id.
            String testId = AgentReviewInternalDB.generateId(importedRows);
            long rowSize = AgentReviewInternalDB.estimatePayloadSize(importedTest.query, importedTest.referenceAnswer, importedTest.expectations, importedTest.conversationGuidance);

            try {
                // && binds tighter than ||, so this reads: the batch holds maxBatchCount rows, or
                // the row would exceed maxBatchSize while the batch is non-empty.
                if (rowsInBatch >= maxBatchCount || currentBatchSize + rowSize > maxBatchSize && rowsInBatch > 0) {
                    // Current batch is full, execute it and start a new one
                    if (supportBatchUpdates) {
                        logger.trace("Executing SQL insert batch ...");
                        ps.executeBatch();
                        ps.clearBatch();
                        cru.updateInsertedRowCountAndCheck(importedRows);
                        logger.trace("SQL insert batch done");
                        logger.trace("imported " + importedRows + " rows, skippedRows=" + skippedRows);
                    }
                    // Committed even without batch support, so direct inserts are also committed
                    // at each batch boundary.
                    connection.commit();
                    rowsInBatch = 0;
                    currentBatchSize = 0;
                }

                AgentReviewInternalDB.fillInsertTestQuery(ps, testId, projectKey, agentReviewId, importedTest.query, importedTest.referenceAnswer, importedTest.expectations, importedTest.hitlValidationPolicy, importedTest.mode, importedTest.conversationGuidance, importedTest.maxTurns, timeMillis, userLogin);

                if (supportBatchUpdates) {
                    ps.addBatch();
                } else {
                    ps.execute();
                    ps.clearParameters();
                }

                currentBatchSize += rowSize;
                rowsInBatch++;
                importedRows++;
            } catch (SQLException e) {
                logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
                throw e;
            }
            createdTestIds.add(testId);
        }

        @Override
        public void lastRowEmitted() throws Exception {
            logger.info("committing, imported " + importedRows + " skippedRows=" + skippedRows);

            if (skippedRows > 0) {
                logger.warn("Encountered " + skippedRows + " rows with empty query that were skipped");
            }

            try {
                // Only the batching path has rows waiting; direct inserts were already executed.
                if (rowsInBatch > 0 && supportBatchUpdates) {
                    try {
                        logger.info("Executing final batch");
                        ps.executeBatch();
                        logger.info("Executed final batch");
                    } catch (SQLException e) {
                        logger.errorV("Failed to execute final batch: %s", ExceptionUtils.getMessageWithSQLNest(e));
                        throw e;
                    }
                }
                // connection is null after an earlier commit here or a cancel, and then nothing is
                // committed again.
                if (connection != null) {
                    connection.commit();
                    connection = null;
                }
            } finally {
                cru.reportCompleteWithRowCount(importedRows);
            }
            logger.info("Transaction done");
        }

        @Override
        public void cancel() throws Exception {
            if (cru != null) {
                cru.reportCompleteNoFail();
            }
            logger.info("Aborting transaction");
            if (connection != null) {
                // In auto-commit mode each statement is already committed, so there is nothing to
                // roll back.
                if (!connection.getConn().getAutoCommit()) {
                    logger.info("Executing rollback");
                    connection.rollback();
                }
                connection = null;
            }
        }

        @Override
        public long writtenBytes() throws IOException {
            return 0;
        }

        /**
         * SINGLE_TURN tests get no max turns. Otherwise a finite, positive column value is used,
         * truncated and capped at 50; a missing column or a NaN, zero or negative value uses the
         * default. Examples: 7.9 gives 7, 120 gives 50, -3 gives the default, and 0.5 passes the
         * check and truncates to 0.
         */
        private Integer inferMaxTurns(Row row, AgentReviewTestMode mode) {
            if (mode == AgentReviewTestMode.SINGLE_TURN) {
                return null;
            }
            if (maxTurnsColumn == null) {
                return defaultMaxTurns;
            }
            double asDouble = row.getAsDoubleOrNaN(maxTurnsColumn);
            if (!Double.isFinite(asDouble) || asDouble <= 0.) {
                return defaultMaxTurns;
            }
            return Math.min((int) asDouble, 50);
        }

        /**
         * MULTI_TURN_LLM_DRIVEN always gets ACCEPT whatever the column says; other modes read the
         * column and fall back to the default when the column is absent, the cell blank, or the
         * value not a known policy name.
         */
        private AgentReviewHitlValidationPolicy inferHitlValidationPolicy(Row row, AgentReviewTestMode mode) {
            if (mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN) {
                return AgentReviewHitlValidationPolicy.ACCEPT;
            }

            if (hitlValidationPolicyColumn == null) {
                return defaultHitlValidationPolicy;
            }

            String hitlValidationPolicyCellValue = row.get(hitlValidationPolicyColumn);
            if (StringUtils.isBlank(hitlValidationPolicyCellValue)) {
                return defaultHitlValidationPolicy;
            }

            return Enums.find(AgentReviewHitlValidationPolicy.class, hitlValidationPolicyCellValue)
                    .orElse(defaultHitlValidationPolicy);
        }
    }

    /**
     * Ids of all tests of a review in the order the database returns them, since listTestIds has
     * no ORDER BY.
     */
    public List<String> listTestIds(String projectKey, String agentReviewId) throws SQLException {
        List<String> ret = new ArrayList<>();
        try(DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, listTestIds);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.execute();
            try(ResultSet rs = ps.getResultSet()) {
                while(rs.next()) {ret.add(rs.getString(TestTable.ID));}
            }
        }
        return ret;
    }

    /**
     * Keeps the ids that exist in the project, in input order, with one lookup per id; unlike
     * getExistingTests it does not check the review.
     */
    public List<String> getExistingTestIds(String projectKey, List<String> testIdsToCheck) throws SQLException {
        List<String> ret = new ArrayList<>();
        try(DSSDBConnection conn = acquireConnection()) {
            for(String testId: testIdsToCheck) {
                AgentReviewTest test = getTest(conn, projectKey, testId);
                if(test != null) {
                    ret.add(test.id);
                }
            }
        }
        return ret;
    }
    /**
     * Selects only the id column, which listTestIds reads by name.
     */
    private final String listTestIds = "SELECT " + quote(TestTable.ID) + " FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=?";

}
