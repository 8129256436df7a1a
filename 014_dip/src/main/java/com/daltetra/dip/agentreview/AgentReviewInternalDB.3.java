package com.daltetra.dip.agentreview;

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
import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();
    private final String deleteExecutionResultTurnsForRun = DeleteQueryBuilder.deleteFrom(executionResultTurnTable)
            .withParameterizedEqualWheres("TURN__PROJECT_KEY").withParameterizedEqualWheres("TURN__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("TURN__RUN_ID")
            .toSql(getDialect());

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    private final String getRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=?" +
            " AND " + quote("RUN__AGENT_REVIEW_ID") + "=?" +
            " AND " + quote("RUN__ID") + "=?";
    private final String insertRun = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_RUN"))
            .addColumns(RunTable.TABLE_COLUMNS)
            .toSQL(getDialect());
    private final String finishRun = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " SET " + quote("RUN__END_TIMESTAMP") + "=?" +
            " ," + quote("RUN__STATUS") + "=?" +
            " WHERE " + quote("RUN__ID") + "=?" +
            " AND " + quote("RUN__PROJECT_KEY") + "=?" +
            " AND " + quote("RUN__AGENT_REVIEW_ID") + "=?";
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

    private final String listRunsForReview = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=?" +
            " AND " + quote("RUN__AGENT_REVIEW_ID") + "=?" +
            " ORDER BY " + quote("RUN__START_TIMESTAMP") + " ASC";

    public List<AgentReviewRun> listRuns(String projectKey, String agentReviewId, long limit, Set<AgentReviewRunState> states) throws SQLException {
        // Callers may ask for at most 10 runs. A limit of 0 or less means no LIMIT clause is
        // added.
        if (limit > 10L) {
            throw new IllegalArgumentException("List runs limit for heatmap cannot be higher than %s".formatted(Integer.valueOf(10)));
        }
        // Returns early instead of building an IN clause with no values.
        if (states.isEmpty()) {
            return List.of();
        }
        List<AgentReviewRun> ret = new ArrayList<>();
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        queryBuilder.select("*");
        queryBuilder.from(resolveTable("AGENT_REVIEW_RUN"), "AGENT_REVIEW_RUN");
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__AGENT_REVIEW_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        // The status names are written into the SQL rather than bound, so only the two
        // placeholders below are set.
        queryBuilder.where(EBF.col("RUN__STATUS").inList(states.stream().map(Enum::name).toList()));
        queryBuilder.order("RUN__START_TIMESTAMP", QueryAst.OrderType.DESC);
        // RUN__ID is stored as text, so it is cast to a number to break ties on start time.
        // Otherwise "10" would sort before "9".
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

    public AgentReviewRun createRun(String userLogin, String projectKey, AgentReview agentReview,
                                    String agentVersion,
                                    String agentProjectLastCommitId,
                                    String reviewProjectProjectLastCommitId,
                                    List<String> testIds,
                                    @Nullable String runName) throws SQLException {
        // Run ids are computed as the current maximum plus one, so two concurrent creators for the
        // same review can pick the same id. The loop retries only on a unique-key violation, for
        // at most 5 attempts in total (attempt 0 to 4).
        int maxRetries = 5;
        int attempt = 0;
        // Test ids are stored as one comma-joined string, e.g. ["a","b"] becomes "a,b". An id that
        // itself contains a comma would come back split in two.
        String testIdsAsString = String.join(",", testIds);
        while (true) {
            try (DSSDBConnection conn = acquireConnection()) {
                String runId = getNextRunIdForReview(conn, projectKey, agentReview.id);

                PreparedStatement ps = getPreparedStatement(conn, insertRun);
                // The bindings follow the column order given to insertRun, so adding or moving a
                // column means updating this sequence to match.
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
                // The end timestamp is 0 while the run is in progress. It is set when the run is
                // finished, failed or aborted.
                ps.setLong(++i, 0);
                ps.setInt(++i, agentReview.nbExecutions);
                ps.setString(++i, AgentReviewRunState.RUNNING.name());
                ps.setNull(++i, Types.VARCHAR);
                // A blank or null name falls back to a default built from the id, e.g. run id "7"
                // gives "Run #7".
                if (StringUtils.isBlank(runName)) {
                    ps.setString(++i, "Run #" + runId);
                } else {
                    ps.setString(++i, runName);
                }
                ps.setString(++i, testIdsAsString);
                ps.execute();
                conn.commit();
                return getRun(conn, projectKey, agentReview.id, runId);
            } catch (SQLException e) {
                // Only a unique-key clash is retried. Any other SQL error is rethrown at once
                // without retrying.
                if (isConstraintViolation(e)) {
                    if (attempt < maxRetries - 1) {
                        logger.debug("Concurrent run creation detected for review " + agentReview.id + ", retrying (attempt " + (attempt + 1) + ")");
                        try {
                            // A random pause of 10 to 59 ms spreads out colliding creators, so
                            // they do not read the same maximum again in lockstep.
                            Thread.sleep(10 + (long) (Math.random() * 50));
                            attempt++;
                            continue;
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag before converting the interruption into
                            // an SQLException, so callers can still see that the thread was
                            // interrupted.
                            Thread.currentThread().interrupt();
                            throw new SQLException("Interrupted during retry", ex);
                        }
                    } else {
                        throw new SQLException("Failed to create run after " + maxRetries + " attempts", e);
                    }
                }
                throw e;
            }
        }
    }

    private boolean isConstraintViolation(SQLException e) {
        // SQLSTATE 23505 is the standard code for a unique constraint violation.
        return "23505".equals(e.getSQLState());
    }

    public AgentReviewRun getRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        // Only the project key is checked here. The other ids are passed to the query as given.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    public AgentReviewRun finishRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            long timeMillis = System.currentTimeMillis();
            PreparedStatement ps = getPreparedStatement(conn, finishRun);
            // The placeholders of finishRun put the run id before the project key and review id,
            // which differs from the other run statements. The error message is left as it was.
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

    public AgentReviewRun failRun(String projectKey, String agentReviewId, String runId, String throwException) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            // A failure is stored with status FINISHED plus a non-null error message. The error
            // message is therefore what tells a failed run apart from a finished one, including in
            // getPreviousFinishedRunBefore.
            updateRunState(conn, projectKey, agentReviewId, runId, AgentReviewRunState.FINISHED, throwException);
            conn.commit();
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    public AgentReviewRun abortRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewRun run = getMandatoryRun(conn, projectKey, agentReviewId, runId);
            // Aborting is a no-op for a run that is not RUNNING. The stored run is returned
            // unchanged and nothing is committed.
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
     * All listed runs are removed in one transaction that is committed only after the loop. A
     * missing or still-running run throws before the commit, so no deletion in the call is
     * committed. A duplicate id fails on its second lookup, because the row was already deleted on
     * this connection.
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
     * Returns the latest FINISHED run of the same review that started strictly before the given
     * run, or null if there is none. Throws InvalidParameterException if the given run does not
     * exist.
     */
    public @Nullable AgentReviewRun getPreviousFinishedRunBefore(String projectKey, String agentReviewId, String runId) throws SQLException {
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        queryBuilder.select("*");
        queryBuilder.from(resolveTable("AGENT_REVIEW_RUN"), "AGENT_REVIEW_RUN");
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__AGENT_REVIEW_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation("RUN__STATUS", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        // A strict comparison keeps the given run out of the result even when it is itself
        // FINISHED.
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
     * rs.getInt returns 0 for an SQL NULL, so a review with no runs yet gets id "1". A review
     * whose highest id is 9 gets "10".
     */
    private String getNextRunIdForReview(DSSDBConnection conn, String projectKey, String agentReviewId) throws SQLException {
        PreparedStatement maxRunIdPs = getPreparedStatement(conn, getMaxRunId);
        maxRunIdPs.setString(1, projectKey);
        maxRunIdPs.setString(2, agentReviewId);
        try (ResultSet rs = maxRunIdPs.executeQuery()) {
            rs.next();
            int maxId = rs.getInt(1);
            return String.valueOf(maxId + 1);
        }
    }

    /**
     * Returns null when no row matches. getMandatoryRun is the variant that throws instead.
     */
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
     * Every state change also sets the end timestamp to the current time, including aborts.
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

    public void updateRunName(String projectKey, String agentReviewId, String runId, @Nullable String newName) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            PreparedStatement ps = getPreparedStatement(conn, updateRunName);
            // A null or blank name is stored as given. The default name is applied only at
            // creation.
            ps.setString(1, newName);
            ps.setString(2, projectKey);
            ps.setString(3, agentReviewId);
            ps.setString(4, runId);
            ps.execute();
            conn.commit();
        }
    }

    public List<String> getTestIdsForRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {

            PreparedStatement ps = getPreparedStatement(conn, getTestIdsForRun);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.setString(3, runId);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                // A missing run throws. An existing run with a blank test id string yields an
                // empty list.
                if (!rs.next()) {
                    throw new InvalidParameterException("Run with id %s does not exist in agent review %s of project %s".formatted(runId, agentReviewId, projectKey));
                }
                String testIdsAsString = rs.getString(1);
                if (StringUtils.isBlank(testIdsAsString)) {
                    return Collections.emptyList();
                }
                // The returned list is fixed-size, so callers cannot add to or remove from it.
                return Arrays.asList(testIdsAsString.split(","));
            }
        }
    }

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
        // valueOf throws if the stored status is null or is not a known AgentReviewRunState name.
        run.status = AgentReviewRunState.valueOf(rs.getString("RUN__STATUS"));
        run.errorMessage = rs.getString("RUN__ERROR_MESSAGE");
        run.name = rs.getString("RUN__NAME");
        return run;
    }
}
