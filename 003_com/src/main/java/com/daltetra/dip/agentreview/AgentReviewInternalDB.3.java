package com.daltetra.dip.agentreview;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service that keeps agent review runs and their results in the internal database. The SQL
 * strings below are built once, when the instance is created, from the resolved table names and
 * the current dialect.
 */
@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {
    private final String getRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " WHERE "
            + quote("RUN__PROJECT_KEY") + "=? AND " + quote("RUN__AGENT_REVIEW_ID") + "=? AND "
            + quote("RUN__ID") + "=?";

    private final String insertRun = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_RUN"))
            .addColumns(RunTable.TABLE_COLUMNS).toSQL(getDialect());

    private final String updateRunName = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " SET "
            + quote("RUN__NAME") + "=? WHERE " + quote("RUN__PROJECT_KEY") + "=? AND "
            + quote("RUN__AGENT_REVIEW_ID") + "=? AND " + quote("RUN__ID") + "=?";

    private final String deleteRun = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_RUN"))
            .withParameterizedEqualWheres("RUN__PROJECT_KEY").withParameterizedEqualWheres("RUN__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("RUN__ID").toSql(getDialect());

    private final static DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    /**
     * Creates a run in RUNNING state and returns it as read back from the database. The run id is
     * the current highest id for the review plus one, so two concurrent calls can compute the same
     * id. The losing insert then fails with a constraint violation and the whole step is retried
     * on a fresh connection. With maxRetries = 5 there are at most 5 attempts and 4 sleeps, so
     * about 240 ms of waiting at most. Test ids are stored comma-joined, so an id containing a
     * comma will not read back as a single id.
     */
    public AgentReviewRun createRun(String userLogin, String projectKey, AgentReview agentReview, String agentVersion,
            String agentProjectLastCommitId, String reviewProjectProjectLastCommitId, List<String> testIds,
            @Nullable String runName) throws SQLException {
        final int maxRetries = 5;
        int attempt = 0;
        // An empty list is stored as an empty string, which getTestIdsForRun reads back as an
        // empty list.
        final String testIdsAsString = String.join(",", testIds);

        while (true) {
            try (DSSDBConnection conn = acquireConnection()) {
                // The id is computed on the same connection, right before the insert, to keep the
                // gap for a concurrent insert small.
                String runId = getNextRunIdForReview(conn, projectKey, agentReview.id);

                PreparedStatement ps = getPreparedStatement(conn, insertRun);
                // Bindings must follow the column order of RunTable.TABLE_COLUMNS used to build
                // insertRun.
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
                // End timestamp 0 marks a run that has not ended yet.
                ps.setLong(++i, 0);
                ps.setInt(++i, agentReview.nbExecutions);
                ps.setString(++i, AgentReviewRunState.RUNNING.name());
                ps.setNull(++i, Types.VARCHAR);
                if (StringUtils.isBlank(runName)) {
                    // For example, a review whose highest run id is 7 gets "Run #8".
                    ps.setString(++i, "Run #" + runId); // default name
                } else {
                    ps.setString(++i, runName);
                }
                ps.setString(++i, testIdsAsString);
                ps.execute();
                conn.commit();

                return getRun(conn, projectKey, agentReview.id, runId);
            } catch (SQLException e) {
                // Only a constraint violation is treated as a concurrent id clash worth retrying.
                // Any other SQL error is rethrown at once.
                if (isConstraintViolation(e)) {
                    if (attempt < maxRetries - 1) {
                        logger.debug("Concurrent run creation detected for review " + agentReview.id + ", retrying (attempt " + (attempt + 1) + ")");
                        try {
                            Thread.sleep(10 + (long)(Math.random() * 50)); // Wait 10 to 60 ms
                            attempt++;
                            continue; // Retry
                        } catch (InterruptedException ex) {
                            // Restore the interrupt flag so callers can still see the interruption
                            // after it is turned into an SQLException.
                            Thread.currentThread().interrupt();
                            throw new SQLException("Interrupted during retry", ex);
                        }
                    } else {
                        throw new SQLException("Failed to create run after " + maxRetries + " attempts", e);
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    private boolean isConstraintViolation(SQLException e) {
        // Compares the SQLSTATE only. Vendor error codes are ignored.
        return "23505".equals(e.getSQLState());
    }

    /**
     * Returns null when no such run exists. Only the project key is checked up front.
     */
    public AgentReviewRun getRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Throws InvalidParameterException if the run does not exist. The current state is not
     * checked, so a run that has already ended gets its end time and state overwritten.
     */
    public AgentReviewRun finishRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            long timeMillis = System.currentTimeMillis();
            PreparedStatement ps = getPreparedStatement(conn, finishRun);
            // Parameters go in the order timestamp, state, run id, project key, review id. Keep
            // this in step with the placeholders of finishRun.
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
     * Stores the given message as the run's error message and moves the run to FINISHED.
     */
    public AgentReviewRun failRun(String projectKey, String agentReviewId, String runId, String throwException)
            throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            updateRunState(conn, projectKey, agentReviewId, runId, AgentReviewRunState.FINISHED, throwException);
            conn.commit();
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Does nothing if the run is no longer RUNNING, so calling it repeatedly or after the run
     * ended returns the stored run unchanged.
     */
    public AgentReviewRun abortRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewRun run = getMandatoryRun(conn, projectKey, agentReviewId, runId);
            if (run.status != AgentReviewRunState.RUNNING) {
                logger.info("Run with id " + runId + " is not in RUNNING status, it is already finished. "
                        + "Returning the run as is.");
                return run;
            }
            updateRunState(conn, projectKey, agentReviewId, runId, AgentReviewRunState.ABORTED, null);
            conn.commit();
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Deletes every listed run together with its dependent rows. The commit happens only once,
     * after the loop. A missing or still-running run throws before that commit is reached, so none
     * of the earlier deletes in the call are committed.
     */
    public List<AgentReviewRun> deleteRuns(String projectKey, String agentReviewId, List<String> runIds)
            throws SQLException {
        List<AgentReviewRun> deletedRuns = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            for (String runId : runIds) {
                AgentReviewRun run = getMandatoryRun(conn, projectKey, agentReviewId, runId);
                if (AgentReviewRunState.RUNNING.equals(run.status)) {
                    throw new IllegalStateException("Run %s of agent review %s in project %s is still running. Wait for it to finish or abort it, before deleting it.".formatted(runId,
                            agentReviewId,
                            projectKey));
                }

                // Rows that belong to the run are removed first. The run row itself is deleted
                // last.
                PreparedStatement psTraitOverrides = getPreparedStatement(conn, deleteTraitOverridesForRun);
                psTraitOverrides.setString(1, projectKey);
                psTraitOverrides.setString(2, agentReviewId);
                psTraitOverrides.setString(3, runId);
                psTraitOverrides.execute();

                PreparedStatement psHumanReviews = getPreparedStatement(conn, deleteHumanReviewsForRun);
                psHumanReviews.setString(1, projectKey);
                psHumanReviews.setString(2, agentReviewId);
                psHumanReviews.setString(3, runId);
                psHumanReviews.execute();

                PreparedStatement psExecutionResults = getPreparedStatement(conn, deleteExecutionResultForRun);
                psExecutionResults.setString(1, projectKey);
                psExecutionResults.setString(2, agentReviewId);
                psExecutionResults.setString(3, runId);
                psExecutionResults.execute();

                PreparedStatement psResult = getPreparedStatement(conn, deleteResultForRun);
                psResult.setString(1, projectKey);
                psResult.setString(2, agentReviewId);
                psResult.setString(3, runId);
                psResult.execute();

                PreparedStatement psTraitOutcome = getPreparedStatement(conn, deleteTraitOutcomesForRun);
                psTraitOutcome.setString(1, projectKey);
                psTraitOutcome.setString(2, agentReviewId);
                psTraitOutcome.setString(3, runId);
                psTraitOutcome.execute();

                PreparedStatement psTraitDefinition = getPreparedStatement(conn, deleteTraitDefinitionForRun);
                psTraitDefinition.setString(1, projectKey);
                psTraitDefinition.setString(2, agentReviewId);
                psTraitDefinition.setString(3, runId);
                psTraitDefinition.execute();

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
     * Returns the first FINISHED run of the same review that the getPreviousFinishedRunBefore
     * query yields for the current run's start timestamp, or null if there is none. Throws if the
     * current run does not exist.
     */
    @Nullable
    public AgentReviewRun getPreviousFinishedRunBefore(String projectKey, String agentReviewId, String runId)
            throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewRun currentRun = getMandatoryRun(conn, projectKey, agentReviewId, runId);

            PreparedStatement ps = getPreparedStatement(conn, getPreviousFinishedRunBefore);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, AgentReviewRunState.FINISHED.name());
            ps.setLong(4, currentRun.startTimestamp);

            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return readRun(rs);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Reads the highest run id for the review and adds one. When the review has no runs, getInt
     * returns 0 for the SQL NULL, so the first id is "1". Does not commit and reserves nothing.
     */
    private String getNextRunIdForReview(DSSDBConnection conn, String projectKey, String agentReviewId)
            throws SQLException {
        PreparedStatement maxRunIdPs = getPreparedStatement(conn, getMaxRunId);
        maxRunIdPs.setString(1, projectKey);
        maxRunIdPs.setString(2, agentReviewId);
        try (ResultSet rs = maxRunIdPs.executeQuery()) {
            rs.next();
            int maxId = rs.getInt(1);
            return String.valueOf(maxId + 1);
        }
    }

    private AgentReviewRun getRun(DSSDBConnection conn, String projectKey, String agentReviewId, String runId)
            throws SQLException {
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

    /**
     * Same as getRun, but a missing run becomes an InvalidParameterException instead of null.
     */
    @Nonnull
    private AgentReviewRun getMandatoryRun(DSSDBConnection conn, String projectKey, String agentReviewId, String runId)
            throws SQLException {
        AgentReviewRun run = getRun(conn, projectKey, agentReviewId, runId);
        if (run == null) {
            throw new InvalidParameterException("Run with id %s does not exist in agent review %s of project %s".formatted(runId,
                    agentReviewId,
                    projectKey));
        }
        return run;
    }

    /**
     * Does not commit, so the caller decides when the state change becomes visible. The end
     * timestamp is always set to the current time.
     */
    private void updateRunState(DSSDBConnection conn, String projectKey, String agentReviewId, String runId,
            @Nonnull AgentReviewRunState status, @Nullable String errorMessage) throws SQLException {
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
     * A blank or null name is stored as given. The "Run #id" default is applied only at creation.
     */
    public void updateRunName(String projectKey, String agentReviewId, String runId, @Nullable String newName)
            throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            this.getMandatoryRun(conn, projectKey, agentReviewId, runId);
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
     * Unlike getRun, a missing run throws rather than returning an empty list. A blank stored
     * value gives an empty list. The list returned by Arrays.asList cannot be resized.
     */
    public List<String> getTestIdsForRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getTestIdsForRun);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, runId);

            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    String testIdsAsString = rs.getString(1);
                    if (StringUtils.isBlank(testIdsAsString)) {
                        return Collections.emptyList();
                    } else {
                        return Arrays.asList(testIdsAsString.split(","));
                    }
                } else {
                    throw new InvalidParameterException("Run with id %s does not exist in agent review %s of project %s".formatted(
                            runId,
                            agentReviewId,
                            projectKey));
                }
            }
        }
    }

    /**
     * An unknown status string makes valueOf throw IllegalArgumentException. A NULL timestamp
     * column reads as 0.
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
        static final String CREATION_TIMESTAMP = "RESULT__CREATION_TIMESTAMP";

        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[] { new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING), new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING), new SchemaColumn(TEST_ID, Type.STRING),
                new SchemaColumn(QUERY, Type.STRING), new SchemaColumn(REFERENCE_ANSWER, Type.STRING),
                new SchemaColumn(EXPECTATIONS, Type.STRING), new SchemaColumn(RAW_QUERY, Type.STRING),
                new SchemaColumn(CREATION_TIMESTAMP, Type.BIGINT) };

        /**
         * A result id is unique within a project, not globally.
         */
        static final String[] PRIMARY_KEY_COLUMNS = new String[] { ID, PROJECT_KEY };

        static final String[] LIST_ALL_RESULTS_INDEX_KEYS = new String[] { ID, PROJECT_KEY, CREATION_TIMESTAMP,
                ID };

        /**
         * Matches the filter and sort of listResultsForRun: run, review and project, then creation
         * time.
         */
        static final String[] RUN_INDEX_KEYS = new String[] { RUN_ID, AGENT_REVIEW_ID, PROJECT_KEY, CREATION_TIMESTAMP };
    }

    private final String getResult = "SELECT * FROM " + getQuotedFullResolvedTableName(ResultTable.NAME) + " WHERE "
            + quote(ResultTable.PROJECT_KEY) + "=? AND " + quote(ResultTable.ID) + "=?";
    private final String insertResult = InsertQueryBuilder.insertInto(resolveTable(ResultTable.NAME))
            .addColumns(ResultTable.TABLE_COLUMNS).toSQL(getDialect());

    private final String deleteResultsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(ResultTable.NAME))
            .withParameterizedEqualWheres(ResultTable.PROJECT_KEY).withParameterizedEqualWheres(ResultTable.AGENT_REVIEW_ID)
            .toSql(getDialect());
    private final String deleteResultForRun = DeleteQueryBuilder.deleteFrom(resolveTable(ResultTable.NAME))
            .withParameterizedEqualWheres(ResultTable.PROJECT_KEY).withParameterizedEqualWheres(ResultTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(ResultTable.RUN_ID).toSql(getDialect());
    /**
     * Results come back in creation order, oldest first.
     */
    private final String listResultsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName(ResultTable.NAME)
            + " WHERE " + quote(ResultTable.PROJECT_KEY) + "=? AND " + quote(ResultTable.AGENT_REVIEW_ID) + "=? AND "
            + quote(ResultTable.RUN_ID) + "=? ORDER BY " + quote(ResultTable.CREATION_TIMESTAMP) + " ASC";
}
