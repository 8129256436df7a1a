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

import javax.annotation.Nonnull;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service that stores agent review human reviews, execution results and trait overrides.
 * All SQL is built once per instance, and every value goes through a placeholder.
 */
@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    private final String getHumanReview = "SELECT * FROM " +
        getQuotedFullResolvedTableName("AGENT_REVIEW_HUMAN_REVIEW") + " WHERE " +
        quote("HUMAN_REVIEW__PROJECT_KEY") + "=? AND " +
        quote("HUMAN_REVIEW__ID") + "=?";

    private final String deleteHumanReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"))
        .withParameterizedEqualWheres("HUMAN_REVIEW__PROJECT_KEY")
        .withParameterizedEqualWheres("HUMAN_REVIEW__ID")
        .toSql(getDialect());

    /** @return a human review by its id, null if not found */
    public AgentReviewHumanReview getHumanReview(String projectKey, String humanReviewId) throws SQLException {
        // isNotBlank rejects null, empty and whitespace-only values. Preconditions reports them as
        // IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewId), "HumanReview ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getHumanReview(conn, projectKey, humanReviewId);
        }
    }

    /** Update an existing human review */
    public AgentReviewHumanReview updateHumanReview(String userLogin, AgentReviewHumanReview humanReviewToUpdate) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewToUpdate.projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewToUpdate.id), "HumanReview id can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewHumanReview existing = getMandatoryHumanReview(conn, humanReviewToUpdate.projectKey, humanReviewToUpdate.id);
            // A review whose author is null can never be updated. The check runs before any write,
            // so a refused update changes nothing.
            if (existing.createdBy == null || !existing.createdBy.equals(userLogin)) {
                throw new IllegalArgumentException("Only the author of the review can update it");
            }
            long timeMillis = System.currentTimeMillis();
            // Placeholders are bound in this order: like, comment, timestamp, then project key and
            // id for the WHERE clause. Keep this order in step with the update statement.
            PreparedStatement ps = getPreparedStatement(conn, updateHumanReview);
            int i = 0;
            // setObject with Types.BOOLEAN lets a null Boolean be stored as SQL NULL. setBoolean
            // would unbox it and throw NullPointerException.
            ps.setObject(++i, humanReviewToUpdate.like, Types.BOOLEAN);
            ps.setString(++i, humanReviewToUpdate.comment);
            ps.setLong(++i, timeMillis);
            ps.setString(++i, humanReviewToUpdate.projectKey);
            ps.setString(++i, humanReviewToUpdate.id);
            ps.execute();
            // The returned object is the stored row with only like, comment and timestamp
            // replaced. Other fields sent by the caller are ignored.
            existing.like = humanReviewToUpdate.like;
            existing.comment = humanReviewToUpdate.comment;
            existing.lastModifiedTimestamp = timeMillis;
            conn.commit();
            return existing;
        }
    }

    /** Delete an human review
     * @return the deleted review, or an exception if not found
     */
    public AgentReviewHumanReview deleteHumanReview(String userLogin, String projectKey, String humanReviewId) throws SQLException {
        // Unlike the other entry points, blank keys are not rejected up front. They only fail when
        // no row matches and getMandatoryHumanReview throws.
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewHumanReview humanReview = getMandatoryHumanReview(conn, projectKey, humanReviewId);
            if (humanReview.createdBy == null || !humanReview.createdBy.equals(userLogin)) {
                throw new IllegalArgumentException("Only the author of the review can delete it");
            }
            PreparedStatement ps = getPreparedStatement(conn, deleteHumanReview);
            // The order is project key then id, as in the WHERE clauses of deleteHumanReview.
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
        // Only the first matching row is read. An empty result gives null.
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                return readHumanReview(rs);
            } else {
                return null;
            }
        }
    }

    /**
     * Throws IllegalArgumentException rather than returning null. A missing row therefore fails
     * the same way as a refused author.
     */
    private @Nonnull AgentReviewHumanReview getMandatoryHumanReview(DSSDBConnection conn, String projectKey, String humanReviewId) throws SQLException {
        AgentReviewHumanReview humanReview = getHumanReview(conn, projectKey, humanReviewId);
        if (humanReview == null) {
            throw new IllegalArgumentException("Cannot find human review %s of project %s".formatted(humanReviewId, projectKey));
        }
        return humanReview;
    }

    private AgentReviewHumanReview readHumanReview(ResultSet rs) throws SQLException {
        AgentReviewHumanReview humanReview = new AgentReviewHumanReview();
        humanReview.id = rs.getString("HUMAN_REVIEW__ID");
        humanReview.projectKey = rs.getString("HUMAN_REVIEW__PROJECT_KEY");
        humanReview.agentReviewId = rs.getString("HUMAN_REVIEW__AGENT_REVIEW_ID");
        humanReview.runId = rs.getString("HUMAN_REVIEW__RUN_ID");
        humanReview.testId = rs.getString("HUMAN_REVIEW__TEST_ID");
        humanReview.resultId = rs.getString("HUMAN_REVIEW__RESULT_ID");
        // getObject keeps SQL NULL as null, whereas getString and getBoolean alone could not tell
        // NULL from false.
        humanReview.comment = rs.getObject("HUMAN_REVIEW__COMMENT", String.class);
        humanReview.like = rs.getObject("HUMAN_REVIEW__LIKE", Boolean.class);
        humanReview.createdBy = rs.getString("HUMAN_REVIEW__CREATED_BY");
        // getLong returns 0 when the column is NULL.
        humanReview.lastModifiedTimestamp = rs.getLong("HUMAN_REVIEW__LAST_MODIFIED_TIMESTAMP");
        return humanReview;
    }

    /***** ExecutionResult table *****/

    private static class ExecutionResultTable {
        static final String NAME = "AGENT_REVIEW_EXECUTION_RESULT";
        static final String ID = "EXECUTION_RESULT__ID";                 // Primary key
        static final String PROJECT_KEY = "EXECUTION_RESULT__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "EXECUTION_RESULT__AGENT_REVIEW_ID";
        static final String RUN_ID = "EXECUTION_RESULT__RUN_ID";
        static final String TEST_ID = "EXECUTION_RESULT__TEST_ID";
        static final String RESULT_ID = "EXECUTION_RESULT__RESULT_ID";
        static final String ANSWER = "EXECUTION_RESULT__ANSWER";
        static final String RAW_RESPONSE = "EXECUTION_RESULT__RAW_RESPONSE";
        static final String TRAJECTORY = "EXECUTION_RESULT__TRAJECTORY";
        static final String CREATION_TIMESTAMP = "EXECUTION_RESULT__CREATION_TIMESTAMP";

        /**
         * The order of this array is the column order of insertExecutionResult.
         * createExecutionResult binds its values by position in this order.
         */
        static final SchemaColumn[] TABLE_COLUMNS = {
            new SchemaColumn(ID, Type.STRING),
            new SchemaColumn(PROJECT_KEY, Type.STRING),
            new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
            new SchemaColumn(RUN_ID, Type.STRING),
            new SchemaColumn(TEST_ID, Type.STRING),
            new SchemaColumn(RESULT_ID, Type.STRING),
            new SchemaColumn(ANSWER, Type.STRING),
            new SchemaColumn(RAW_RESPONSE, Type.STRING),
            new SchemaColumn(TRAJECTORY, Type.STRING),
            new SchemaColumn(CREATION_TIMESTAMP, Type.BIGINT),
        };

        /**
         * The key pairs the id with the project key. Every single-row lookup and delete here
         * filters on both.
         */
        static final String[] PRIMARY_KEY_COLUMNS = {ID, PROJECT_KEY};
    }

    private final String getExecutionResult = "SELECT * FROM " +
        getQuotedFullResolvedTableName(ExecutionResultTable.NAME) + " WHERE " +
        quote(ExecutionResultTable.PROJECT_KEY) + "=? AND " +
        quote(ExecutionResultTable.ID) + "=?";

    private final String insertExecutionResult = InsertQueryBuilder.insertInto(resolveTable(ExecutionResultTable.NAME))
        .addColumns(ExecutionResultTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    /**
     * Parameters are the project key, then the agent review id.
     */
    private final String deleteExecutionResultsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(ExecutionResultTable.NAME))
        .withParameterizedEqualWheres(ExecutionResultTable.PROJECT_KEY)
        .withParameterizedEqualWheres(ExecutionResultTable.AGENT_REVIEW_ID)
        .toSql(getDialect());

    /**
     * Parameters are the project key, agent review id and run id, in that order.
     */
    private final String deleteExecutionResultForRun = DeleteQueryBuilder.deleteFrom(resolveTable(ExecutionResultTable.NAME))
        .withParameterizedEqualWheres(ExecutionResultTable.PROJECT_KEY)
        .withParameterizedEqualWheres(ExecutionResultTable.AGENT_REVIEW_ID)
        .withParameterizedEqualWheres(ExecutionResultTable.RUN_ID)
        .toSql(getDialect());

    /**
     * Oldest first. Rows with equal timestamps come back in no guaranteed order.
     */
    private final String listExecutionResultsForRun = "SELECT * FROM " +
        getQuotedFullResolvedTableName(ExecutionResultTable.NAME) + " WHERE " +
        quote(ExecutionResultTable.PROJECT_KEY) + "=? AND " +
        quote(ExecutionResultTable.AGENT_REVIEW_ID) + "=? AND " +
        quote(ExecutionResultTable.RUN_ID) + "=? ORDER BY " + quote(ExecutionResultTable.CREATION_TIMESTAMP) + " ASC";

    private AgentReviewExecutionResult readExecutionResult(ResultSet rs) throws SQLException {
        AgentReviewExecutionResult executionResult = new AgentReviewExecutionResult();
        executionResult.id = rs.getString(ExecutionResultTable.ID);
        executionResult.projectKey = rs.getString(ExecutionResultTable.PROJECT_KEY);
        executionResult.agentReviewId = rs.getString(ExecutionResultTable.AGENT_REVIEW_ID);
        executionResult.runId = rs.getString(ExecutionResultTable.RUN_ID);
        executionResult.testId = rs.getString(ExecutionResultTable.TEST_ID);
        executionResult.resultId = rs.getString(ExecutionResultTable.RESULT_ID);
        executionResult.answer = rs.getString(ExecutionResultTable.ANSWER);
        executionResult.rawResponse = rs.getString(ExecutionResultTable.RAW_RESPONSE);
        executionResult.trajectory = rs.getString(ExecutionResultTable.TRAJECTORY);
        // getLong returns 0 when the column is NULL.
        executionResult.creationTimestamp = rs.getLong(ExecutionResultTable.CREATION_TIMESTAMP);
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
            } else {
                return null;
            }
        }
    }

    /**
     * This does not commit, so the caller owns the transaction. The row is read back on the same
     * connection, so the returned object reflects what was stored.
     */
    private AgentReviewExecutionResult createExecutionResult(DSSDBConnection conn,
                                                             String projectKey,
                                                             String agentReviewId,
                                                             String runId,
                                                             String testId,
                                                             String resultId,
                                                             AgentReviewRawExecutionResult rawExecutionResult,
                                                             long timeMillis) throws SQLException {
        String executionResultId = AgentReviewInternalDB.generateId();
        PreparedStatement ps = getPreparedStatement(conn, insertExecutionResult);
        int i = 0;
        // Values follow the order of ExecutionResultTable.TABLE_COLUMNS, which sets the insert's
        // placeholder order. Adding or moving a column there means changing this list too.
        ps.setString(++i, executionResultId);
        ps.setString(++i, projectKey);
        ps.setString(++i, agentReviewId);
        ps.setString(++i, runId);
        ps.setString(++i, testId);
        ps.setString(++i, resultId);
        ps.setString(++i, rawExecutionResult.answer);
        // The raw response column is always written as NULL here, whatever the raw execution
        // result holds.
        ps.setNull(++i, Types.VARCHAR);
        ps.setString(++i, rawExecutionResult.trajectory);
        ps.setLong(++i, timeMillis);
        ps.execute();
        return getExecutionResult(conn, projectKey, executionResultId);
    }

    /***** TraitOverride table *****/

    private static class TraitOverrideTable {
        static final String NAME = "AGENT_REVIEW_TRAIT_OVERRIDE";
        static final String ID = "TRAIT_OVERRIDE__ID";                 // Primary key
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

        /**
         * The order of this array is the column order of insertTraitOverride. createTraitOverride
         * binds its values by position in this order.
         */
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
         * These columns are the ones listTraitOverrides filters on.
         */
        static final String[] RESULT_INDEX_KEYS = {RESULT_ID, PROJECT_KEY};
    }

    /**
     * Newest first, unlike listTraitOverridesForRun, which is oldest first.
     */
    private final String listTraitOverrides = "SELECT * FROM " +
        getQuotedFullResolvedTableName(TraitOverrideTable.NAME) + " WHERE " +
        quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " +
        quote(TraitOverrideTable.RESULT_ID) + "=?" +
        " ORDER BY " + quote(TraitOverrideTable.CREATION_TIMESTAMP) + " DESC";

    private final String getTraitOverride = "SELECT * FROM " +
        getQuotedFullResolvedTableName(TraitOverrideTable.NAME) + " WHERE " +
        quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " +
        quote(TraitOverrideTable.ID) + "=?";

    private final String insertTraitOverride = InsertQueryBuilder.insertInto(resolveTable(TraitOverrideTable.NAME))
            .addColumns(TraitOverrideTable.TABLE_COLUMNS)
            .toSQL(getDialect());

    private final String updateTraitOverride = "UPDATE " + getQuotedFullResolvedTableName(TraitOverrideTable.NAME)
            + " SET " + quote(TraitOverrideTable.LIKE)
            + "=? ," + quote(TraitOverrideTable.LAST_MODIFIED_BY)
            + "=? ," + quote(TraitOverrideTable.LAST_MODIFIED_TIMESTAMP)
            + "=? WHERE " + quote(TraitOverrideTable.PROJECT_KEY)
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

    private final String listTraitOverridesForRun = "SELECT * FROM " +
        getQuotedFullResolvedTableName(TraitOverrideTable.NAME) + " WHERE " +
        quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " +
        quote(TraitOverrideTable.AGENT_REVIEW_ID) + "=? AND " +
        quote(TraitOverrideTable.RUN_ID) + "=? ORDER BY " + quote(TraitOverrideTable.CREATION_TIMESTAMP) + " ASC";

    private final String deleteTraitOverride = DeleteQueryBuilder.deleteFrom(resolveTable(TraitOverrideTable.NAME))
            .withParameterizedEqualWheres(TraitOverrideTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitOverrideTable.ID)
            .toSql(getDialect());

    /** @return a list of trait overrides of this result */
    public List<AgentReviewTraitOverride> listTraitOverrides(String projectKey, String resultId) throws SQLException {
        // Returns an empty list when the result has no overrides.
        List<AgentReviewTraitOverride> ret = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, listTraitOverrides);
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

    /** Create a new trait override */
    public void createTraitOverride(String userLogin, AgentReviewTraitOverride traitOverride) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewResult result = getMandatoryResult(conn, traitOverride.projectKey, traitOverride.resultId);
            long timeMillis = System.currentTimeMillis();
            String traitOverrideId = generateId();
            traitOverride.id = traitOverrideId;
            // The review and run ids are copied from the stored result, overwriting any values the
            // caller set. The passed object is filled in with these ids, the author and the
            // creation time.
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
            // The last-modified timestamp stays NULL until the first update. The last-modified
            // author is already set to the creator.
            ps.setNull(++i, Types.BIGINT);
            ps.execute();
            conn.commit();
        }
    }

    /** Update an existing trait override */
    public AgentReviewTraitOverride updateTraitOverride(String userLogin, AgentReviewTraitOverride traitOverrideToUpdate) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideToUpdate.projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideToUpdate.id), "Run id can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewTraitOverride traitOverride = getMandatoryTraitOverride(conn, traitOverrideToUpdate);
            // As with human reviews, only the creator may change an override. A null creator
            // blocks every update.
            if (traitOverride.createdBy == null || !traitOverride.createdBy.equals(userLogin)) {
                throw new IllegalArgumentException("Only the author of the traitOverride can update it");
            }
            long timeMillis = System.currentTimeMillis();
            // Placeholders are bound as like, modifier, timestamp, then project key and id. This
            // matches the SET and WHERE order of updateTraitOverride.
            PreparedStatement ps = getPreparedStatement(conn, updateTraitOverride);
            int i = 0;
            // setObject keeps a null like as SQL NULL instead of unboxing it.
            ps.setObject(++i, traitOverrideToUpdate.like, Types.BOOLEAN);
            ps.setString(++i, userLogin);
            ps.setLong(++i, timeMillis);
            ps.setString(++i, traitOverrideToUpdate.projectKey);
            ps.setString(++i, traitOverrideToUpdate.id);
            ps.execute();
            // The returned object is the stored override with only like and the last-modified
            // fields replaced.
            traitOverride.like = traitOverrideToUpdate.like;
            traitOverride.lastModifiedBy = userLogin;
            traitOverride.lastModifiedTimestamp = timeMillis;
            conn.commit();
            return traitOverride;
        }
    }
}
