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

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    /**
     * baseResult is always present. The other components may be null when the matching left join
     * found no row.
     */
    private record ResultRow(String resultId, @NonNull AgentReviewResult baseResult,
                             AgentReviewExecutionResult execution, AgentReviewTraitOutcome traitOutcome,
                             AgentReviewTraitOverride traitOverride, AgentReviewHumanReview humanReview) {}

    /**
     * The bundle of objects needed to access information from the Agent Review database and properly release
     * resources when stream is closed.
     */
    public static class AgentReviewDBResourceBundle {
        DSSDBConnection conn;
        ResultSet resultSet;

        public AgentReviewDBResourceBundle(DSSDBConnection conn, ResultSet resultSet) {
            super();
            this.conn = conn;
            this.resultSet = resultSet;
        }

        /**
         * The result set is closed before its connection. Each close sits in its own try, so a
         * failure closing the result set still lets the connection close. Errors are logged, not
         * thrown, and null members are skipped.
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
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();
    private static final int SCHEMA_VERSION = 4;
    private static final String DB_NAME = "agent-review";

    public static final String MAX_BATCH_COUNT_KEY = "dku.agentreview.batching.maxCount";
    public static final int MAX_BATCH_COUNT_DEFAULT = 100;
    public static final String MAX_BATCH_SIZE_KEY = "dku.agentreview.batching.maxSize";
    /**
     * 10,000,000 is a decimal figure, unlike the history limit below.
     */
    public static final long MAX_BATCH_SIZE_DEFAULT = 10_000_000L;
    public static final String MAX_HISTORY_COUNT_KEY = "dku.agentreview.historydetails.maxCount";
    public static final int MAX_HISTORY_COUNT_DEFAULT = 500;
    public static final String MAX_HISTORY_SIZE_KEY = "dku.agentreview.historydetails.maxSize";
    /**
     * 100 × 1024 × 1024 = 104,857,600.
     */
    public static final long MAX_HISTORY_SIZE_DEFAULT = 100 * 1024 * 1024L;
    public static final int MAX_HEATMAP_RUNS = 10;

    private static final int TURN_HYDRATION_RESULT_BATCH_SIZE = 25;
    private static final int TURN_HYDRATION_EXECUTION_RESULT_BATCH_SIZE = 100;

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
     * Sum of the UTF-8 byte sizes of the four test payload texts. Any of them may be null.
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
     * Counts UTF-8 bytes, not characters. For example, "abc" is 3 and "é" is 2. Null counts as 0.
     */
    private static long estimateStringSize(@Nullable String s) {
        if (s == null) {
            return 0;
        }

        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Only free-text fields are summed: payload, raw query, execution answers, raw responses,
     * trajectories, trait justifications and review comments. Ids, timestamps and enums are not
     * counted, and null collections add nothing.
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
        /**
         * Column order here sets the placeholder order of insertTest, so values must be bound in
         * this same order.
         */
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
        /**
         * Test ids are keyed together with the project key. This is why every lookup, update and
         * delete here also filters on PROJECT_KEY.
         */
        static final String[] PRIMARY_KEY_COLUMNS = {ID, PROJECT_KEY};
        /**
         * These match the filter and sort columns of listTests: review id, project key and
         * creation timestamp.
         */
        static final String[] TEST_INDEX_KEYS = {AGENT_REVIEW_ID, PROJECT_KEY, CREATION_TIMESTAMP};
    }

    private final String listTests = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE "
            + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=? ORDER BY "
            + quote(TestTable.CREATION_TIMESTAMP) + " DESC";
    private final String listSelectedTests = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=? AND "
            + quote(TestTable.ID) + " IN(:testIds:) ORDER BY " + quote(TestTable.CREATION_TIMESTAMP) + " DESC";
    private final String countTests = "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=?";
    private final String countTestByModes = "SELECT " + quote(TestTable.MODE) + ", COUNT(*) AS COUNT FROM "
            + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND "
            + quote(TestTable.AGENT_REVIEW_ID) + "=? GROUP BY " + quote(TestTable.MODE);
    private final String listTestIdsAndModes = "SELECT " + quote(TestTable.ID) + ", " + quote(TestTable.MODE) + " FROM "
            + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND "
            + quote(TestTable.AGENT_REVIEW_ID) + "=?";
    private final String getTest = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE "
            + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.ID) + "=?";
    private final String insertTest = InsertQueryBuilder.insertInto(resolveTable(TestTable.NAME))
            .addColumns(TestTable.TABLE_COLUMNS).toSQL(getDialect());
    /**
     * Nine SET values are bound first, then ID at 10 and PROJECT_KEY at 11. Creation timestamp and
     * author are never updated.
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
     * Each id is quoted with quoteString and joined with a bare comma, so two ids give two quoted
     * literals separated by ",".
     */
    private String getIdsAsINString(@NonNull List<String> ids) {
        return StringUtils.join(ids.stream().map(this::quoteString).toList(), ",");
    }

    /**
     * Returns a {@link Flux} of all tests defined for a given agent review, from the most recently created one to the oldest one
     */
    public Flux<AgentReviewTest> streamTests(String projectKey, String agentReviewId, @Nullable List<String> testIds) {
        // Flux.using opens the connection and query lazily for each subscription. It closes them
        // through closeResources on completion, error or cancellation.
        return Flux.using(() -> {
                    DSSDBConnection conn = acquireConnection();
                    PreparedStatement ps;
                    ResultSet rs;

                    // A null or empty id list means no filter: every test of the review is listed.
                    if (CollectionUtils.isEmpty(testIds)) {
                        ps = getPreparedStatement(conn,listTests);
                        ps.setString(1, projectKey);
                        ps.setString(2, agentReviewId);
                    } else {
                        // Selected ids are inlined as quoted literals through the ":testIds:"
                        // placeholder rather than bound. Only project key and review id are bound
                        // parameters.
                        ps = getPreparedStatement(conn,listSelectedTests.replace(":testIds:", getIdsAsINString(testIds)));
                        ps.setString(1, projectKey);
                        ps.setString(2, agentReviewId);
                    }
                    rs = ps.executeQuery();
                    return new AgentReviewDBResourceBundle(conn, rs);
                },
                resource -> generateFlux(resource.resultSet, AgentReviewInternalDB::readTest),
                AgentReviewDBResourceBundle::closeResources);
    }

    /**
     * Returns 0 when the count query yields no row.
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

    @NullMarked
    public Map<AgentReviewTestMode, Integer> countTestByModes(String projectKey, String agentReviewId) throws SQLException {
        // Every mode starts at 0, so modes with no tests still appear in the result.
        Map<AgentReviewTestMode, Integer> ret = new HashMap<>();

        for (AgentReviewTestMode mode : AgentReviewTestMode.values()) {
            ret.put(mode, 0);
        }

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn,countTestByModes);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            // execute() is followed by getResultSet() to read the grouped counts.
            ps.execute();

            try (ResultSet rs = ps.getResultSet() ) {
                while (rs.next()) {
                    // default mode if no match for database string
                    AgentReviewTestMode mode = Enums.find(AgentReviewTestMode.class, rs.getString(TestTable.MODE)).orElseGet(AgentReviewTestMode::getDefault);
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
        lastRunQb.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
        // The sub-query yields one row per test and project, holding its latest result creation
        // timestamp as max_ts.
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
        // LEFT joins keep tests that have no result yet. Their RESULT__ columns come back null,
        // and readTestResultRow relies on that.
        queryBuilder.join(lastRunQb, QueryAst.JoinType.LEFT, filterAlias)
                .on(EBF.col(TestTable.ID).eq(EBF.col(filterAlias, "filter_test_id")))
                .on(EBF.col(TestTable.PROJECT_KEY).eq(EBF.col(filterAlias, "filter_project_key")));

        // Only results whose creation timestamp equals the per-test maximum from the sub-query are
        // joined, so results of earlier runs are left out.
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

        // The order of these two WHERE clauses fixes the parameter positions: project key is bound
        // at 1 and agent review id at 2.
        queryBuilder.where(EBF.parameterizedColumnOperation(TestTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation(TestTable.AGENT_REVIEW_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        // Ascending creation order is the documented contract of streamTestOverviews, and it is
        // also what keeps a test's rows contiguous.
        queryBuilder.order(TestTable.CREATION_TIMESTAMP, QueryAst.OrderType.ASC);
        // Allow for consistent ordering in case of collisions on creation timestamp
        queryBuilder.order(TestTable.ID, QueryAst.OrderType.ASC);

        // not using the try-with-resources construct here since we do not close the connections opened in the try block, but handle it by ourselves.
        DSSDBConnection conn = acquireConnection();

        Map<String, List<AgentReviewTrait>> traitsPerRun;
        ResultSet rs;

        try {
            // Trait definitions are read on the same connection before the streamed query is
            // opened. A failure there goes through the catch blocks that close the connection.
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

        // Each test fans out into many rows, one per combination of execution result, trait
        // outcome, override and human review of its latest result. bufferUntilChanged only groups
        // them into one overview because the ORDER BY keeps all rows of a test next to each other.
        // Changing that ordering would split a test into several overviews.
        return Flux.using(
                () -> new AgentReviewDBResourceBundle(conn, rs),
                resource -> generateFlux(resource.resultSet, this::readTestResultRow),
                AgentReviewDBResourceBundle::closeResources)
            .bufferUntilChanged(row -> row.test.id)
            .map(rows -> consolidateTestOverviews(rows, traitsPerRun));
    }

    private record TestResultRow (AgentReviewTest test, ResultRow resultComponents) {}

    /**
     * A null RESULT__ID means the left joins found no result for this test. The test is still
     * returned, with null result components.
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

    private AgentReviewTestOverview consolidateTestOverviews(List<TestResultRow> rows, Map<String, List<AgentReviewTrait>> traitsPerRun) {
        // An empty group yields null. Otherwise the test is taken from the first row, since every
        // row of a group carries the same test.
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
            // All result rows of a group come from the test's latest result, so the first row's
            // run id selects the traits. An unknown run gives an empty trait list.
            List<AgentReviewTrait> traits = traitsPerRun.getOrDefault(resultRows.get(0).baseResult.runId, Collections.emptyList());
            overview.lastRunResult = consolidateFullResults(resultRows, traits).agentReviewResult;
        }
        return overview;
    }

}
