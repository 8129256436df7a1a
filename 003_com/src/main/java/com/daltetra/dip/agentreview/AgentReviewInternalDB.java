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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Holds a connection and its open ResultSet so a Flux can close both together once the stream
 * ends, fails or is cancelled.
 */
@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    public static class AgentReviewDBResourceBundle {
        DSSDBConnection conn;
        ResultSet resultSet;

        public AgentReviewDBResourceBundle(DSSDBConnection conn, ResultSet resultSet) {
            this.conn = conn;
            this.resultSet = resultSet;
        }
        /**
         * Each close sits in its own try so that a failure closing the ResultSet still lets the
         * connection close; errors are logged and never rethrown.
         */
        public void closeResources() {
            try {
                if(resultSet != null) {
                    resultSet.close();
                }
            } catch(Exception e) {
                logger.error("Error while closing ResultSet in Agent Review database", e);
            }
            try {
                if(conn != null) {
                    conn.close();
                }
            } catch(Exception e) {
                logger.error("Error while closing Connection in Agent Review database", e);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    private static final int SCHEMA_VERSION = 3;
    private static final String DB_NAME = "agent-review";

    // BATCHING LIMITS
    public static final String MAX_BATCH_COUNT_KEY = "dku.agentreview.batching.maxCount";
    public static final int MAX_BATCH_COUNT_DEFAULT = 100;

    public static final String MAX_BATCH_SIZE_KEY = "dku.agentreview.batching.maxSize";
    /**
     * Decimal megabytes: 10 * 1000 * 1000 = 10,000,000 bytes.
     */
    public static final long MAX_BATCH_SIZE_DEFAULT = 10 * 1000 * 1000L; // 10 MB

    public static final String MAX_HISTORY_COUNT_KEY = "dku.agentreview.historydetails.maxCount";
    public static final int MAX_HISTORY_COUNT_DEFAULT = 500;

    public static final String MAX_HISTORY_SIZE_KEY = "dku.agentreview.historydetails.maxSize";
    /**
     * Binary megabytes, unlike the batch limit: 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    public static final long MAX_HISTORY_SIZE_DEFAULT = 100 * 1024 * 1024L; // 100 MB

    // HEATMAPS
    public static final int MAX_HEATMAP_RUNS = 10;

    // Size estimation helper methods
    private static long estimatePayloadSize(@Nullable String query, @Nullable String referenceAnswer, @Nullable String expectations) {
        long size = 0;
        size += estimateStringSize(query);
        size += estimateStringSize(referenceAnswer);
        size += estimateStringSize(expectations);
        return size;
    }

    /**
     * Counts UTF-8 bytes rather than chars, so "héllo" counts 6, not 5; null counts 0.
     */
    private static long estimateStringSize(@Nullable String s) {
        if (s == null) return 0;
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Only text fields are counted, so this is a lower bound on the stored size, not an exact
     * figure.
     */
    private static long estimateResultSize(AgentReviewResult result) {
        long size = estimatePayloadSize(result.query, result.referenceAnswer, result.expectations);
        size += estimateStringSize(result.rawQuery);
        
        if (result.executionResults != null) {
            for (AgentReviewExecutionResult exec : result.executionResults) {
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

    public static final List<String> TABLES = ImmutableList.of("AGENT_REVIEW_TEST", "AGENT_REVIEW_RUN", "AGENT_REVIEW_RESULT", "AGENT_REVIEW_HUMAN_REVIEW", "AGENT_REVIEW_EXECUTION_RESULT", "AGENT_REVIEW_TRAIT_OVERRIDE", "AGENT_REVIEW_TRAIT_DEFINITION", "AGENT_REVIEW_TRAIT_OUTCOME");

    private static class TestTable {
        static final String NAME = "AGENT_REVIEW_TEST";
        
        static final String ID = "TEST__ID";
        static final String PROJECT_KEY = "TEST__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "TEST__AGENT_REVIEW_ID";
        static final String QUERY = "TEST__QUERY";
        static final String REFERENCE_ANSWER = "TEST__REFERENCE_ANSWER";
        static final String EXPECTATIONS = "TEST__EXPECTATIONS";
        static final String HITL_VALIDATION_POLICY = "TEST__HITL_VALIDATION_POLICY";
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
            new SchemaColumn(CREATION_TIMESTAMP, Type.BIGINT),
            new SchemaColumn(CREATED_BY, Type.STRING),
            new SchemaColumn(LAST_MODIFIED_TIMESTAMP, Type.BIGINT),
            new SchemaColumn(LAST_MODIFIED_BY, Type.STRING)
            };

        /**
         * Test ids are unique only within a project, so every lookup, update and delete filters on
         * both columns.
         */
        static final String PRIMARY_KEY_COLUMNS[] = new String[]{ID, PROJECT_KEY};
        
        /**
         * Matches the filter and sort of listTests: project and review equality, then creation
         * timestamp.
         */
        static final String[] TEST_INDEX_KEYS = new String[] { AGENT_REVIEW_ID, PROJECT_KEY, CREATION_TIMESTAMP };
    }

    /**
     * These SQL strings are built once per instance in field initializers, which run after the
     * superclass constructor, so table resolution and the dialect must already work by then.
     */
    private final String listTests = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=? ORDER BY " + quote(TestTable.CREATION_TIMESTAMP) + " DESC";
    /**
     * The :testIds: marker is replaced by a literal quoted list before preparing, so only the two
     * leading parameters are positional.
     */
    private final String listSelectedTests = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=? AND " + quote(TestTable.ID) + " IN(:testIds:) ORDER BY " + quote(TestTable.CREATION_TIMESTAMP) + " DESC";
    private final String countTests = "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=?";
    private final String listTestIds = "SELECT " + quote(TestTable.ID) + " FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=?";

    private final String getTest = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.ID) + "=?";

    private final String insertTest = InsertQueryBuilder.insertInto(resolveTable(TestTable.NAME)).addColumns(TestTable.TABLE_COLUMNS).toSQL(getDialect());
    /**
     * Bind order is query, reference answer, expectations, policy, modifier, timestamp, then id
     * before project key, the reverse of getTest.
     */
    private final String updateTest = "UPDATE " + getQuotedFullResolvedTableName(TestTable.NAME) + " SET " + quote(TestTable.QUERY) + "=? ," + quote(TestTable.REFERENCE_ANSWER) + "=? ," + quote(TestTable.EXPECTATIONS) + "=? ," + quote(TestTable.HITL_VALIDATION_POLICY) + "=? ,"
            + quote(TestTable.LAST_MODIFIED_BY) + "=? ," + quote(TestTable.LAST_MODIFIED_TIMESTAMP) + "=? WHERE " + quote(TestTable.ID) + "=? AND " + quote(TestTable.PROJECT_KEY) + "=?";

    private final String deleteTestsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(TestTable.NAME)).withParameterizedEqualWheres(TestTable.PROJECT_KEY).withParameterizedEqualWheres(TestTable.AGENT_REVIEW_ID).toSql(getDialect());
    private final String deleteTest = DeleteQueryBuilder.deleteFrom(resolveTable(TestTable.NAME)).withParameterizedEqualWheres(TestTable.PROJECT_KEY).withParameterizedEqualWheres(TestTable.ID).toSql(getDialect());

    /**
     * Every field except baseResult may be null, because each comes from a LEFT JOIN that can find
     * no match.
     */
    private record ResultRow(
            String resultId,
            @Nonnull AgentReviewResult baseResult,
            AgentReviewExecutionResult execution,
            AgentReviewTraitOutcome traitOutcome,
            AgentReviewTraitOverride traitOverride,
            AgentReviewHumanReview humanReview
    ) {}

    /**
     * Ids are quoted as SQL string literals and spliced into the text. An empty list would give
     * "IN()", which streamTests avoids by using listTests instead.
     */
    private String getIdsAsINString(@Nonnull List<String> ids) {
        return StringUtils.join(ids.stream().map(this::quoteString).toList(), ",");
    }

    /**
     * A null or empty testIds returns every test of the review, newest first. The connection stays
     * open until the Flux terminates or is cancelled, and closeResources then closes it.
     */
    public Flux<AgentReviewTest> streamTests(String projectKey, String agentReviewId, @Nullable List<String> testIds) {
        return Flux.using(
            () -> {
                DSSDBConnection conn = acquireConnection();
                PreparedStatement ps;
                if(CollectionUtils.isEmpty(testIds)) {
                    ps = getPreparedStatement(conn, listTests);
                    ps.setString(1, projectKey);
                    ps.setString(2, agentReviewId);
                } else {
                    ps = getPreparedStatement(conn, listSelectedTests.replace(":testIds:", getIdsAsINString(testIds)));
                    ps.setString(1, projectKey);
                    ps.setString(2, agentReviewId);
                }
                ResultSet rs = ps.executeQuery();
                return new AgentReviewDBResourceBundle(conn, rs);
            },
            resource -> generateFlux(resource.resultSet, this::readTest),
            AgentReviewDBResourceBundle::closeResources
        );
    }

    /**
     * Returns 0 when the count query yields no row.
     */
    public int countTests(String projectKey, String agentReviewId) throws SQLException {
        int nbRuns = 0;
        try(DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, countTests);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            try(ResultSet rs = ps.executeQuery()) {
                if(rs.next()) {
                    nbRuns = rs.getInt(1);
                }
            }
        }
        return nbRuns;
    }

    /**
     * Returns one overview per test, carrying only the results of that test's most recent result
     * timestamp. The query and trait definitions run eagerly, so SQL errors reach the caller
     * rather than the Flux.
     */
    public Flux<AgentReviewTestOverview> streamTestOverviews(String projectKey, String agentReviewId) throws SQLException {
        // Build last run selector
        var lastRunQb = new SelectQueryBuilder();
        // Subquery giving the latest result timestamp per test and project. If two results share
        // that maximum, both join in.
        lastRunQb.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
        lastRunQb.select("RESULT__TEST_ID", "filter_test_id");
        lastRunQb.select("RESULT__PROJECT_KEY", "filter_project_key");
        lastRunQb.select(EBF.col("RESULT__CREATION_TIMESTAMP").max(), "max_ts");
        lastRunQb.group("RESULT__TEST_ID");
        lastRunQb.group("RESULT__PROJECT_KEY");

        // Build main query
        var queryBuilder = new SelectQueryBuilder();
        queryBuilder.select("*");
        queryBuilder.from(resolveTable(TestTable.NAME), TestTable.NAME);

        String filterAlias = "latest_run_filter";
        queryBuilder.join(lastRunQb, QueryAst.JoinType.LEFT, filterAlias)
                    .on(EBF.col(TestTable.ID).eq(EBF.col(filterAlias, "filter_test_id")))
                    .on(EBF.col(TestTable.PROJECT_KEY).eq(EBF.col(filterAlias, "filter_project_key")));

        // The equality with max_ts keeps only the latest results. Tests with no result still
        // appear, with all RESULT__ columns null.
        queryBuilder.join(resolveTable("AGENT_REVIEW_RESULT"), QueryAst.JoinType.LEFT)
                    .on(EBF.col(TestTable.ID).eq(EBF.col("RESULT__TEST_ID")).and(EBF.col(TestTable.PROJECT_KEY).eq(EBF.col("RESULT__PROJECT_KEY"))).and(EBF.col("RESULT__CREATION_TIMESTAMP").eq(EBF.col(filterAlias, "max_ts"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("RESULT__RUN_ID").eq(EBF.col("RUN__ID")).and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY"))).and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));

        // The later joins multiply rows per result (executions x trait outcomes x overrides x
        // human reviews). consolidateFullResults merges them back.
        queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("RESULT__ID").eq(EBF.col("EXECUTION_RESULT__RESULT_ID")).and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID")).and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("RESULT__ID").eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID")).and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col("RESULT__ID")).and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));

        // Positional order fixes the bindings below: project key first, then agent review id.
        queryBuilder.where(EBF.parameterizedColumnOperation(TestTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation(TestTable.AGENT_REVIEW_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));

        // Sorting by timestamp then id keeps all rows of one test adjacent, which
        // bufferUntilChanged relies on to group them.
        queryBuilder.order(TestTable.CREATION_TIMESTAMP, QueryAst.OrderType.ASC);
        queryBuilder.order(TestTable.ID, QueryAst.OrderType.ASC);

        // The connection is closed here on any failure. After success, ownership passes to
        // Flux.using, which closes it with the ResultSet.
        var conn = acquireConnection();
        Map<String, List<AgentReviewTrait>> traitsPerRun;
        ResultSet rs;
        try {
            traitsPerRun = listTraitDefinitionPerRun(conn, projectKey, agentReviewId);
            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            rs = ps.executeQuery();
        } catch (SQLException e) {
            logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
            conn.close();
            throw e;
        } catch (Throwable t) {
            logger.errorV(t, "Could not retrieve test overviews for agent review %s in project %s", agentReviewId, projectKey);
            conn.close();
            throw t;
        }

        return Flux.using(
            () -> new AgentReviewDBResourceBundle(conn, rs),
            resource -> generateFlux(resource.resultSet, this::readTestResultRow),
            AgentReviewDBResourceBundle::closeResources
        )
        .bufferUntilChanged(row -> row.test.id)
        .map(rows -> consolidateTestOverviews(rows, traitsPerRun));
    }

    private record TestResultRow(
        AgentReviewTest test,
        ResultRow resultComponents // Nullable
    ) {}

    /**
     * A null RESULT__ID means the LEFT JOIN found no result for this test, so resultComponents
     * stays null.
     */
    private TestResultRow readTestResultRow(ResultSet rs) throws SQLException {
        AgentReviewTest test = readTest(rs);
        String resultId = rs.getString("RESULT__ID");
        ResultRow resultRow = null;
        if (resultId != null) {
            resultRow = readFullResult(rs);
        }
        return new TestResultRow(test, resultRow);
    }

    /**
     * Rows arrive grouped by test. Traits are looked up from the first result's run id and default
     * to an empty list when that run has none. A test without results gets no lastRunResult.
     */
    private AgentReviewTestOverview consolidateTestOverviews(List<TestResultRow> rows, Map<String, List<AgentReviewTrait>> traitsPerRun) {
        if (rows.isEmpty()) {
            return null;
        }
        AgentReviewTestOverview overview = new AgentReviewTestOverview();
        overview.test = rows.get(0).test;

        List<ResultRow> resultRows = rows.stream().map(TestResultRow::resultComponents).filter(Objects::nonNull).toList();
        if (!resultRows.isEmpty()) {
            List<AgentReviewTrait> traits = traitsPerRun.getOrDefault(resultRows.get(0).baseResult.runId, Collections.emptyList());
            overview.lastRunResult = consolidateFullResults(resultRows, traits);
        }
        return overview;
    }

    public List<String> listTestIds(String projectKey, String agentReviewId) throws SQLException {
        List<String> ret = new ArrayList<>();
        try(DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, listTestIds);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            // execute() followed by getResultSet() reads the same single result set that
            // executeQuery would return.
            ps.execute();
            try(ResultSet rs = ps.getResultSet()) {
                while(rs.next()) {ret.add(rs.getString(TestTable.ID));}
            }
        }
        return ret;
    }

    /**
     * Runs one lookup per id over a single connection. Input order is kept, missing ids are
     * dropped and duplicated ids stay duplicated.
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

    public AgentReviewTest createTest(String userLogin, String projectKey, String agentReviewId, @Nullable String query, @Nullable String referenceAnswer, @Nullable String expectations, AgentReviewHitlValidationPolicy hitlValidationPolicy) throws SQLException {
        try(DSSDBConnection conn = acquireConnection()) {
            long timeMillis = System.currentTimeMillis();
            String testId = generateId();
            PreparedStatement ps = getPreparedStatement(conn, insertTest);
            fillInsertTestQuery(ps, testId, projectKey, agentReviewId, query, referenceAnswer, expectations, hitlValidationPolicy, timeMillis, userLogin);
            ps.execute();
            // Committed before the read-back, so the returned test reflects the stored row
            // including generated timestamps.
            conn.commit();
            return getTest(conn, projectKey, testId);
        }
    }

    /**
     * Each test uses its own projectKey and agentReviewId, so one call may span reviews. A null
     * policy on a test falls back to the default.
     */
    public List<AgentReviewTest> createTests(String userLogin, List<AgentReviewTest> tests, AgentReviewHitlValidationPolicy defaultHitlValidationPolicy) throws SQLException {
        List<AgentReviewTest> createdTests = new ArrayList<>();
        try(DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTest test : tests) {
                // Each test gets its own timestamp, so creation order is kept by the ordering in
                // listTests.
                long timeMillis = System.currentTimeMillis();
                String testId = generateId();
                PreparedStatement ps = getPreparedStatement(conn, insertTest);
                
                AgentReviewHitlValidationPolicy testHitlValidationPolicy = test.hitlValidationPolicy != null ? test.hitlValidationPolicy : defaultHitlValidationPolicy;
                fillInsertTestQuery(ps, testId, test.projectKey, test.agentReviewId, test.query, test.referenceAnswer, test.expectations, testHitlValidationPolicy, timeMillis, userLogin);
                ps.execute();
                // Read back on the same connection before commit, so the insert just made is
                // visible to this lookup.
                createdTests.add(getTest(conn, test.projectKey, testId));
            }
            // A single commit covers all inserts. An exception part way through skips it, leaving
            // none of them committed by this method.
            conn.commit();
        }
        return createdTests;
    }

}
