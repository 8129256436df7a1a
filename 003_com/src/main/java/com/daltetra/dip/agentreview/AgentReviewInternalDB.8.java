package com.daltetra.dip.agentreview;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import org.springframework.stereotype.Service;

/**
 * Stores the tests, runs, results, trait data, human reviews and execution results of agent
 * reviews, keyed by project key and agent review id. SQL strings are built once per instance from
 * the resolved table names and dialect.
 */
@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    /**
     * Newest tests come first, so copied tests are inserted in descending creation order.
     */
    private final String listTests = "SELECT * FROM " +
            getQuotedFullResolvedTableName("AGENT_REVIEW_TEST") +
            " WHERE " + quote("TEST__PROJECT_KEY") + "=? AND " + quote("TEST__AGENT_REVIEW_ID") +
            "=? ORDER BY " + quote("TEST__CREATION_TIMESTAMP") + " DESC";

    /**
     * Parameters are bound positionally in TestTable.TABLE_COLUMNS order, so the setters in
     * copyTests must follow that column order.
     */
    private final String insertTest = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TEST"))
            .addColumns(TestTable.TABLE_COLUMNS).toSQL(getDialect());

    private final String deleteTestsForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TEST"))
            .withParameterizedEqualWheres("TEST__PROJECT_KEY")
            .withParameterizedEqualWheres("TEST__AGENT_REVIEW_ID")
            .toSql(getDialect());

    private final String countRuns = "SELECT COUNT(*) FROM " +
            getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=? AND " + quote("RUN__AGENT_REVIEW_ID") + "=?";

    private final String countDanglingRuns = "SELECT COUNT(*) FROM " +
            getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " WHERE " + quote("RUN__STATUS") + "=?";

    /**
     * Positional like insertTest: copyRun binds its parameters in RunTable.TABLE_COLUMNS order.
     */
    private final String insertRun = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_RUN"))
            .addColumns(RunTable.TABLE_COLUMNS).toSQL(getDialect());

    private final String deleteRunsForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_RUN"))
            .withParameterizedEqualWheres("RUN__PROJECT_KEY")
            .withParameterizedEqualWheres("RUN__AGENT_REVIEW_ID")
            .toSql(getDialect());

    /**
     * Oldest runs first, so copies are inserted in start order.
     */
    private final String listRunsForReview = "SELECT * FROM " +
            getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
            " WHERE " + quote("RUN__PROJECT_KEY") + "=? AND " + quote("RUN__AGENT_REVIEW_ID") +
            "=? ORDER BY " + quote("RUN__START_TIMESTAMP") + " ASC";

    private final String deleteResultsForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_RESULT"))
            .withParameterizedEqualWheres("RESULT__PROJECT_KEY")
            .withParameterizedEqualWheres("RESULT__AGENT_REVIEW_ID")
            .toSql(getDialect());

    /**
     * Positional in TraitDefinitionTable.TABLE_COLUMNS order, as bound in
     * copyTraitDefinitionsForRun.
     */
    private final String insertTraitDefinition = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_DEFINITION"))
            .addColumns(TraitDefinitionTable.TABLE_COLUMNS).toSQL(getDialect());

    /**
     * Per-copy state for one copy call. The maps go from source ids to newly generated target ids,
     * so rows copied later can point at the copied rows.
     */
    private static final class AgentReviewCopyContext {
        private final String projectKey;
        private final String sourceAgentReviewId;
        private final String targetAgentReviewId;
        private final Map<String, String> testIdMap = new HashMap<>();
        private final Map<String, String> resultIdMap = new HashMap<>();
        private final Map<String, String> executionResultIdMap = new HashMap<>();

        private AgentReviewCopyContext(String projectKey, String sourceAgentReviewId, String targetAgentReviewId) {
            this.projectKey = projectKey;
            this.sourceAgentReviewId = sourceAgentReviewId;
            this.targetAgentReviewId = targetAgentReviewId;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        // Version 0 means no tables yet, and the full current schema is created in one pass. The
        // migration blocks below need 0 < version, so they never run on a fresh database.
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
                createTable("AGENT_REVIEW_TRAIT_OVERRIDE", TraitOverrideTable.TABLE_COLUMNS, TraitOverrideTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_OVERRIDE", TraitOverrideTable.RESULT_INDEX_KEYS, st);
                // This table is created without a primary key; rows are reached only through the
                // run index.
                createTable("AGENT_REVIEW_TRAIT_DEFINITION", TraitDefinitionTable.TABLE_COLUMNS, null, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_DEFINITION", TraitDefinitionTable.RUN_INDEX_KEYS, st);
                createTable("AGENT_REVIEW_TRAIT_OUTCOME", TraitOutcomeTable.TABLE_COLUMNS, TraitOutcomeTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_OUTCOME", TraitOutcomeTable.RESULT_INDEX_KEYS, st);
            }
        }

        // Also true for version 1 stores only. A version 1 store runs this block and then the
        // version 2 block, in that order.
        if (0 < currentSchemaVersion && currentSchemaVersion <= 1) {
            try (Statement st = conn.createStatement()) {
                /* Rename the column Message to ErrorMessage */
                String previousRunMessageColumnName = "RUN__MESSAGE";
                String renameMessageColumn = "ALTER TABLE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " RENAME COLUMN "
                        + quote(previousRunMessageColumnName) + " TO " + quote("RUN__ERROR_MESSAGE");
                // The rename must come before anything that reads RUN__ERROR_MESSAGE.
                getPreparedStatement(conn, renameMessageColumn).execute();

                /* Add a new column Name */
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RUN"))
                        .addColumns(new SchemaColumn("RUN__NAME", Type.STRING)).execute(st, getDialect());

                /* Set a default name to a Run */
                String defaultRunName = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " SET " +
                        quote("RUN__NAME") + "= 'Run #' ||" + quote("RUN__ID");
                // Gives every existing run a name from its id, for example id 42 becomes "Run
                // #42"; || is SQL string concatenation.
                PreparedStatement ps = getPreparedStatement(conn, defaultRunName);
                ps.execute();

                /* Add a new column TEST_IDS */
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RUN"))
                        .addColumns(new SchemaColumn("RUN__TEST_IDS", Type.STRING)).execute(st, getDialect());
            }
        }

        // Applies to stores at version 1 or 2, after the version 1 steps when both apply.
        if (0 < currentSchemaVersion && currentSchemaVersion <= 2) {
            try (Statement st = conn.createStatement()) {
                // Add a column for test validation mode.
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_TEST"))
                        .addColumns(new SchemaColumn("TEST__HITL_VALIDATION_POLICY", Type.STRING))
                        .execute(st, getDialect());

                // Set default HITL validation policy for existing tests.
                String backfillValidationMode = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_TEST") + " SET " +
                        quote("TEST__HITL_VALIDATION_POLICY") + "=? WHERE " + quote("TEST__HITL_VALIDATION_POLICY") + " IS NULL";
                // Only rows still NULL are filled, so running this again keeps any policy already
                // set.
                PreparedStatement ps = getPreparedStatement(conn, backfillValidationMode);
                ps.setString(1, AgentReview.DEFAULT_HITL_VALIDATION_POLICY.name());
                ps.execute();
            }
        }
    }

    /**
     * Returns 0 when the count query yields no row.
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
     * Runs still marked RUNNING are marked FINISHED, with an abort message and the current time.
     * SQL errors are logged and swallowed, so a failure here never stops the caller.
     */
    public void cleanupDanglingRuns() {
        try {
            // Count the number of runs to clean up
            int nbDanglingRuns = 0;

            // Counting first skips the update and the commit when no run is dangling.
            try (DSSDBConnection conn = acquireConnection()) {
                PreparedStatement psCount = getPreparedStatement(conn, countDanglingRuns);
                psCount.setString(1, AgentReviewRunState.RUNNING.name());

                try (ResultSet rs = psCount.executeQuery()) {
                    if (rs.next()) {
                        nbDanglingRuns = rs.getInt(1);
                    }
                }

                logger.info("Collected " + nbDanglingRuns +  " runs to cleanup");

                if (nbDanglingRuns > 0) {
                    // Parameter order is new status, message, timestamp, then the RUNNING status
                    // to match.
                    PreparedStatement psFinish = getPreparedStatement(conn, finishDanglingJobs);
                    psFinish.setString(1, AgentReviewRunState.FINISHED.name());
                    psFinish.setString(2, "Unterminated run, aborted when starting DSS");
                    psFinish.setLong(3, System.currentTimeMillis());
                    psFinish.setString(4, AgentReviewRunState.RUNNING.name());
                    psFinish.execute();
                    conn.commit();
                }

            }
        } catch (SQLException e) {
            logger.error("Error while cleaning up dangling runs.", e);
        }
    }

    /**
     * UNION ALL keeps every author row from both tables, and COUNT(DISTINCT) then counts a user
     * found in both only once.
     */
    private final String countDistinctContributors = "SELECT COUNT(DISTINCT contributors) FROM (" +
            "SELECT " + quote("HUMAN_REVIEW__CREATED_BY") + " AS contributors FROM " +
            getQuotedFullResolvedTableName("AGENT_REVIEW_HUMAN_REVIEW") +
            " WHERE " + quote("HUMAN_REVIEW__PROJECT_KEY") + "=? AND " + quote("HUMAN_REVIEW__AGENT_REVIEW_ID") + "=? " +
            "UNION ALL " +
            "SELECT " + quote("TRAIT_OVERRIDE__CREATED_BY") + " AS contributors FROM " +
            getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_OVERRIDE") +
            " WHERE " + quote("TRAIT_OVERRIDE__PROJECT_KEY") + "=? AND " + quote("TRAIT_OVERRIDE__AGENT_REVIEW_ID") + "=?" +
            ") AS combined_results";

    public int countDistinctContributors(String projectKey, String agentReviewId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, countDistinctContributors);

            // Set parameters for both parts of the UNION ALL
            int paramIndex = 1;
            ps.setString(paramIndex++, projectKey);
            ps.setString(paramIndex++, agentReviewId);
            ps.setString(paramIndex++, projectKey);
            ps.setString(paramIndex, agentReviewId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        // Only reached if the count query returns no row.
        return 0;
    }

    static String generateId() {
        return generateId(0);
    }

    /**
     * Format is "<epoch millis>-<index>-<6 generated chars>". The index separates ids made in the
     * same millisecond by one caller, and the generated suffix separates ids from different
     * callers.
     */
    static String generateId(int index) {
        return String.format("%d-%d-%s", System.currentTimeMillis(), index, SecretKeyGenerator.generate(6));
    }

    /**
     * Test deletion is committed on its own before the other deletes run. The run, result, trait,
     * and execution result deletes are committed together by the final commit.
     */
    public void clearAgentReviewData(String projectKey, String agentReviewId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement testSt = getPreparedStatement(conn, deleteTestsForReview);
            testSt.setString(1, projectKey);
            testSt.setString(2, agentReviewId);
            testSt.execute();
            conn.commit();

            PreparedStatement runSt = getPreparedStatement(conn, deleteRunsForReview);
            runSt.setString(1, projectKey);
            runSt.setString(2, agentReviewId);
            runSt.execute();

            PreparedStatement resultSt = getPreparedStatement(conn, deleteResultsForReview);
            resultSt.setString(1, projectKey);
            resultSt.setString(2, agentReviewId);
            resultSt.execute();

            PreparedStatement traitOverrideSt = getPreparedStatement(conn, deleteTraitOverridesForReview);
            traitOverrideSt.setString(1, projectKey);
            traitOverrideSt.setString(2, agentReviewId);
            traitOverrideSt.execute();

            PreparedStatement traitDefinitionSt = getPreparedStatement(conn, deleteTraitDefinitionsForReview);
            traitDefinitionSt.setString(1, projectKey);
            traitDefinitionSt.setString(2, agentReviewId);
            traitDefinitionSt.execute();

            PreparedStatement traitOutcomeSt = getPreparedStatement(conn, deleteTraitOutcomesForReview);
            traitOutcomeSt.setString(1, projectKey);
            traitOutcomeSt.setString(2, agentReviewId);
            traitOutcomeSt.execute();

            PreparedStatement executionResultSt = getPreparedStatement(conn, deleteExecutionResultsForReview);
            executionResultSt.setString(1, projectKey);
            executionResultSt.setString(2, agentReviewId);
            executionResultSt.execute();

            conn.commit();
        }
    }

    /**
     * All inserts go through one connection and are committed only at the end. An exception before
     * the commit leaves nothing committed by this call.
     */
    public void copyAgentReviewData(String projectKey, String sourceAgentReviewId, String targetAgentReviewId, boolean includeResults) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewCopyContext copyContext = new AgentReviewCopyContext(projectKey, sourceAgentReviewId, targetAgentReviewId);

            // Tests must be copied first: copyRun rewrites its test id list through testIdMap,
            // which this step fills.
            copyTests(conn, copyContext);

            if (includeResults) {
                copyRunsAndRelatedData(conn, copyContext);
            }

            conn.commit();
        }
    }

    /**
     * Each copied test gets a fresh id and belongs to the target review. Content, authors and
     * timestamps are kept from the source test.
     */
    private void copyTests(DSSDBConnection conn, AgentReviewCopyContext copyContext) throws SQLException {
        PreparedStatement listTestsSt = getPreparedStatement(conn, listTests);
        listTestsSt.setString(1, copyContext.projectKey);
        listTestsSt.setString(2, copyContext.sourceAgentReviewId);

        try (ResultSet rs = listTestsSt.executeQuery()) {
            while (rs.next()) {
                AgentReviewTest sourceTest = readTest(rs);
                String targetTestId = generateId();
                copyContext.testIdMap.put(sourceTest.id, targetTestId);

                // Prepared per row, bound in TestTable column order, and run once per source test.
                PreparedStatement insertTestSt = getPreparedStatement(conn, insertTest);
                int i = 0;
                insertTestSt.setString(++i, targetTestId);
                insertTestSt.setString(++i, copyContext.projectKey);
                insertTestSt.setString(++i, copyContext.targetAgentReviewId);
                insertTestSt.setString(++i, sourceTest.query);
                insertTestSt.setString(++i, sourceTest.referenceAnswer);
                insertTestSt.setString(++i, sourceTest.expectations);
                insertTestSt.setString(++i, sourceTest.hitlValidationPolicy.name());
                insertTestSt.setLong(++i, sourceTest.creationTimestamp);
                insertTestSt.setString(++i, sourceTest.createdBy);
                insertTestSt.setLong(++i, sourceTest.lastModifiedTimestamp);
                insertTestSt.setString(++i, sourceTest.lastModifiedBy);
                insertTestSt.execute();
            }
        }
    }

    /**
     * For each source run, the run row is inserted first, then its trait definitions, results,
     * execution results, trait outcomes, trait overrides and human reviews.
     */
    private void copyRunsAndRelatedData(DSSDBConnection conn, AgentReviewCopyContext copyContext) throws SQLException {
        PreparedStatement listRunsSt = getPreparedStatement(conn, listRunsForReview);
        listRunsSt.setString(1, copyContext.projectKey);
        listRunsSt.setString(2, copyContext.sourceAgentReviewId);

        try (ResultSet runsRs = listRunsSt.executeQuery()) {
            while (runsRs.next()) {
                AgentReviewRun sourceRun = readRun(runsRs);
                String sourceRunId = sourceRun.id;
                String targetRunId = sourceRun.id;
                // The test id list is read from the raw column, because readRun's result is not
                // used for it here.
                copyRun(conn, copyContext, sourceRun, targetRunId, runsRs.getString("RUN__TEST_IDS"));

                copyTraitDefinitionsForRun(conn, copyContext, sourceRunId, targetRunId);
                copyResultsForRun(conn, copyContext, sourceRunId, targetRunId);
                copyExecutionResultsForRun(conn, copyContext, sourceRunId, targetRunId);
                copyTraitOutcomesForRun(conn, copyContext, sourceRunId, targetRunId);
                copyTraitOverridesForRun(conn, copyContext, sourceRunId, targetRunId);
                copyHumanReviewsForRun(conn, copyContext, sourceRunId, targetRunId);
            }
        }
    }

    /**
     * Test ids found in testIdMap are replaced by the copied test ids. Ids not in the map are kept
     * as they are, and the list is stored again as comma-separated text.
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
        // Status, error message and name are copied as they are, so a copied run keeps its source
        // state.
        insertRunSt.setInt(++i, sourceRun.nbExecutions);
        insertRunSt.setString(++i, sourceRun.status.name());
        // The error message may be null, so it is bound through setNullableString.
        setNullableString(insertRunSt, ++i, sourceRun.errorMessage);
        insertRunSt.setString(++i, sourceRun.name);
        insertRunSt.setString(++i, String.join(",", targetRunTestIds));
        insertRunSt.execute();
    }

    /**
     * Definitions keep their own ids and are attached to the target review and run id. They are
     * read using the source review id and run id.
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

}
