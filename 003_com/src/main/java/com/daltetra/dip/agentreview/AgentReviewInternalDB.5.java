package com.daltetra.dip.agentreview;
import com.daltetra.dip.DKUApp;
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
import com.google.common.base.Preconditions;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * Columns, and therefore bind order, come from ResultTable.TABLE_COLUMNS.
     */
    private final String insertResult = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_RESULT"))
        .addColumns(ResultTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    /**
     * Parameters: project key, then result id.
     */
    private final String getResult = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RESULT") + " WHERE " + quote("RESULT__PROJECT_KEY") + "=? AND " + quote("RESULT__ID") + "=?";

    /**
     * One joined row. baseResult comes from the result table and the other parts from the
     * left-joined tables.
     */
    private record ResultRow(String resultId, @Nonnull AgentReviewResult baseResult, AgentReviewExecutionResult execution, AgentReviewTraitOutcome traitOutcome, AgentReviewTraitOverride traitOverride, AgentReviewHumanReview humanReview) {}

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    /**
     * Returns a test's results newest first, cut off at a configurable count and estimated size.
     * Blank project key or test id throws IllegalArgumentException before any connection is taken.
     */
    public List<AgentReviewResult> listTestResultsHistory(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");

        final int maxCount = DKUApp.getParams().getIntParam("dku.agentreview.historydetails.maxCount", 500);
        final long maxSize = DKUApp.getParams().getLongParam("dku.agentreview.historydetails.maxSize", 100 * 1024 * 1024);  // 100Mb

        List<AgentReviewResult> results = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {

            // The test is needed for its agentReviewId when looking up trait definitions.
            AgentReviewTest test = getMandatoryTest(conn, projectKey, testId);

            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
            queryBuilder.select("*");
            queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
            // Every join is LEFT, so a result with no run, execution, outcome, override or review
            // still yields one row. The joins also multiply rows, so one result can span many
            // rows.
            queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT)
                .on(EBF.col("RESULT__RUN_ID").eq(EBF.col("RUN__ID"))
                    .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY")))
                    .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));
            queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT)
                .on(EBF.col("RESULT__ID").eq(EBF.col("EXECUTION_RESULT__RESULT_ID"))
                    .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));
            // Trait outcomes hang off execution results, not results, so they join through the
            // execution result id.
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT)
                .on(EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID"))
                    .and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT)
                .on(EBF.col("RESULT__ID").eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID"))
                    .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));
            queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT)
                .on(EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col("RESULT__ID"))
                    .and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));
            // The where clauses are added in the same order as the parameters bound below: project
            // key first, test id second.
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__TEST_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            // Newest results come first. The id tie-breaker keeps the rows of two results with the
            // same timestamp from interleaving, which the grouping below relies on.
            queryBuilder.order("RESULT__CREATION_TIMESTAMP", QueryAst.OrderType.DESC);
            queryBuilder.order("RESULT__ID", QueryAst.OrderType.DESC);

            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));

            ps.setString(1, projectKey);
            ps.setString(2, testId);

            ps.execute();

            long currentSize = 0;
            try (ResultSet rs = ps.getResultSet()) {
                // Trait definitions are cached per run id for this call only, so each run is
                // queried once however many of its results are listed.
                Map<String, List<AgentReviewTrait>> traitsByRun = new HashMap<>();
                List<ResultRow> currentResultRows = new ArrayList<>();
                String currentResultId = null;

                // Rows are ordered by result, so consecutive rows with the same result id form one result
                while (rs.next()) {
                    final ResultRow row = readFullResult(rs);

                    final String rowResultId = row.resultId();
                    if (currentResultId != null && !currentResultId.equals(rowResultId)) {
                        AgentReviewResult result = computeAgentReviewResult(projectKey, currentResultRows, traitsByRun, conn, test);
                        // A result that consolidates to null is skipped and counts toward neither
                        // limit.
                        if (result != null) {
                            currentSize += estimateResultSize(result);
                            // Checked after the candidate's size is added but before it is kept.
                            // The list never holds more than maxCount results, and a result that
                            // would push the total past maxSize is dropped. With the defaults, the
                            // scan stops when a 501st result completes or the total estimate
                            // exceeds 104,857,600.
                            if (results.size() >= maxCount || currentSize > maxSize) {
                                logger.warn("Truncating test results history for test " + testId + " in project " + projectKey + ". Reached limit: count=" + results.size() + "/" + maxCount + ", size=" + currentSize + "/" + maxSize);
                                return results;
                            }
                            results.add(result);
                        }
                        currentResultRows.clear();
                    }
                    currentResultId = rowResultId;
                    currentResultRows.add(row);
                }

                // A group is only emitted when the next id differs, so the last group is flushed
                // here after the loop.
                if (!currentResultRows.isEmpty()) {
                    AgentReviewResult result = computeAgentReviewResult(projectKey, currentResultRows, traitsByRun, conn, test);
                    assert result != null;

                    currentSize += estimateResultSize(result);
                    if (results.size() >= maxCount || currentSize > maxSize) {
                        logger.warn("Truncating test results history for test " + testId + " in project " + projectKey + ". Reached limit: count=" + results.size() + "/" + maxCount + ", size=" + currentSize + "/" + maxSize);
                        return results;
                    }
                    results.add(result);
                }
            }

            return results;
        }
    }

    /**
     * May return null, as consolidateFullResults may.
     */
    @Nullable
    private AgentReviewResult computeAgentReviewResult(String projectKey, List<ResultRow> currentResultRows, Map<String, List<AgentReviewTrait>> traitsByRun, DSSDBConnection conn, AgentReviewTest test) throws SQLException {
        // All rows of a group share one result, so the first row's run id holds for the whole
        // group.
        final String runId = currentResultRows.get(0).baseResult().runId;
        final List<AgentReviewTrait> traits;
        if (traitsByRun.containsKey(runId)) {
            traits = traitsByRun.get(runId);
        } else {
            traits = listTraitDefinitions(conn, projectKey, test.agentReviewId, runId);
            traitsByRun.put(runId, traits);
        }
        return consolidateFullResults(currentResultRows, traits);
    }

    /**
     * Returns null when no result matches the project key and id.
     */
    @Nullable
    public AgentReviewResult getFullResult(String projectKey, String resultId) throws SQLException {
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        queryBuilder.select("*");
        queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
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
        queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, resultId);

            ps.execute();

            try (ResultSet rs = ps.executeQuery()) {
                List<ResultRow> rows = new ArrayList<>();

                while (rs.next()) {
                    rows.add(readFullResult(rs));
                }
                if (rows.isEmpty()) {
                    return null;
                }

                // The review and run ids come from the stored result, so no test lookup is needed
                // here.
                final String agentReviewId = rows.get(0).baseResult().agentReviewId;
                final String runId = rows.get(0).baseResult().runId;
                final List<AgentReviewTrait> traits = listTraitDefinitions(conn, projectKey, agentReviewId, runId);

                return consolidateFullResults(rows, traits);
            }
        }
    }

    /**
     * Fails on a missing run or test before anything is inserted. Parameters are bound by
     * position, so they must follow ResultTable.TABLE_COLUMNS order, and a column added there
     * needs a bind here.
     */
    private AgentReviewResult createResult(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, AgentReviewTest test, long timeMillis) throws SQLException {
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
        ps.setLong(++i, timeMillis);

        ps.execute();
        // Re-reads the row just inserted on the same connection, before any commit.
        return getResult(conn, projectKey, resultId);
    }

    /**
     * Stores a result, its execution results and their trait outcomes on one connection with a
     * single commit at the end. The commit is reached only if every insert succeeded. All rows
     * share one creation time.
     */
    public void createResult(String projectKey, AgentReview agentReview, String runId, AgentReviewTest test, List<AgentReviewRawExecutionResult> executionResults) throws SQLException {
        long timeMillis = System.currentTimeMillis();
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewResult result = createResult(conn, projectKey, agentReview.id, runId, test, timeMillis);
            for (AgentReviewRawExecutionResult executionRawResult : executionResults) {
                AgentReviewExecutionResult executionResult = createExecutionResult(conn, projectKey, agentReview.id, runId, test.id, result.id, executionRawResult, timeMillis);
                for (String traitId : executionRawResult.traitOutcomeByTraitId.keySet()) {
                    createTraitOutcome(conn, traitId, executionRawResult.traitOutcomeByTraitId.get(traitId), executionResult);
                }
            }
            conn.commit();
        }
    }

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
     * Throws IllegalArgumentException instead of returning null when the result is absent.
     */
    @Nonnull
    private AgentReviewResult getMandatoryResult(DSSDBConnection conn, String projectKey, String resultId) throws SQLException {
        AgentReviewResult result = getResult(conn, projectKey, resultId);
        if (result == null) {
            throw new IllegalArgumentException("Result with id %s does not exist in project %s".formatted(resultId, projectKey));
        }
        return result;
    }

    /**
     * Reads only RESULT__ columns, so it works on rows from the plain result query.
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
        return result;
    }

    /**
     * Fills id, agentReviewId, runId, testId, createdBy and lastModifiedTimestamp on the passed
     * object so the caller sees what was stored. Review, run and test ids come from the stored
     * result, not the caller. A missing result throws IllegalArgumentException before the insert.
     */
    public void createHumanReview(String userLogin, AgentReviewHumanReview humanReview) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, insertHumanReview);
            AgentReviewResult result = getMandatoryResult(conn, humanReview.projectKey, humanReview.resultId);
            long timeMillis = System.currentTimeMillis();
            String humanReviewId = generateId();

            humanReview.id = humanReviewId;
            humanReview.agentReviewId = result.agentReviewId;
            humanReview.runId = result.runId;
            humanReview.testId = result.testId;
            humanReview.createdBy = userLogin;
            humanReview.lastModifiedTimestamp = timeMillis;

            // Bound in HumanReviewTable.TABLE_COLUMNS order: id, project key, agent review id, run
            // id, test id, result id, comment, like, created by, timestamp.
            int i = 0;
            ps.setString(++i, humanReviewId);
            ps.setString(++i, humanReview.projectKey);
            ps.setString(++i, result.agentReviewId);
            ps.setString(++i, result.runId);
            ps.setString(++i, result.testId);
            ps.setString(++i, result.id);
            ps.setString(++i, humanReview.comment);
            // The explicit SQL type lets a null value bind as SQL NULL.
            ps.setObject(++i, humanReview.like, Types.BOOLEAN);
            ps.setString(++i, userLogin);
            ps.setLong(++i, timeMillis);

            ps.execute();
            conn.commit();
        }
    }

    /**
     * Newest first. Returns an empty list when the result has no reviews.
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
            return ret;
        }
    }


    /**
     * Column names carry the table prefix so they stay distinct when several tables are joined and
     * read with SELECT *. Rows are keyed by id and project key together.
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
            new SchemaColumn(LAST_MODIFIED_TIMESTAMP, Type.BIGINT),
        };

        static final String[] PRIMARY_KEY_COLUMNS = new String[] {
            ID,
            PROJECT_KEY
        };
    }
    private final String listHumanReviews = "SELECT * FROM " + getQuotedFullResolvedTableName(HumanReviewTable.NAME) + " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=? AND " + quote(HumanReviewTable.RESULT_ID) + "=? ORDER BY " + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + " DESC";
    private final String insertHumanReview = InsertQueryBuilder.insertInto(resolveTable(HumanReviewTable.NAME))
        .addColumns(HumanReviewTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    private final String getHumanReview = "SELECT * FROM " + getQuotedFullResolvedTableName(HumanReviewTable.NAME) + " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=? AND " + quote(HumanReviewTable.ID) + "=?";

    /**
     * Bound in order: like, comment, timestamp, project key, id.
     */
    private final String updateHumanReview = "UPDATE " + getQuotedFullResolvedTableName(HumanReviewTable.NAME)
        + " SET " + quote(HumanReviewTable.LIKE) + "=? "
        + "," + quote(HumanReviewTable.COMMENT) + "=? "
        + "," + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + "=?"
        + " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=? AND " + quote(HumanReviewTable.ID) + "=?";

    /**
     * Parameters: project key, then id.
     */
    private final String deleteHumanReview = DeleteQueryBuilder.deleteFrom(resolveTable(HumanReviewTable.NAME))
        .withParameterizedEqualWheres(HumanReviewTable.PROJECT_KEY)
        .withParameterizedEqualWheres(HumanReviewTable.ID)
        .toSql(getDialect());

    /**
     * Parameters: project key, agent review id, then run id.
     */
    private final String deleteHumanReviewsForRun = DeleteQueryBuilder.deleteFrom(resolveTable(HumanReviewTable.NAME))
        .withParameterizedEqualWheres(HumanReviewTable.PROJECT_KEY)
        .withParameterizedEqualWheres(HumanReviewTable.AGENT_REVIEW_ID)
        .withParameterizedEqualWheres(HumanReviewTable.RUN_ID)
        .toSql(getDialect());

    /**
     * Oldest first, unlike listHumanReviews, which returns newest first.
     */
    private final String listHumanReviewsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName(HumanReviewTable.NAME) + " WHERE "
        + quote(HumanReviewTable.PROJECT_KEY) + "=? AND "
        + quote(HumanReviewTable.AGENT_REVIEW_ID) + "=? AND "
        + quote(HumanReviewTable.RUN_ID) + "=?"
        + " ORDER BY " + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + " ASC";
}
