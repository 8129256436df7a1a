package com.daltetra.dip.agentreview;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import org.springframework.stereotype.Service;

/**
 * Internal database for agent reviews: tests, runs, results, human reviews,
 * execution results and traits.
 */
@Service
public class AgentReviewInternalDB  extends AbstractDSSDBService {

    /**
     * These statements are built once, when the fields are initialized. The order of the where
     * clauses fixes the bind order: project key first, then review id.
     */
    private final String deleteTestsForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TEST"))
            .withParameterizedEqualWheres("TEST__PROJECT_KEY")
            .withParameterizedEqualWheres("TEST__AGENT_REVIEW_ID")
            .toSql(getDialect());
    private final String countRuns = "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN")
            + " WHERE " + quote("RUN__PROJECT_KEY") + "=? AND " + quote("RUN__AGENT_REVIEW_ID") + "=?";
    private final String countDanglingRuns = "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN")
            + " WHERE " + quote("RUN__STATUS") + "=?";
    private final String deleteRunsForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_RUN"))
            .withParameterizedEqualWheres("RUN__PROJECT_KEY")
            .withParameterizedEqualWheres("RUN__AGENT_REVIEW_ID")
            .toSql(getDialect());
    private final String deleteResultsForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_RESULT"))
            .withParameterizedEqualWheres("RESULT__PROJECT_KEY")
            .withParameterizedEqualWheres("RESULT__AGENT_REVIEW_ID")
            .toSql(getDialect());
    private final String deleteExecutionResultTurnsForReview = DeleteQueryBuilder.deleteFrom(executionResultTurnTable)
            .withParameterizedEqualWheres("TURN__PROJECT_KEY")
            .withParameterizedEqualWheres("TURN__AGENT_REVIEW_ID")
            .toSql(getDialect());

    private final String insertTraitOutcome = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
            .addColumns(TraitOutcomeTable.TABLE_COLUMNS)
            .toSQL(getDialect());

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");
    /**
     * Its parameters bind in this order: project key, review id, run id.
     */
    private final String deleteTraitOutcomesForRun = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
            .withParameterizedEqualWheres("TRAIT_OUTCOME__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__RUN_ID")
            .toSql(getDialect());
    private final String deleteTraitOutcomesForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
            .withParameterizedEqualWheres("TRAIT_OUTCOME__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__AGENT_REVIEW_ID")
            .toSql(getDialect());
    private final String listTraitOutcomesForRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_OUTCOME")
            + " WHERE " + quote("TRAIT_OUTCOME__PROJECT_KEY") + "=? AND " + quote("TRAIT_OUTCOME__AGENT_REVIEW_ID") + "=? AND " + quote("TRAIT_OUTCOME__RUN_ID") + "=?";


    private void createTraitOutcome(DSSDBConnection conn, String traitId, AgentReviewRawTraitOutcome traitOutcome, AgentReviewExecutionResult executionResult) throws SQLException {
        // The returned definition is unused. The call runs before the insert, so anything it
        // throws means no outcome row is written.
        this.getMandatoryTraitDefinition(conn, traitId, executionResult);
        PreparedStatement ps = getPreparedStatement(conn, this.insertTraitOutcome);
        final String traitOutcomeId = generateId();
        // The eleven parameters must match the order of TraitOutcomeTable.TABLE_COLUMNS, because
        // insertTraitOutcome is built from that list.
        int i = 0;
        ps.setString(++i, traitOutcomeId);
        ps.setString(++i, executionResult.projectKey);
        ps.setString(++i, executionResult.agentReviewId);
        ps.setString(++i, executionResult.runId);
        ps.setString(++i, executionResult.resultId);
        ps.setString(++i, executionResult.id);
        ps.setString(++i, traitId);
        ps.setString(++i, traitOutcome.llmId);
        // setObject with Types.BOOLEAN writes SQL NULL when the outcome is null, which a primitive
        // boolean setter could not do.
        ps.setObject(++i, traitOutcome.outcome, Types.BOOLEAN);
        ps.setString(++i, traitOutcome.justification);
        // The skip reason is stored by enum name, and as NULL when absent. readTraitOutcome maps
        // it back by name.
        setNullableString(ps, ++i, traitOutcome.skipReason == null ? null : traitOutcome.skipReason.name());
        ps.execute();
    }

    /**
     * Reads columns by name, so it works with the SELECT * of listTraitOutcomesForRun whatever the
     * column order.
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
        // The 4 is the target schema version. initDB receives the stored version and upgrades it
        // to this one.
        super(ApplicationConfigurator.getDatabaseFile("agent-review"), "agent-review", "agent-review", 4, true);
    }

    /**
     * create() must come first, because the cleanup queries the run table that create() builds or
     * upgrades.
     */
    @PostConstruct
    public void init() throws SQLException {
        create();
        this.cleanupDanglingRuns();
    }


    /** Creates the tables, or upgrades them from the current schema version */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        // Only a brand-new database (version 0) takes this branch, and it creates every table and
        // index in its latest shape. The upgrade blocks below test "> 0", so a fresh database
        // skips them. Version 0 skips nothing, so this branch alone must produce the full schema-4
        // layout.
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
                createTable("AGENT_REVIEW_TRAIT_DEFINITION", TraitDefinitionTable.TABLE_COLUMNS, null, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_DEFINITION", TraitDefinitionTable.RUN_INDEX_KEYS, st);
                createTable("AGENT_REVIEW_TRAIT_OUTCOME", TraitOutcomeTable.TABLE_COLUMNS, TraitOutcomeTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_OUTCOME", TraitOutcomeTable.RESULT_INDEX_KEYS, st);
            }
        }
        // The upgrade blocks are cumulative and must stay in this order. For example, a version-1
        // database runs all three blocks (<=1, <=2, <=3) and ends at version 4, the number passed
        // to the constructor.
        if (currentSchemaVersion > 0 && currentSchemaVersion <= 1) {
            try (Statement st = conn.createStatement()) {
                // Rename the run message column, then add run name and test ids to the run table
                String previousRunMessageColumnName = "RUN__MESSAGE";
                // The rename must happen before RUN__NAME is added, and it runs only for databases
                // still at version 1.
                String renameMessageColumn = "ALTER TABLE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN")
                        + " RENAME COLUMN " + quote(previousRunMessageColumnName) + " TO " + quote("RUN__ERROR_MESSAGE");
                getPreparedStatement(conn, renameMessageColumn).execute();
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RUN"))
                        .addColumns(new SchemaColumn("RUN__NAME", Type.STRING))
                        .execute(st, getDialect());
                // Fills the new column on existing rows with SQL string concatenation. For
                // example, RUN__ID "42" becomes the name "Run #42". It runs after the ADD COLUMN,
                // because before that the column does not exist.
                String defaultRunName = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " SET " + quote("RUN__NAME") + "= 'Run #' ||" + quote("RUN__ID");
                PreparedStatement ps = getPreparedStatement(conn, defaultRunName);
                ps.execute();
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
                // Only rows still NULL after the ADD COLUMN get the default policy, so values
                // already set are kept.
                ps.setString(1, AgentReview.DEFAULT_HITL_VALIDATION_POLICY.name());
                ps.execute();
            }
        }
        // The turn table and the FULL_RESULT index also appear in the version-0 branch. Creating
        // them here is what gives upgraded databases these objects, so each schema object has to
        // be added in both places.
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
                PreparedStatement ps = getPreparedStatement(conn, backfillValidationModeInTestTable);
                // Existing tests and results get the default mode, so rows created before
                // conversations have a non-null mode.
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
     * Marks every run still in RUNNING as FINISHED, with an abort message and the current time. A
     * SQLException is logged and not rethrown, so this cleanup never stops the service from
     * starting.
     */
    public void cleanupDanglingRuns() {
        try {
            int nbDanglingRuns = 0;
            try (DSSDBConnection conn = acquireConnection()) {
                // Check the number of dangling runs
                PreparedStatement psCount = getPreparedStatement(conn, countDanglingRuns);
                // Runs still in RUNNING when the service starts count as dangling.
                psCount.setString(1, AgentReviewRunState.RUNNING.name());
                try (ResultSet rs = psCount.executeQuery()) {
                    if (rs.next()) {
                        nbDanglingRuns = rs.getInt(1);
                    }
                }
                logger.info("Collected " + nbDanglingRuns + " runs to cleanup");
                // Update runs in DB
                if (nbDanglingRuns > 0) {
                    // The four parameters must follow the placeholder order of finishDanglingJobs:
                    // the new state, the message, the time in epoch milliseconds, and the state to
                    // match.
                    PreparedStatement psFinish = getPreparedStatement(conn, finishDanglingJobs);
                    psFinish.setString(1, AgentReviewRunState.FINISHED.name());
                    psFinish.setString(2, "Unterminated run, aborted when starting DSS");
                    psFinish.setLong(3, System.currentTimeMillis());
                    psFinish.setString(4, AgentReviewRunState.RUNNING.name());
                    psFinish.execute();
                    conn.commit();
                }
            }
        }
        catch (SQLException e) {
            logger.error("Error while cleaning up dangling runs.", e);
        }
    }

    /**
     * UNION ALL keeps duplicate users from both tables, and COUNT(DISTINCT) then collapses them.
     * For example, a user with two human reviews and one override counts as 1. NULL creators are
     * not counted.
     */
    private final String countDistinctContributors = "SELECT COUNT(DISTINCT contributors) FROM ("
            + "SELECT " + quote("HUMAN_REVIEW__CREATED_BY") + " AS contributors FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_HUMAN_REVIEW")
            + " WHERE " + quote("HUMAN_REVIEW__PROJECT_KEY") + "=? AND " + quote("HUMAN_REVIEW__AGENT_REVIEW_ID") + "=? UNION ALL SELECT " + quote("TRAIT_OVERRIDE__CREATED_BY") +
            " AS contributors FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_OVERRIDE") +
            " WHERE " + quote("TRAIT_OVERRIDE__PROJECT_KEY") + "=? AND " + quote("TRAIT_OVERRIDE__AGENT_REVIEW_ID") + "=?) AS combined_results";

    public int countDistinctContributors(String projectKey, String agentReviewId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, countDistinctContributors);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            // The project key and review id are bound twice, once for each subquery, in the order
            // of the placeholders.
            ps.setString(3, projectKey);
            ps.setString(4, agentReviewId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        // Returns 0 only if the query yields no row.
        return 0;
    }


    // -- Helpers

    static String generateId() {
        return generateId(0);
    }
    
    /**
     * The id has the form "<epoch millis>-<index>-<random part>", for example "1700000000000-2-"
     * followed by SecretKeyGenerator.generate(6). The index separates ids generated in the same
     * millisecond.
     */
    static String generateId(int index) {
        return String.format("%d-%d-%s", System.currentTimeMillis(), index, SecretKeyGenerator.generate(6));
    }


    // -- Deletion
    public void clearAgentReviewData(String projectKey, String agentReviewId) throws SQLException {
        // Removes every row of one review from all agent-review tables, matched on project key
        // plus review id. The other deletes share the single commit at the end.
        try (DSSDBConnection conn = this.acquireConnection()) {
            PreparedStatement testSt = getPreparedStatement(conn, this.deleteTestsForReview);
            testSt.setString(1, projectKey);
            testSt.setString(2, agentReviewId);
            testSt.execute();
            // The test deletion is committed on its own, before anything else. If a later
            // statement fails, the tests stay deleted while runs, results and trait rows remain
            // until the final commit succeeds.
            conn.commit();
            PreparedStatement runSt = getPreparedStatement(conn, this.deleteRunsForReview);
            runSt.setString(1, projectKey);
            runSt.setString(2, agentReviewId);
            runSt.execute();
            PreparedStatement resultSt = getPreparedStatement(conn, this.deleteResultsForReview);
            resultSt.setString(1, projectKey);
            resultSt.setString(2, agentReviewId);
            resultSt.execute();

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

}
