package com.daltetra.dip.agentreview;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.google.common.base.Preconditions;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    private final String getResult = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RESULT") +
            " WHERE " + quote("RESULT__PROJECT_KEY") + "=? AND " + quote("RESULT__ID") + "=?";

    /**
     * Parameters are bound by position, so the setters in createResult must follow the order of
     * ResultTable.TABLE_COLUMNS exactly; adding or moving a column there means adjusting every ++i
     * below.
     */
    private final String insertResult = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_RESULT"))
            .addColumns(ResultTable.TABLE_COLUMNS)
            .toSQL(getDialect());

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
        // The ninth insert parameter is always written as SQL NULL here, so that column stays
        // empty for every result this method creates.
        ps.setNull(++i, Types.VARCHAR);
        // Mode is stored by enum constant name; renaming a constant makes older rows fall back to
        // the default mode when read.
        setNullableString(ps, ++i, test.mode == null ? null : test.mode.name());
        setNullableString(ps, ++i, test.conversationGuidance);
        setNullableInt(ps, ++i, test.maxTurns);
        ps.setLong(++i, timeMillis);
        ps.execute();
        // The row is read back on the same connection before commit, so it is visible here even
        // though it is not yet committed.
        return getResult(conn, projectKey, resultId);
    }

    /**
     * One connection and one commit for the result row, its execution results and their trait
     * outcomes. If any insert throws, this method never reaches commit, so it never commits a
     * partial set.
     */
    public void createResult(String projectKey, AgentReview agentReview, String runId, AgentReviewTest test, List<AgentReviewRawExecutionResult> executionResults) throws SQLException {
        // A single timestamp is taken once and shared by the result and all its execution results,
        // so they carry identical creation times.
        long timeMillis = System.currentTimeMillis();
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewResult result = createResult(conn, projectKey, agentReview.id, runId, test, timeMillis);
            for (AgentReviewRawExecutionResult executionRawResult : executionResults) {
                AgentReviewExecutionResult executionResult = createExecutionResult(conn, projectKey, agentReview.id, runId, test.id, result.id, executionRawResult, timeMillis);
                // Each trait id produces one outcome row linked to the execution result just
                // inserted. An empty executionResults list still stores the result row alone.
                for (String traitId : executionRawResult.traitOutcomeByTraitId.keySet()) {
                    createTraitOutcome(conn, traitId, executionRawResult.traitOutcomeByTraitId.get(traitId), executionResult);
                }
            }
            conn.commit();
        }
    }

    /**
     * Returns null when no row matches; callers needing the row use getMandatoryResult.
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
     * Turns a missing result into IllegalArgumentException, naming both ids.
     */
    private @NonNull AgentReviewResult getMandatoryResult(DSSDBConnection conn, String projectKey, String resultId) throws SQLException {
        AgentReviewResult result = getResult(conn, projectKey, resultId);
        if (result == null) {
            throw new IllegalArgumentException("Result with id %s does not exist in project %s".formatted(resultId, projectKey));
        }
        return result;
    }

    private AgentReviewResult readResult(ResultSet rs) throws SQLException {
        AgentReviewResult result = new AgentReviewResult();
        result.projectKey = rs.getString("RESULT__PROJECT_KEY");
        result.id = rs.getString("RESULT__ID");
        result.agentReviewId = rs.getString("RESULT__AGENT_REVIEW_ID");
        result.runId = rs.getString("RESULT__RUN_ID");
        result.testId = rs.getString("RESULT__TEST_ID");
        // getLong yields 0 when the column is NULL.
        result.creationTimestamp = rs.getLong("RESULT__CREATION_TIMESTAMP");
        result.query = rs.getString("RESULT__QUERY");
        result.rawQuery = rs.getString("RESULT__RAW_QUERY");
        result.referenceAnswer = rs.getString("RESULT__REFERENCE_ANSWER");
        result.expectations = rs.getString("RESULT__EXPECTATIONS");
        // A null or unrecognised stored mode falls back to AgentReviewTestMode.getDefault, so the
        // returned mode is never null.
        result.mode = Enums.find(AgentReviewTestMode.class, rs.getString("RESULT__TEST_MODE")).orElseGet(AgentReviewTestMode::getDefault);
        result.conversationGuidance = rs.getString("RESULT__TEST_CONVERSATION_GUIDANCE");
        // getObject with Integer keeps SQL NULL as null; getInt would turn it into 0.
        result.maxTurns = rs.getObject("RESULT__TEST_MAX_TURNS", Integer.class);
        return result;
    }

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
        /**
         * Ids are unique only together with the project key, so every lookup and delete filters on
         * both.
         */
        static final String[] PRIMARY_KEY_COLUMNS = new String[] {ID, PROJECT_KEY};
    }

    /**
     * Newest edits come first in this listing, while listHumanReviewsForRun returns the oldest
     * first.
     */
    private final String listHumanReviews = "SELECT * FROM " +
            getQuotedFullResolvedTableName(HumanReviewTable.NAME) +
            " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=?" +
            " AND " + quote(HumanReviewTable.RESULT_ID) + "=?" +
            " ORDER BY " + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + " DESC";
    private final String insertHumanReview = InsertQueryBuilder.insertInto(resolveTable(HumanReviewTable.NAME))
            .addColumns(HumanReviewTable.TABLE_COLUMNS)
            .toSQL(getDialect());
    private final String getHumanReview = "SELECT * FROM " +
            getQuotedFullResolvedTableName(HumanReviewTable.NAME) +
            " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=?" +
            " AND " + quote(HumanReviewTable.ID) + "=?";
    /**
     * Only like, comment and the timestamp change; author, ids and result link stay as first
     * inserted. Bind order is the SET values, then project key, then id.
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
    /**
     * Parameters bind in order: project key, agent review id, run id.
     */
    private final String deleteHumanReviewsForRun = DeleteQueryBuilder.deleteFrom(resolveTable(HumanReviewTable.NAME))
            .withParameterizedEqualWheres(HumanReviewTable.PROJECT_KEY)
            .withParameterizedEqualWheres(HumanReviewTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(HumanReviewTable.RUN_ID)
            .toSql(getDialect());

    /**
     * Ascending order by last modification, so the earliest edited review comes first.
     */
    private final String listHumanReviewsForRun = "SELECT * FROM " +
            getQuotedFullResolvedTableName(HumanReviewTable.NAME) +
            " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=?" +
            " AND " + quote(HumanReviewTable.AGENT_REVIEW_ID) + "=?" +
            " AND " + quote(HumanReviewTable.RUN_ID) + "=?" +
            " ORDER BY " + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + " ASC";

    /**
     * The agent review, run and test ids are copied from the stored result, not from the caller,
     * and the passed object is filled in with the new id, author and timestamp. An unknown result
     * id fails with IllegalArgumentException before anything is inserted.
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

            int i = 0;
            ps.setString(++i, humanReviewId);
            ps.setString(++i, humanReview.projectKey);
            ps.setString(++i, result.agentReviewId);
            ps.setString(++i, result.runId);
            ps.setString(++i, result.testId);
            ps.setString(++i, result.id);
            ps.setString(++i, humanReview.comment);
            // Binding with Types.BOOLEAN lets a null like become SQL NULL; readHumanReview reads
            // it back as a null Boolean rather than false.
            ps.setObject(++i, humanReview.like, Types.BOOLEAN);
            ps.setString(++i, userLogin);
            ps.setLong(++i, timeMillis);
            ps.execute();
            conn.commit();
        }
    }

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
     * Blank keys are rejected with IllegalArgumentException before a connection is taken. A
     * missing review returns null rather than throwing.
     */
    public AgentReviewHumanReview getHumanReview(String projectKey, String humanReviewId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewId), "HumanReview ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getHumanReview(conn, projectKey, humanReviewId);
        }
    }

    public AgentReviewHumanReview updateHumanReview(String userLogin, AgentReviewHumanReview humanReviewToUpdate) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewToUpdate.projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewToUpdate.id), "HumanReview id can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewHumanReview existing = getMandatoryHumanReview(conn, humanReviewToUpdate.projectKey, humanReviewToUpdate.id);
            // A null author never matches, so such a review can never be updated; the login
            // comparison is exact and case-sensitive.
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
            // The returned object is the stored row with the three updated fields applied; any
            // other field the caller set is ignored.
            existing.like = humanReviewToUpdate.like;
            existing.comment = humanReviewToUpdate.comment;
            existing.lastModifiedTimestamp = timeMillis;
            conn.commit();
            return existing;
        }
    }

    public AgentReviewHumanReview deleteHumanReview(String userLogin, String projectKey, String humanReviewId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewHumanReview humanReview = getMandatoryHumanReview(conn, projectKey, humanReviewId);
            // Same author rule as for updates: a null author blocks deletion, and the review is
            // fetched first so a missing id fails before the delete runs.
            if (humanReview.createdBy == null || !humanReview.createdBy.equals(userLogin)) {
                throw new IllegalArgumentException("Only the author of the review can delete it");
            }
            PreparedStatement ps = getPreparedStatement(conn, deleteHumanReview);
            ps.setString(1, projectKey);
            ps.setString(2, humanReviewId);
            ps.execute();
            conn.commit();
            // Returns the review as it was read before deletion.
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

    /**
     * Unlike the public getter, a missing review is an error here.
     */
    private @NonNull AgentReviewHumanReview getMandatoryHumanReview(DSSDBConnection conn, String projectKey, String humanReviewId) throws SQLException {
        AgentReviewHumanReview humanReview = getHumanReview(conn, projectKey, humanReviewId);
        if (humanReview == null) {
            throw new IllegalArgumentException("Cannot find human review %s of project %s".formatted(humanReviewId, projectKey));
        }
        return humanReview;
    }

    private AgentReviewHumanReview readHumanReview(ResultSet rs) throws SQLException {
        AgentReviewHumanReview humanReview = new AgentReviewHumanReview();
        humanReview.id = rs.getString(HumanReviewTable.ID);
        humanReview.projectKey = rs.getString(HumanReviewTable.PROJECT_KEY);
        humanReview.agentReviewId = rs.getString(HumanReviewTable.AGENT_REVIEW_ID);
        humanReview.runId = rs.getString(HumanReviewTable.RUN_ID);
        humanReview.testId = rs.getString(HumanReviewTable.TEST_ID);
        humanReview.resultId = rs.getString(HumanReviewTable.RESULT_ID);
        // A NULL comment stays null.
        humanReview.comment = rs.getObject(HumanReviewTable.COMMENT, String.class);
        humanReview.like = rs.getObject(HumanReviewTable.LIKE, Boolean.class);
        humanReview.createdBy = rs.getString(HumanReviewTable.CREATED_BY);
        // getLong yields 0 if the timestamp column is NULL.
        humanReview.lastModifiedTimestamp = rs.getLong(HumanReviewTable.LAST_MODIFIED_TIMESTAMP);
        return humanReview;
    }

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
         * Index columns match lookups of all execution results for one result within a project.
         */
        static final String[] FULL_RESULT_IDX_COLUMNS = new String[] {PROJECT_KEY, RESULT_ID};
    }

    private final String getExecutionResult = "SELECT * FROM " + getQuotedFullResolvedTableName(ExecutionResultTable.NAME) +
            " WHERE " + quote(ExecutionResultTable.PROJECT_KEY) + "=? AND " + quote(ExecutionResultTable.ID) + "=?";

    private final String insertExecutionResult = InsertQueryBuilder.insertInto(resolveTable(ExecutionResultTable.NAME))
            .addColumns(ExecutionResultTable.TABLE_COLUMNS)
            .toSQL(getDialect());

    /**
     * Removes every execution result of an agent review across all of its runs. Parameters bind as
     * project key, then agent review id.
     */
    private final String deleteExecutionResultsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(ExecutionResultTable.NAME))
            .withParameterizedEqualWheres(ExecutionResultTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ExecutionResultTable.AGENT_REVIEW_ID)
            .toSql(getDialect());

    /**
     * Narrower than the per-review delete: project key, agent review id and run id must all match.
     */
    private final String deleteExecutionResultForRun = DeleteQueryBuilder.deleteFrom(resolveTable(ExecutionResultTable.NAME))
            .withParameterizedEqualWheres(ExecutionResultTable.PROJECT_KEY)
            .withParameterizedEqualWheres(ExecutionResultTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(ExecutionResultTable.RUN_ID)
            .toSql(getDialect());
}
