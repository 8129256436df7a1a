/*
 * Persists agent review data in the internal database: tests, runs, per-test results, execution
 * results, trait definitions, trait outcomes, trait overrides and human reviews, all scoped by
 * project key and agent review id. Most public methods acquire their own connection, bind values
 * into SQL strings that were built once as instance fields, and writing methods commit explicitly
 * before returning. Private helpers take the caller's connection, so several steps can share one
 * transaction. Reads across tables use LEFT JOINs that return one row per combination of
 * execution, outcome, override and review, and consolidateFullResults folds the adjacent rows of
 * one result back into a nested AgentReviewResult. Streaming methods keep the connection and
 * cursor open inside Flux.using until the stream ends, and init creates or upgrades the schema
 * before marking runs still in RUNNING state as finished.
 */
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
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import com.daltetra.dip.ApplicationConfigurator;
import javax.annotation.PostConstruct;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import java.sql.Statement;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import java.io.IOException;

/**
 * Stores Agent Review tests and runs in the internal database. The SQL strings are built once per
 * instance from its dialect and table names.
 *
 * Spring service that keeps agent review runs and their results in the internal database. The SQL
 * strings below are built once, when the instance is created, from the resolved table names and
 * the current dialect.
 *
 * Class to interact with the Agent Review DB tables.
 *
 * Spring service that stores agent review human reviews, execution results and trait overrides.
 * All SQL is built once per instance, and every value goes through a placeholder.
 *
 * Stores the tests, runs, results, trait data, human reviews and execution results of agent
 * reviews, keyed by project key and agent review id. SQL strings are built once per instance from
 * the resolved table names and dialect.
 */
@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    /**
     * Carries the connection and result set that a streaming query hands to Flux.using, so both
     * stay open while rows are pulled and are closed together when the Flux completes, fails or is
     * cancelled.
     */
    public static class AgentReviewDBResourceBundle {
        DSSDBConnection conn;
        ResultSet resultSet;

        public AgentReviewDBResourceBundle(DSSDBConnection conn, ResultSet resultSet) {
            this.conn = conn;
            this.resultSet = resultSet;
        }
        /**
         * Closes the result set before its connection. Each close has its own try block and
         * failures are only logged, so a failing result-set close still lets the connection close,
         * and nothing is thrown into the Reactor cleanup path.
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

    /**
     * Static so that the static nested resource bundle can log close failures without an outer
     * instance.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    /**
     * Builds or upgrades the schema according to the version currently stored. Version 0 means no
     * tables exist yet: every table is created directly in its latest shape, so the upgrade blocks
     * below, which are guarded by 0 < version, are skipped. An existing database runs each later
     * block whose upper bound it is within. Version 1 runs both the rename and add-columns block
     * and the validation-policy block, version 2 runs only the latter, and version 3 runs neither.
     */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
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
                // Trait definitions get no primary key, only an index on run id and project key.
                // Rows are told apart by trait id within their run.
                createTable("AGENT_REVIEW_TRAIT_DEFINITION", TraitDefinitionTable.TABLE_COLUMNS, null, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_DEFINITION", TraitDefinitionTable.RUN_INDEX_KEYS, st);
                createTable("AGENT_REVIEW_TRAIT_OUTCOME", TraitOutcomeTable.TABLE_COLUMNS, TraitOutcomeTable.PRIMARY_KEY_COLUMNS, st);
                createAnonymousIndex("AGENT_REVIEW_TRAIT_OUTCOME", TraitOutcomeTable.RESULT_INDEX_KEYS, st);
            }
        }

        // Upgrade from version 1. The message column gets its new name, and the run table gains
        // the name and test-id columns that fresh databases already get from
        // RunTable.TABLE_COLUMNS. The new test-id column stays NULL for old runs, and both
        // parseIds and getTestIdsForRun read a blank value as an empty list.
        if (0 < currentSchemaVersion && currentSchemaVersion <= 1) {
            try (Statement st = conn.createStatement()) {
                /* Rename the column Message to ErrorMessage */
                String previousRunMessageColumnName = "RUN__MESSAGE";
                // Only quoted table and column names are concatenated here; the statement has no
                // values to bind.
                String renameMessageColumn = "ALTER TABLE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " RENAME COLUMN "
                        + quote(previousRunMessageColumnName) + " TO " + quote("RUN__ERROR_MESSAGE");
                getPreparedStatement(conn, renameMessageColumn).execute();

                /* Add a new column Name */
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RUN"))
                        .addColumns(new SchemaColumn("RUN__NAME", Type.STRING)).execute(st, getDialect());

                /* Set a default name to a Run */
                String defaultRunName = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " SET " +
                        quote("RUN__NAME") + "= 'Run #' ||" + quote("RUN__ID");
                // Backfills names for existing runs with SQL string concatenation. For example,
                // run id 3 gets the name Run #3, which is the same default that createRun gives
                // new runs without a name.
                PreparedStatement ps = getPreparedStatement(conn, defaultRunName);
                ps.execute();

                /* Add a new column TEST_IDS */
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_RUN"))
                        .addColumns(new SchemaColumn("RUN__TEST_IDS", Type.STRING)).execute(st, getDialect());
            }
        }

        // Upgrade from version 2, also reached from version 1. It adds the HITL validation policy
        // column and fills it wherever it is NULL. The backfill is required because readTest
        // parses this column with valueOf, and a NULL would make every pre-existing test fail to
        // load.
        if (0 < currentSchemaVersion && currentSchemaVersion <= 2) {
            try (Statement st = conn.createStatement()) {
                // Add a column for test validation mode.
                AddColumnQueryBuilder.addColumnTo(resolveTable("AGENT_REVIEW_TEST"))
                        .addColumns(new SchemaColumn("TEST__HITL_VALIDATION_POLICY", Type.STRING))
                        .execute(st, getDialect());

                // Set default HITL validation policy for existing tests.
                String backfillValidationMode = "UPDATE " + getQuotedFullResolvedTableName("AGENT_REVIEW_TEST") + " SET " +
                        quote("TEST__HITL_VALIDATION_POLICY") + "=? WHERE " + quote("TEST__HITL_VALIDATION_POLICY") + " IS NULL";
                // The default policy is bound by its enum constant name, which is the form that
                // readTest parses back.
                PreparedStatement ps = getPreparedStatement(conn, backfillValidationMode);
                ps.setString(1, AgentReview.DEFAULT_HITL_VALIDATION_POLICY.name());
                ps.execute();
            }
        }
    }

    /**
     * Counts every run of the review regardless of status. Returns 0 if the count query yields no
     * row.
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
     * Marks every run still in RUNNING state, across all projects and reviews, as FINISHED, with a
     * fixed error message and the current time as end timestamp. It is called from init right
     * after the schema is ready. SQL errors are logged and swallowed so that startup continues.
     */
    public void cleanupDanglingRuns() {
        try {
            // Count the number of runs to clean up
            int nbDanglingRuns = 0;

            try (DSSDBConnection conn = acquireConnection()) {
                PreparedStatement psCount = getPreparedStatement(conn, countDanglingRuns);
                psCount.setString(1, AgentReviewRunState.RUNNING.name());

                try (ResultSet rs = psCount.executeQuery()) {
                    if (rs.next()) {
                        nbDanglingRuns = rs.getInt(1);
                    }
                }

                logger.info("Collected " + nbDanglingRuns +  " runs to cleanup");

                // The update and commit are skipped when the count is zero, so a start with no
                // dangling runs leaves the database untouched.
                if (nbDanglingRuns > 0) {
                    PreparedStatement psFinish = getPreparedStatement(conn, finishDanglingJobs);
                    // Parameter order follows finishDanglingJobs: new status, error message and
                    // end timestamp, then the RUNNING status used in the WHERE clause.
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
     * Collects the authors of human reviews and of trait overrides for one review with UNION ALL,
     * then counts distinct names over the combined set. A user who did both counts once, and NULL
     * authors are ignored by COUNT(DISTINCT). The statement has four placeholders: project key and
     * review id for each branch, in that order.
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

    /**
     * Returns the number of distinct contributors to the review, or 0 when the query yields no
     * row.
     */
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
        return 0;
    }

    /**
     * Shorthand for index 0, used wherever ids are created one at a time.
     */
    static String generateId() {
        return generateId(0);
    }

    /**
     * Builds an id from the current milliseconds, the caller's index and the output of
     * SecretKeyGenerator.generate(6), joined by dashes. For example, millis 1700 and index 2 give
     * 1700-2- followed by the generated part. The index keeps ids created within the same
     * millisecond of a bulk import apart, and the random part separates the rest.
     */
    static String generateId(int index) {
        return String.format("%d-%d-%s", System.currentTimeMillis(), index, SecretKeyGenerator.generate(6));
    }

    /**
     * Deletes the review's rows from the test, run, result, trait override, trait definition,
     * trait outcome and execution result tables on one connection. It commits once after the last
     * delete, so all deletes become visible together.
     */
    public void clearAgentReviewData(String projectKey, String agentReviewId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement testSt = getPreparedStatement(conn, deleteTestsForReview);
            testSt.setString(1, projectKey);
            testSt.setString(2, agentReviewId);
            testSt.execute();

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
     * Copies the tests of one review into another review of the same project, and with
     * includeResults also every run and everything attached to it, on one connection with a single
     * commit. copyContext records old-to-new ids as rows are inserted. Tests must therefore be
     * copied before runs, because run test-id lists are remapped through that record.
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
     * Each source test gets a fresh id, stored in testIdMap for the run, result and human review
     * copies that follow. Timestamps and authors are copied unchanged rather than reset to the
     * copying user.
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

                // Setter order mirrors TestTable.TABLE_COLUMNS, from which insertTest is built. A
                // column added there needs a setter here at the same position.
                PreparedStatement insertTestSt = getPreparedStatement(conn, insertTest);
                int i = 0;
                insertTestSt.setString(++i, targetTestId);
                insertTestSt.setString(++i, copyContext.projectKey);
                insertTestSt.setString(++i, copyContext.targetAgentReviewId);
                insertTestSt.setString(++i, sourceTest.query);
                insertTestSt.setString(++i, sourceTest.referenceAnswer);
                insertTestSt.setString(++i, sourceTest.expectations);
                // hitlValidationPolicy cannot be null at this point, because readTest parses it
                // with valueOf, which never returns null.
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
     * For each source run, in start-time order, inserts the run and then its dependent rows. The
     * order of the six copy calls follows the id maps. Results fill resultIdMap; execution results
     * need it and fill executionResultIdMap; trait outcomes need both maps; overrides and human
     * reviews need resultIdMap. Trait definitions have no generated id and need neither map.
     */
    private void copyRunsAndRelatedData(DSSDBConnection conn, AgentReviewCopyContext copyContext) throws SQLException {
        PreparedStatement listRunsSt = getPreparedStatement(conn, listRunsForReview);
        listRunsSt.setString(1, copyContext.projectKey);
        listRunsSt.setString(2, copyContext.sourceAgentReviewId);

        try (ResultSet runsRs = listRunsSt.executeQuery()) {
            while (runsRs.next()) {
                AgentReviewRun sourceRun = readRun(runsRs);
                String sourceRunId = sourceRun.id;
                // The copied run keeps the source run id. Runs are keyed by id, project and
                // review, so the copy under another review does not clash with the source row.
                // Trait definitions, which are looked up by run id, stay attached, and getMaxRunId
                // for the target review continues from these ids.
                String targetRunId = sourceRun.id;
                // RUN__TEST_IDS is read straight from the row because readRun does not load it.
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
     * Inserts the run under the target review with its test-id list remapped. Ids of copied tests
     * take their new value and all others are kept, so a source list a,b where only a was copied
     * to x becomes x,b. A NULL or blank list is stored as an empty string.
     */
    private void copyRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, AgentReviewRun sourceRun, String targetRunId, @Nullable String sourceRunTestIdsCsv) throws SQLException {
        List<String> sourceRunTestIds = parseIds(sourceRunTestIdsCsv);
        List<String> targetRunTestIds = sourceRunTestIds.stream()
                .map(testId -> copyContext.testIdMap.getOrDefault(testId, testId))
                .toList();

        // Values follow RunTable.TABLE_COLUMNS order, from which insertRun is built.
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
        setNullableString(insertRunSt, ++i, sourceRun.errorMessage);
        insertRunSt.setString(++i, sourceRun.name);
        insertRunSt.setString(++i, String.join(",", targetRunTestIds));
        insertRunSt.execute();
    }

    /**
     * Re-inserts each trait definition of the source run under the target review and run. The
     * trait id is kept, because trait outcomes and overrides refer to traits by that id.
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
     * Returns the full results of one test across all its runs, newest first, each consolidated
     * with its executions, outcomes, overrides and human reviews. The returned list never holds
     * more than maxCount results nor more than maxSize estimated bytes. When a limit is reached, a
     * warning is logged and the results gathered so far are returned. A missing test throws
     * InvalidParameterException, even if results for it remain.
     */
    public List<AgentReviewResult> listTestResultsHistory(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");

        // Both limits are read on each call, from the same keys as MAX_HISTORY_COUNT_KEY and
        // MAX_HISTORY_SIZE_KEY. The size default is 100 * 1024 * 1024 = 104,857,600 bytes.
        final int maxCount = DKUApp.getParams().getIntParam("dku.agentreview.historydetails.maxCount", 500);
        final long maxSize = DKUApp.getParams().getLongParam("dku.agentreview.historydetails.maxSize", 100 * 1024 * 1024);  // 100Mb

        List<AgentReviewResult> results = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {

            // The test is loaded first because its agent review id is used to look up trait
            // definitions for each run. If the test is missing, the call ends here with an
            // exception.
            AgentReviewTest test = getMandatoryTest(conn, projectKey, testId);

            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
            queryBuilder.select("*");
            queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
            // Each LEFT JOIN keeps results that lack the joined rows, and the joins multiply rows.
            // A result with 2 executions of 3 outcomes each, 2 overrides and 1 human review yields
            // (3 + 3) * 2 * 1 = 12 rows, which are later folded back into one result.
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
            // The two placeholders are project key, then test id, and they are bound in that order
            // right after the SQL is built.
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__TEST_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            // Ordering by creation time and then result id keeps all rows of one result adjacent,
            // which the grouping loop below relies on. Two results with the same timestamp are
            // still separated by their ids.
            queryBuilder.order("RESULT__CREATION_TIMESTAMP", QueryAst.OrderType.DESC);
            queryBuilder.order("RESULT__ID", QueryAst.OrderType.DESC);

            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));

            ps.setString(1, projectKey);
            ps.setString(2, testId);

            ps.execute();

            long currentSize = 0;
            try (ResultSet rs = ps.getResultSet()) {
                // Caches trait definitions per run id, so results from the same run query the
                // trait table only once.
                Map<String, List<AgentReviewTrait>> traitsByRun = new HashMap<>();
                List<ResultRow> currentResultRows = new ArrayList<>();
                // Id of the group being collected; it stays null until the first row is read.
                String currentResultId = null;

                // Rows are ordered by result, so consecutive rows with the same result id form one result
                while (rs.next()) {
                    final ResultRow row = readFullResult(rs);

                    final String rowResultId = row.resultId();
                    // A change of result id means the previous group is complete, so that group is
                    // consolidated before the current row starts a new one.
                    if (currentResultId != null && !currentResultId.equals(rowResultId)) {
                        AgentReviewResult result = computeAgentReviewResult(projectKey, currentResultRows, traitsByRun, conn, test);
                        if (result != null) {
                            // The size is added before the check, so a result that would push the
                            // total past maxSize is dropped, together with all older ones. With
                            // maxCount 500, the first 500 results are kept and the 501st triggers
                            // the return.
                            currentSize += estimateResultSize(result);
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

                // The last group is never followed by an id change, so it is consolidated here. It
                // is non-empty, so consolidation cannot return null.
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
     * Consolidates one result's rows, fetching the run's trait definitions on first use and taking
     * them from traitsByRun afterwards. Traits are looked up under the test's review id, not under
     * the result's.
     */
    @Nullable
    private AgentReviewResult computeAgentReviewResult(String projectKey, List<ResultRow> currentResultRows, Map<String, List<AgentReviewTrait>> traitsByRun, DSSDBConnection conn, AgentReviewTest test) throws SQLException {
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
     * Loads one result with all its nested data, using the same joins as the history query. No
     * ORDER BY is needed, since every row shares one result id. Returns null when no result
     * matches. Otherwise trait definitions are fetched for the result's own review and run to
     * compute its statuses.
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

                final String agentReviewId = rows.get(0).baseResult().agentReviewId;
                final String runId = rows.get(0).baseResult().runId;
                final List<AgentReviewTrait> traits = listTraitDefinitions(conn, projectKey, agentReviewId, runId);

                return consolidateFullResults(rows, traits);
            }
        }
    }

    /**
     * Checks that the run and the test exist, then inserts a result that snapshots the test's
     * query, reference answer and expectations at this moment. Later edits to the test leave the
     * result unchanged, which is what lets the heatmap flag changed queries. Returns the row read
     * back from the database.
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
        // The ninth column of ResultTable.TABLE_COLUMNS is RAW_QUERY, which starts as NULL.
        ps.setNull(++i, Types.VARCHAR);
        ps.setLong(++i, timeMillis);

        ps.execute();
        return getResult(conn, projectKey, resultId);
    }

    /**
     * Stores one test's result for a run, together with its execution results and their trait
     * outcomes, in one transaction, and all these rows share one timestamp. Each outcome's trait
     * id must exist among the run's trait definitions. Otherwise an InvalidParameterException is
     * thrown before the commit.
     */
    public void createResult(String projectKey, AgentReview agentReview, String runId, AgentReviewTest test, List<AgentReviewRawExecutionResult> executionResults) throws SQLException {
        long timeMillis = System.currentTimeMillis();
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewResult result = createResult(conn, projectKey, agentReview.id, runId, test, timeMillis);
            for (AgentReviewRawExecutionResult executionRawResult : executionResults) {
                AgentReviewExecutionResult executionResult = createExecutionResult(conn, projectKey, agentReview.id, runId, test.id, result.id, executionRawResult, timeMillis);
                // Outcomes are keyed by trait id, so an execution gets at most one outcome per
                // trait.
                for (String traitId : executionRawResult.traitOutcomeByTraitId.keySet()) {
                    createTraitOutcome(conn, traitId, executionRawResult.traitOutcomeByTraitId.get(traitId), executionResult);
                }
            }
            conn.commit();
        }
    }

    /**
     * Reads the bare result row, without executions or other joined data. Returns null when no row
     * matches.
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
     * The run and test helpers throw InvalidParameterException, but a missing result raises
     * IllegalArgumentException.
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
     * Maps only AGENT_REVIEW_RESULT columns. readFullResult adds the run-level fields when the run
     * table is joined.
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
     * Inserts a review for an existing result and fills the passed object in place. It sets a new
     * id, copies the review, run and test ids from the stored result instead of taking them from
     * the caller, and sets the author and timestamp. comment and like come from the input and may
     * be null. A missing result throws IllegalArgumentException.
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
            // setObject with Types.BOOLEAN stores a null like as SQL NULL instead of unboxing it.
            ps.setObject(++i, humanReview.like, Types.BOOLEAN);
            ps.setString(++i, userLogin);
            ps.setLong(++i, timeMillis);

            ps.execute();
            conn.commit();
        }
    }

    /**
     * Lists a result's human reviews, most recently modified first.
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
     * Column names and schema of the human review table. TABLE_COLUMNS order is also the parameter
     * order of insertHumanReview, so every insert must bind values in this sequence.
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

        /**
         * The table is keyed by id and project key, and no secondary index is created for it.
         */
        static final String[] PRIMARY_KEY_COLUMNS = new String[] {
            ID,
            PROJECT_KEY
        };
    }
    /**
     * Newest modification first.
     */
    private final String listHumanReviews = "SELECT * FROM " + getQuotedFullResolvedTableName(HumanReviewTable.NAME) + " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=? AND " + quote(HumanReviewTable.RESULT_ID) + "=? ORDER BY " + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + " DESC";
    private final String insertHumanReview = InsertQueryBuilder.insertInto(resolveTable(HumanReviewTable.NAME))
        .addColumns(HumanReviewTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    private final String getHumanReview = "SELECT * FROM " + getQuotedFullResolvedTableName(HumanReviewTable.NAME) + " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=? AND " + quote(HumanReviewTable.ID) + "=?";

    /**
     * Placeholders are like, comment and timestamp, then project key and id. The author and the
     * result link are never changed by an update.
     */
    private final String updateHumanReview = "UPDATE " + getQuotedFullResolvedTableName(HumanReviewTable.NAME)
        + " SET " + quote(HumanReviewTable.LIKE) + "=? "
        + "," + quote(HumanReviewTable.COMMENT) + "=? "
        + "," + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + "=?"
        + " WHERE " + quote(HumanReviewTable.PROJECT_KEY) + "=? AND " + quote(HumanReviewTable.ID) + "=?";

    private final String deleteHumanReview = DeleteQueryBuilder.deleteFrom(resolveTable(HumanReviewTable.NAME))
        .withParameterizedEqualWheres(HumanReviewTable.PROJECT_KEY)
        .withParameterizedEqualWheres(HumanReviewTable.ID)
        .toSql(getDialect());

    /** @return a human review by its id, null if not found */
    public AgentReviewHumanReview getHumanReview(String projectKey, String humanReviewId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewId), "HumanReview ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getHumanReview(conn, projectKey, humanReviewId);
        }
    }

    /** Update an existing human review */
    public AgentReviewHumanReview updateHumanReview(String userLogin, AgentReviewHumanReview humanReviewToUpdate) throws SQLException {
        // Both identifiers must be non-blank; otherwise Preconditions throws
        // IllegalArgumentException before a connection is taken.
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewToUpdate.projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(humanReviewToUpdate.id), "HumanReview id can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewHumanReview existing = getMandatoryHumanReview(conn, humanReviewToUpdate.projectKey, humanReviewToUpdate.id);
            // A review with a NULL author fails this check for every user, so nobody can edit it.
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
            // The returned object is the stored review patched in memory with the three written
            // values, which avoids a second read.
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
        // Same author rule as for updates. The review is read before deletion, so the caller gets
        // back what was removed.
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

    /**
     * Looks up a review by project key and id on the caller's connection. Returns null when it is
     * absent.
     */
    private AgentReviewHumanReview getHumanReview(DSSDBConnection conn, String projectKey, String humanReviewId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getHumanReview);
        ps.setString(1, projectKey);
        ps.setString(2, humanReviewId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                return readHumanReview(rs);
            } else {
                return null;
            }
        }
    }

    private @Nonnull AgentReviewHumanReview getMandatoryHumanReview(DSSDBConnection conn, String projectKey, String humanReviewId) throws SQLException {
        AgentReviewHumanReview humanReview = getHumanReview(conn, projectKey, humanReviewId);
        if (humanReview == null) {
            throw new IllegalArgumentException("Cannot find human review %s of project %s".formatted(humanReviewId, projectKey));
        }
        return humanReview;
    }

    /**
     * comment and like are read with getObject so that SQL NULL stays null, whereas getBoolean
     * would turn a NULL like into false. A NULL timestamp is read as 0 by getLong.
     */
    private AgentReviewHumanReview readHumanReview(ResultSet rs) throws SQLException {
        AgentReviewHumanReview humanReview = new AgentReviewHumanReview();
        humanReview.id = rs.getString("HUMAN_REVIEW__ID");
        humanReview.projectKey = rs.getString("HUMAN_REVIEW__PROJECT_KEY");
        humanReview.agentReviewId = rs.getString("HUMAN_REVIEW__AGENT_REVIEW_ID");
        humanReview.runId = rs.getString("HUMAN_REVIEW__RUN_ID");
        humanReview.testId = rs.getString("HUMAN_REVIEW__TEST_ID");
        humanReview.resultId = rs.getString("HUMAN_REVIEW__RESULT_ID");
        humanReview.comment = rs.getObject("HUMAN_REVIEW__COMMENT", String.class);
        humanReview.like = rs.getObject("HUMAN_REVIEW__LIKE", Boolean.class);
        humanReview.createdBy = rs.getString("HUMAN_REVIEW__CREATED_BY");
        humanReview.lastModifiedTimestamp = rs.getLong("HUMAN_REVIEW__LAST_MODIFIED_TIMESTAMP");
        return humanReview;
    }

    /***** ExecutionResult table *****/

    private static class ExecutionResultTable {
        /**
         * Describes the execution result table. Each row belongs to one result and carries the
         * agent's answer, raw response and trajectory. insertExecutionResult binds values in
         * TABLE_COLUMNS order.
         */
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
     * Deletes a whole review's executions; used by clearAgentReviewData.
     */
    private final String deleteExecutionResultsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(ExecutionResultTable.NAME))
        .withParameterizedEqualWheres(ExecutionResultTable.PROJECT_KEY)
        .withParameterizedEqualWheres(ExecutionResultTable.AGENT_REVIEW_ID)
        .toSql(getDialect());

    /**
     * Deletes one run's executions; used by deleteRuns.
     */
    private final String deleteExecutionResultForRun = DeleteQueryBuilder.deleteFrom(resolveTable(ExecutionResultTable.NAME))
        .withParameterizedEqualWheres(ExecutionResultTable.PROJECT_KEY)
        .withParameterizedEqualWheres(ExecutionResultTable.AGENT_REVIEW_ID)
        .withParameterizedEqualWheres(ExecutionResultTable.RUN_ID)
        .toSql(getDialect());

    /**
     * Lists a run's executions oldest first; used when copying a run.
     */
    private final String listExecutionResultsForRun = "SELECT * FROM " +
        getQuotedFullResolvedTableName(ExecutionResultTable.NAME) + " WHERE " +
        quote(ExecutionResultTable.PROJECT_KEY) + "=? AND " +
        quote(ExecutionResultTable.AGENT_REVIEW_ID) + "=? AND " +
        quote(ExecutionResultTable.RUN_ID) + "=? ORDER BY " + quote(ExecutionResultTable.CREATION_TIMESTAMP) + " ASC";

    /**
     * Reads columns through the table constants. Every table prefixes its column names, so in
     * joined SELECT * queries these names stay unique and need no aliases.
     */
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
        executionResult.creationTimestamp = rs.getLong(ExecutionResultTable.CREATION_TIMESTAMP);
        return executionResult;
    }

    /**
     * Returns null when no execution result has this id in the project.
     */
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
     * Inserts one execution of a test with a fresh id, storing the answer and trajectory, while
     * the raw response column is set to NULL. Returns the stored row, so trait outcomes can be
     * linked to its id, project, review, run and result.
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
        ps.setString(++i, executionResultId);
        ps.setString(++i, projectKey);
        ps.setString(++i, agentReviewId);
        ps.setString(++i, runId);
        ps.setString(++i, testId);
        ps.setString(++i, resultId);
        ps.setString(++i, rawExecutionResult.answer);
        ps.setNull(++i, Types.VARCHAR);
        ps.setString(++i, rawExecutionResult.trajectory);
        ps.setLong(++i, timeMillis);
        ps.execute();
        return getExecutionResult(conn, projectKey, executionResultId);
    }

    /***** TraitOverride table *****/

    private static class TraitOverrideTable {
        /**
         * Describes trait overrides, a user's like or dislike on one trait of one result.
         * RESULT_INDEX_KEYS backs lookups of a result's overrides.
         */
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
        static final String[] RESULT_INDEX_KEYS = {RESULT_ID, PROJECT_KEY};
    }

    /**
     * Lists a result's overrides, newest first by creation time.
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

    /**
     * Placeholders are like, last modifier and last-modified time, then project key and id.
     */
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

    /**
     * Lists a run's overrides oldest first; read only by the copy path.
     */
    private final String listTraitOverridesForRun = "SELECT * FROM " +
        getQuotedFullResolvedTableName(TraitOverrideTable.NAME) + " WHERE " +
        quote(TraitOverrideTable.PROJECT_KEY) + "=? AND " +
        quote(TraitOverrideTable.AGENT_REVIEW_ID) + "=? AND " +
        quote(TraitOverrideTable.RUN_ID) + "=? ORDER BY " + quote(TraitOverrideTable.CREATION_TIMESTAMP) + " ASC";

    private final String deleteTraitOverride = DeleteQueryBuilder.deleteFrom(resolveTable(TraitOverrideTable.NAME))
            .withParameterizedEqualWheres(TraitOverrideTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitOverrideTable.ID)
            .toSql(getDialect());

    /**
     * Returns null when the override is absent. Blank arguments are rejected by Preconditions
     * before a connection is taken.
     */
    public AgentReviewTraitOverride getTraitOverride(String projectKey, String traitOverrideId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideId), "TraitOverride ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getTraitOverride(conn, projectKey, traitOverrideId);
        }
    }

    /**
     * Looks up an override by the project key and id of the passed object, and throws
     * InvalidParameterException if no row matches.
     */
    @Nonnull
    private AgentReviewTraitOverride getMandatoryTraitOverride(DSSDBConnection conn, AgentReviewTraitOverride traitOverrideToUpdate) throws SQLException {
        AgentReviewTraitOverride traitOverride = getTraitOverride(conn, traitOverrideToUpdate.projectKey, traitOverrideToUpdate.id);
        if (traitOverride == null) {
            throw new InvalidParameterException("TraitOverride %s of project %s does not exist".formatted(traitOverrideToUpdate.id, traitOverrideToUpdate.projectKey));
        }
        return traitOverride;
    }

    /**
     * Only the author may delete an override. It is returned as it was before deletion.
     */
    public AgentReviewTraitOverride deleteTraitOverride(String userLogin, String projectKey, String traitOverrideId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewTraitOverride traitOverride = getMandatoryTraitOverride(conn, projectKey, traitOverrideId);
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
            } else {
                return null;
            }
        }
    }

    @Nonnull
    private AgentReviewTraitOverride getMandatoryTraitOverride(DSSDBConnection conn, String projectKey, String traitOverrideId) throws SQLException {
        AgentReviewTraitOverride traitOverride = getTraitOverride(conn, projectKey, traitOverrideId);
        if (traitOverride == null) {
            throw new InvalidParameterException("Trait override %s of project %s does not exist".formatted(traitOverrideId, projectKey));
        }
        return traitOverride;
    }

    /**
     * like keeps NULL through getObject. LAST_MODIFIED_TIMESTAMP, which createTraitOverride stores
     * as NULL, is read as 0 by getLong, which is why the copy path reads that column itself.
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
     * Trait definitions are stored per run. Each run keeps its own copy of the traits it was
     * evaluated with, and the statuses of its results are computed against those stored traits.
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
        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[]{
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(TRAIT_ID, Type.STRING),
                new SchemaColumn(TRAIT_NAME, Type.STRING),
                new SchemaColumn(TRAIT_DESCRIPTION, Type.STRING),
                new SchemaColumn(TRAIT_CRITERIA, Type.STRING),
                new SchemaColumn(TRAIT_LLM_ID, Type.STRING),
                new SchemaColumn(NEEDS_REFERENCE, Type.BOOLEAN),
                new SchemaColumn(NEEDS_EXPECTATIONS, Type.BOOLEAN)
        };

        static final String[] RUN_INDEX_KEYS = new String[]{RUN_ID, PROJECT_KEY};
    }

    /**
     * Binds values in TraitDefinitionTable.TABLE_COLUMNS order: project, review, run and trait id,
     * then the trait's own fields.
     */
    private final String insertTraitDefinition = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_DEFINITION")).addColumns(
            TraitDefinitionTable.TABLE_COLUMNS).toSQL(getDialect());

    /**
     * State of one copyAgentReviewData call: the fixed project, both review ids, and maps from
     * each source id to the id given to its copy. Each map is filled as rows are inserted and read
     * by later steps, which skip rows whose parent was not copied.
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

    /**
     * Copies a run's results, oldest first, giving each a fresh id recorded in resultIdMap. Test
     * ids are remapped to copied tests where possible. The snapshotted query, reference answer,
     * expectations and raw query are kept as in the source.
     */
    private void copyResultsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listResultsSt = getPreparedStatement(conn, listResultsForRun);
        int i = 0;
        listResultsSt.setString(++i, copyContext.projectKey);
        listResultsSt.setString(++i, copyContext.sourceAgentReviewId);
        listResultsSt.setString(++i, sourceRunId);
        try (ResultSet resultsRs = listResultsSt.executeQuery()) {
            while (resultsRs.next()) {
                AgentReviewResult sourceResult = readResult(resultsRs);
                String targetResultId = generateId();
                copyContext.resultIdMap.put(sourceResult.id, targetResultId);
                PreparedStatement insertResultSt = getPreparedStatement(conn, insertResult);
                i = 0;
                insertResultSt.setString(++i, targetResultId);
                insertResultSt.setString(++i, copyContext.projectKey);
                insertResultSt.setString(++i, copyContext.targetAgentReviewId);
                insertResultSt.setString(++i, targetRunId);
                insertResultSt.setString(++i, copyContext.testIdMap.getOrDefault(sourceResult.testId, sourceResult.testId));
                insertResultSt.setString(++i, sourceResult.query);
                insertResultSt.setString(++i, sourceResult.referenceAnswer);
                insertResultSt.setString(++i, sourceResult.expectations);
                insertResultSt.setString(++i, sourceResult.rawQuery);
                insertResultSt.setLong(++i, sourceResult.creationTimestamp);
                insertResultSt.execute();
            }
        }
    }

    /**
     * Copies execution results whose parent result was copied, giving each a fresh id recorded in
     * executionResultIdMap for the trait outcome copy. Rows that point at an uncopied result are
     * skipped.
     */
    private void copyExecutionResultsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listExecutionResultsSt = getPreparedStatement(conn, listExecutionResultsForRun);
        int i = 0;
        listExecutionResultsSt.setString(++i, copyContext.projectKey);
        listExecutionResultsSt.setString(++i, copyContext.sourceAgentReviewId);
        listExecutionResultsSt.setString(++i, sourceRunId);
        try (ResultSet executionRs = listExecutionResultsSt.executeQuery()) {
            while (executionRs.next()) {
                AgentReviewExecutionResult sourceExecutionResult = readExecutionResult(executionRs);
                String targetResultId = copyContext.resultIdMap.get(sourceExecutionResult.resultId);
                if (targetResultId == null) {
                    continue;
                }
                String targetExecutionResultId = generateId();
                copyContext.executionResultIdMap.put(sourceExecutionResult.id, targetExecutionResultId);
                PreparedStatement insertExecutionSt = getPreparedStatement(conn, insertExecutionResult);
                i = 0;
                insertExecutionSt.setString(++i, targetExecutionResultId);
                insertExecutionSt.setString(++i, copyContext.projectKey);
                insertExecutionSt.setString(++i, copyContext.targetAgentReviewId);
                insertExecutionSt.setString(++i, targetRunId);
                insertExecutionSt.setString(++i, copyContext.testIdMap.getOrDefault(sourceExecutionResult.testId, sourceExecutionResult.testId));
                insertExecutionSt.setString(++i, targetResultId);
                insertExecutionSt.setString(++i, sourceExecutionResult.answer);
                insertExecutionSt.setString(++i, sourceExecutionResult.rawResponse);
                insertExecutionSt.setString(++i, sourceExecutionResult.trajectory);
                insertExecutionSt.setLong(++i, sourceExecutionResult.creationTimestamp);
                insertExecutionSt.execute();
            }
        }
    }

    /**
     * Copies an outcome only when both its result and its execution were copied. Columns are read
     * directly instead of through readTraitOutcome, which omits the execution result and LLM ids
     * and reads the outcome with getBoolean. getObject here keeps a NULL outcome as NULL.
     */
    private void copyTraitOutcomesForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listTraitOutcomesSt = getPreparedStatement(conn, listTraitOutcomesForRun);
        int i = 0;
        listTraitOutcomesSt.setString(++i, copyContext.projectKey);
        listTraitOutcomesSt.setString(++i, copyContext.sourceAgentReviewId);
        listTraitOutcomesSt.setString(++i, sourceRunId);
        try (ResultSet outcomesRs = listTraitOutcomesSt.executeQuery()) {
            while (outcomesRs.next()) {
                String targetResultId = copyContext.resultIdMap.get(outcomesRs.getString("TRAIT_OUTCOME__RESULT_ID"));
                String targetExecutionResultId = copyContext.executionResultIdMap.get(outcomesRs.getString("TRAIT_OUTCOME__EXECUTION_RESULT_ID"));
                if (targetResultId == null || targetExecutionResultId == null) {
                    continue;
                }
                PreparedStatement insertOutcomeSt = getPreparedStatement(conn, insertTraitOutcome);
                i = 0;
                insertOutcomeSt.setString(++i, generateId());
                insertOutcomeSt.setString(++i, copyContext.projectKey);
                insertOutcomeSt.setString(++i, copyContext.targetAgentReviewId);
                insertOutcomeSt.setString(++i, targetRunId);
                insertOutcomeSt.setString(++i, targetResultId);
                insertOutcomeSt.setString(++i, targetExecutionResultId);
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__TRAIT_ID"));
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__TRAIT_LLM_ID"));
                insertOutcomeSt.setObject(++i, outcomesRs.getObject("TRAIT_OUTCOME__OUTCOME", Boolean.class), java.sql.Types.BOOLEAN);
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__JUSTIFICATION"));
                insertOutcomeSt.execute();
            }
        }
    }

    /**
     * Copies the overrides of copied results with fresh ids, keeping author, like and timestamps.
     * The last-modified timestamp is read as a Long, so an override that was never modified keeps
     * NULL rather than 0.
     */
    private void copyTraitOverridesForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listTraitOverridesSt = getPreparedStatement(conn, listTraitOverridesForRun);
        int i = 0;
        listTraitOverridesSt.setString(++i, copyContext.projectKey);
        listTraitOverridesSt.setString(++i, copyContext.sourceAgentReviewId);
        listTraitOverridesSt.setString(++i, sourceRunId);
        try (ResultSet overridesRs = listTraitOverridesSt.executeQuery()) {
            while (overridesRs.next()) {
                AgentReviewTraitOverride sourceOverride = readTraitOverride(overridesRs);
                String targetResultId = copyContext.resultIdMap.get(sourceOverride.resultId);
                if (targetResultId == null) {
                    continue;
                }
                PreparedStatement insertOverrideSt = getPreparedStatement(conn, insertTraitOverride);
                i = 0;
                insertOverrideSt.setString(++i, generateId());
                insertOverrideSt.setString(++i, copyContext.projectKey);
                insertOverrideSt.setString(++i, copyContext.targetAgentReviewId);
                insertOverrideSt.setString(++i, targetRunId);
                insertOverrideSt.setString(++i, targetResultId);
                insertOverrideSt.setString(++i, sourceOverride.traitId);
                insertOverrideSt.setString(++i, sourceOverride.createdBy);
                insertOverrideSt.setObject(++i, sourceOverride.like, java.sql.Types.BOOLEAN);
                insertOverrideSt.setLong(++i, sourceOverride.creationTimestamp);
                insertOverrideSt.setString(++i, sourceOverride.lastModifiedBy);
                setNullableLong(insertOverrideSt, ++i, overridesRs.getObject("TRAIT_OVERRIDE__LAST_MODIFIED_TIMESTAMP", Long.class));
                insertOverrideSt.execute();
            }
        }
    }

    /**
     * Copies the human reviews of copied results with fresh ids. Test ids are remapped where the
     * test was copied, and author, comment, like and timestamp are kept.
     */
    private void copyHumanReviewsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listHumanReviewsSt = getPreparedStatement(conn, listHumanReviewsForRun);
        int i = 0;
        listHumanReviewsSt.setString(++i, copyContext.projectKey);
        listHumanReviewsSt.setString(++i, copyContext.sourceAgentReviewId);
        listHumanReviewsSt.setString(++i, sourceRunId);
        try (ResultSet reviewsRs = listHumanReviewsSt.executeQuery()) {
            while (reviewsRs.next()) {
                AgentReviewHumanReview sourceHumanReview = readHumanReview(reviewsRs);
                String targetResultId = copyContext.resultIdMap.get(sourceHumanReview.resultId);
                if (targetResultId == null) {
                    continue;
                }
                PreparedStatement insertReviewSt = getPreparedStatement(conn, insertHumanReview);
                i = 0;
                insertReviewSt.setString(++i, generateId());
                insertReviewSt.setString(++i, copyContext.projectKey);
                insertReviewSt.setString(++i, copyContext.targetAgentReviewId);
                insertReviewSt.setString(++i, targetRunId);
                insertReviewSt.setString(++i, copyContext.testIdMap.getOrDefault(sourceHumanReview.testId, sourceHumanReview.testId));
                insertReviewSt.setString(++i, targetResultId);
                insertReviewSt.setString(++i, sourceHumanReview.comment);
                insertReviewSt.setObject(++i, sourceHumanReview.like, java.sql.Types.BOOLEAN);
                insertReviewSt.setString(++i, sourceHumanReview.createdBy);
                insertReviewSt.setLong(++i, sourceHumanReview.lastModifiedTimestamp);
                insertReviewSt.execute();
            }
        }
    }

    /**
     * Binds SQL NULL typed as VARCHAR when the value is null, and the string otherwise.
     */
    private void setNullableString(PreparedStatement ps, int index, @Nullable String value) throws SQLException {
        if (value == null) {
            ps.setNull(index, java.sql.Types.VARCHAR);
        } else {
            ps.setString(index, value);
        }
    }

    /**
     * Needed because setLong takes a primitive, and unboxing a null Long would throw. Null is
     * therefore bound as a BIGINT NULL.
     */
    private void setNullableLong(PreparedStatement ps, int index, @Nullable Long value) throws SQLException {
        if (value == null) {
            ps.setNull(index, java.sql.Types.BIGINT);
        } else {
            ps.setLong(index, value);
        }
    }

    /**
     * Splits a comma-separated id list and drops blank pieces, so a,,b gives [a, b], and null or
     * blank input gives an empty list. Pieces are not trimmed, so a piece with a leading space
     * keeps it.
     */
    private List<String> parseIds(@Nullable String ids) {
        if (StringUtils.isBlank(ids)) {
            return Collections.emptyList();
        }
        return Arrays.stream(ids.split(",")).filter(StringUtils::isNotBlank).toList();
    }

    /**
     * OutputWriter that turns dataset rows into tests while a dataset pusher streams them. Calls
     * must come in this order: init with the column factory, emitRow for each row, then
     * lastRowEmitted to flush and commit, or cancel to roll back. Rows are batched, bounded by
     * count and estimated size, when the driver supports batching, and a commit happens at each
     * batch boundary. It is an inner class because it uses the outer instance's insertTest and
     * getPreparedStatement.
     */
    public class CreateTestProcessorOutput extends OutputWriter {
        /**
         * Owned by the caller. It is set to null after the final commit or on cancel, so neither
         * the commit nor the rollback happens twice.
         */
        private DSSDBConnection connection;
        private final String queryColumnName;
        private final String referenceAnswerColumnName;
        private final String expectationsColumnName;
        private final String hitlValidationPolicyColumnName;
        private final AgentReviewHitlValidationPolicy defaultHitlValidationPolicy;
        private final String projectKey;
        private final String agentReviewId;
        private final String userLogin;
        /**
         * Both limits are read from configuration in the constructor, with defaults of 100 rows
         * and 10,000,000 bytes.
         */
        private final int maxBatchCount;
        private final long maxBatchSize;
        private Column queryColumn;
        private Column referenceAnswerColumn;
        private Column expectationsColumn;
        private Column hitlValidationPolicyColumn;
        private boolean supportBatchUpdates;
        private PreparedStatement ps;
        private ComputeResourceUsage cru;
        /**
         * rowsInBatch and currentBatchSize describe the pending batch and are reset at each flush.
         * importedRows and skippedRows accumulate over the whole import.
         */
        private int rowsInBatch = 0;
        private long currentBatchSize = 0;
        private int importedRows = 0;
        private int skippedRows = 0;
        /**
         * Ids of inserted tests in row order, including rows still pending in a batch.
         */
        private final List<String> createdTestIds = new ArrayList<>();

        public CreateTestProcessorOutput(DSSDBConnection connection,
                                         String queryColumn,
                                         String referenceAnswerColumn,
                                         String expectationsColumn,
                                         String hitlValidationPolicyColumn,
                                         AgentReviewHitlValidationPolicy defaultHitlValidationPolicy,
                                         String projectKey,
                                         String agentReviewId,
                                         String userLogin) {
            this.connection = connection;
            this.queryColumnName = queryColumn;
            this.referenceAnswerColumnName = referenceAnswerColumn;
            this.expectationsColumnName = expectationsColumn;
            this.hitlValidationPolicyColumnName = hitlValidationPolicyColumn;
            // A null default falls back to AgentReview.DEFAULT_HITL_VALIDATION_POLICY, so emitRow
            // always has a policy to store.
            this.defaultHitlValidationPolicy = defaultHitlValidationPolicy == null ? AgentReview.DEFAULT_HITL_VALIDATION_POLICY : defaultHitlValidationPolicy;
            this.projectKey = projectKey;
            this.agentReviewId = agentReviewId;
            this.userLogin = userLogin;
            maxBatchCount = DKUApp.getParams().getIntParam("dku.agentreview.batching.maxCount", 100);
            maxBatchSize = DKUApp.getParams().getLongParam("dku.agentreview.batching.maxSize", 10_000_000L);
        }

        public List<String> getCreatedTestIds() {
            return createdTestIds;
        }

        @Override
        public void init(ColumnFactory cf) throws Exception {
            // The query column is mandatory. The optional columns are resolved only when a name is
            // given; otherwise they stay null, which emitRow reads as absent.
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

            var connectionWrapper = connection.getConn();
            var connectionData = connectionWrapper.getConnectionData();
            var dialect = connectionData.getDialect();
            // Batching is used only if both the dialect and the JDBC driver's metadata report
            // support for it. Otherwise each row is executed on its own.
            supportBatchUpdates = dialect.supportsBatchUpdates(connectionData) && connectionWrapper.getMetaData().supportsBatchUpdates();
            // One prepared insert is reused for every row, and cru tracks the resource usage of
            // that insert.
            ps = getPreparedStatement(connection, insertTest);
            cru = SQLComputeResourceUsage.startSQLQuery(connectionWrapper, insertTest, true);
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // A row with a blank query is counted in skippedRows and left out without using up an
            // id index. The policy is taken from the row when its cell names a policy; otherwise
            // the default applies.
            cru.setUpdateCheckingIfMissing(SQLComputeResourceUsage.getUpdateChecking());
            String query = row.get(queryColumn);
            if (StringUtils.isBlank(query)) {
                logger.debug("Row has an empty query statement, skipping it");
                skippedRows ++;
                return;
            }
            String referenceAnswer = referenceAnswerColumn != null ? row.get(referenceAnswerColumn) : null;
            String expectations = expectationsColumn != null ? row.get(expectationsColumn) : null;
            var hitlValidationPolicy = defaultHitlValidationPolicy;
            if (hitlValidationPolicyColumn != null) {
                String hitlValidationPolicyCellValue = row.get(hitlValidationPolicyColumn);
                if (StringUtils.isNotBlank(hitlValidationPolicyCellValue)) {
                    try {
                        // valueOf accepts only an exact constant name. Any other text raises
                        // IllegalArgumentException, and the default is kept.
                        hitlValidationPolicy = AgentReviewHitlValidationPolicy.valueOf(hitlValidationPolicyCellValue);
                    } catch (IllegalArgumentException ignored) {
                        // Keep default
                    }
                }
            }
            long timeMillis = System.currentTimeMillis();
            // The index is the number of rows imported so far, so rows created within the same
            // millisecond still differ in the middle part of their ids.
            var testId = AgentReviewInternalDB.generateId(importedRows);

            // This size, counted in UTF-8 bytes, is checked against the byte limit of the pending
            // batch.
            long rowSize = estimatePayloadSize(query, referenceAnswer, expectations);

            // The pending batch is flushed before this row is added when it already holds
            // maxBatchCount rows, or when adding this row would pass maxBatchSize while the batch
            // is non-empty. A row larger than the limit is therefore sent alone. For example, with
            // a 10,000,000-byte limit, 9,000,000 bytes pending and a 2,000,000-byte row, the
            // pending rows are flushed and the new batch starts at 2,000,000.
            try {
                // Execute batch if max count or max size is reached
                if (rowsInBatch >= maxBatchCount || (currentBatchSize + rowSize > maxBatchSize && rowsInBatch > 0)) {
                    if (supportBatchUpdates) {
                        logger.trace("Executing SQL insert batch ...");
                        ps.executeBatch();
                        ps.clearBatch();
                        // The count passed is the running total of imported rows, not the size of
                        // this batch.
                        cru.updateInsertedRowCountAndCheck(importedRows);
                        logger.trace("SQL insert batch done");
                        logger.trace("imported "+importedRows+" rows, skippedRows="+skippedRows);
                    }
                    // The commit also happens at each boundary without batch support, where rows
                    // were already executed one by one, so transactions stay bounded either way.
                    connection.commit();
                    rowsInBatch = 0;
                    currentBatchSize = 0;
                }

                fillInsertTestQuery(ps, testId, projectKey, agentReviewId, query, referenceAnswer, expectations, hitlValidationPolicy, timeMillis, userLogin);

                if (supportBatchUpdates) {
                    ps.addBatch();
                } else {
                    ps.execute();
                    // Without batching, parameters are cleared after each execute so that the next
                    // row binds to a clean statement.
                    ps.clearParameters();
                }
                currentBatchSize += rowSize;
                rowsInBatch ++;
                importedRows ++;
            } catch(SQLException e) {
                logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
                throw e;
            }
            // The id is recorded only after the insert or addBatch succeeded. An SQLException is
            // logged and rethrown before this point.
            createdTestIds.add(testId);
        }

        @Override
        public void lastRowEmitted() throws Exception {
            // Sends any pending batch, commits, and reports the final row count to cru in a
            // finally block, so usage is reported even if the flush or the commit fails.
            logger.info("committing, imported "+importedRows+" skippedRows="+skippedRows);

            if (skippedRows > 0 ) {
                logger.warn("Encountered "+skippedRows+" rows with empty query that were skipped");
            }

            try {
                // Flush final batch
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

                // Without batch support, pending rows were already executed, so only this commit
                // remains. Clearing the connection afterwards makes a later cancel skip the
                // rollback.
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
            // Reports usage without failing, then rolls back only when auto-commit is off, since
            // with auto-commit on there is no open transaction. Rows committed at earlier batch
            // boundaries stay.
            if (cru != null) {
                cru.reportCompleteNoFail();
            }
            logger.info("Aborting transaction");
            if (connection != null) {
                if (!connection.getConn().getAutoCommit()) {
                    logger.info("Executing rollback");
                    connection.rollback();
                }
                connection = null;
            }
        }

        /**
         * This writer tracks no byte count and always reports 0.
         */
        @Override
        public long writtenBytes() throws IOException {
            return 0;
        }
    }

    /**
     * Row mapper that may throw SQLException, which a java.util.function.Function cannot.
     */
    @FunctionalInterface
    private interface ResultSetMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * Maps the row only when the id column is non-null. With LEFT JOINs, a missing child row gives
     * NULL in all its columns, so the method returns null for it.
     */
    private <T> T readIfPresent(ResultSet rs, String idColumn, ResultSetMapper<T> mapper) throws SQLException {
        return rs.getString(idColumn) != null ? mapper.map(rs) : null;
    }

    /**
     * Builds a Flux that moves the cursor one row per emission, on demand. Each generate callback
     * reads one row and emits its mapping, or completes when rows run out, and an SQLException
     * ends the Flux with that error. The result set is not closed here; the Flux.using resource
     * that owns it closes it.
     */
    private <T> Flux<T> generateFlux(ResultSet resultSet, ResultSetMapper<T> mapper){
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
     * Four placeholders: project, review, run and trait id.
     */
    private final String getTraitDefinition = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_DEFINITION") + " WHERE " +
            // column names
            quote("TRAIT_DEFINITION__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_DEFINITION__AGENT_REVIEW_ID") + "=? AND " +
            quote("TRAIT_DEFINITION__RUN_ID") + "=? AND " +
            quote("TRAIT_DEFINITION__TRAIT_ID") + "=?";

    private final String listTraitDefinitionsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_DEFINITION") + " WHERE " +
            // column names
            quote("TRAIT_DEFINITION__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_DEFINITION__AGENT_REVIEW_ID") + "=? AND " +
            quote("TRAIT_DEFINITION__RUN_ID") + "=?";

    /**
     * Selects the whole review's definitions; listTraitDefinitionPerRun groups the rows by run id.
     */
    private final String listTraitDefinitionsForAgentReview = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_DEFINITION") + " WHERE " +
            // column names
            quote("TRAIT_DEFINITION__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_DEFINITION__AGENT_REVIEW_ID") + "=?";

    private final String deleteTraitDefinitionsForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_DEFINITION"))
            .withParameterizedEqualWheres("TRAIT_DEFINITION__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_DEFINITION__AGENT_REVIEW_ID")
            .toSql(getDialect());

    private final String deleteTraitDefinitionForRun = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_DEFINITION"))
            .withParameterizedEqualWheres("TRAIT_DEFINITION__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_DEFINITION__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("TRAIT_DEFINITION__RUN_ID")
            .toSql(getDialect());

    /**
     * Stores the traits a run is evaluated with, in one transaction, and createResult later
     * requires each outcome's trait id to be among them. The table has no primary key, so calling
     * this twice for the same run stores every trait twice.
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
     * Uses the caller's connection. Returns null when the run has no trait with this id.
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
            } else {
                return null;
            }
        }
    }

    /**
     * Only checks that the trait exists, using the execution result's project, review and run. The
     * trait itself is discarded.
     */
    private void getMandatoryTraitDefinition(DSSDBConnection conn, String traitId, AgentReviewExecutionResult executionResult) throws SQLException {
        AgentReviewTrait trait = getTraitDefinition(conn, executionResult.projectKey, executionResult.agentReviewId, executionResult.runId, traitId);
        if (trait == null) {
            throw new InvalidParameterException("Trait with id %s does not exist for run %s in agent review %s of project %s".formatted(traitId, executionResult.runId, executionResult.agentReviewId, executionResult.projectKey));
        }
    }

    /**
     * Loads every trait definition of the review in one query and groups them by run id, for
     * callers that consolidate results from several runs. A run without traits gets no key in the
     * map.
     */
    public Map<String, List<AgentReviewTrait>> listTraitDefinitionPerRun(DSSDBConnection conn, String projectKey, String agentReviewId) throws SQLException {
        Map<String, List<AgentReviewTrait>> ret = new HashMap<>();

        PreparedStatement ps = getPreparedStatement(conn, listTraitDefinitionsForAgentReview);
        ps.setString(1, projectKey);
        ps.setString(2, agentReviewId);
        ps.execute();

        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                final String runId = rs.getString(TraitDefinitionTable.RUN_ID);
                AgentReviewTrait traitDefinition = readTraitDefinition(rs);
                ret.computeIfAbsent(runId, k -> new ArrayList<>()).add(traitDefinition);
            }
        }

        return ret;
    }

    /**
     * Opens its own connection; the overload below uses the caller's.
     */
    public List<AgentReviewTrait> listTraitDefinitions(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            return listTraitDefinitions(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Returns the run's traits in database order, or an empty list when none are stored.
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
     * Does not read the project, review or run columns, since callers already know them from their
     * query. NULL booleans are read as false.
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


    /* ----------------------------------------
     * Trait outcomes
     * ---------------------------------------- */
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
        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[]{
                new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(RESULT_ID, Type.STRING),
                new SchemaColumn(EXECUTION_RESULT_ID, Type.STRING),
                new SchemaColumn(TRAIT_ID, Type.STRING),
                new SchemaColumn(TRAIT_LLM_ID, Type.STRING),
                new SchemaColumn(OUTCOME, Type.BOOLEAN),
                new SchemaColumn(JUSTIFICATION, Type.STRING)
        };
        static final String[] PRIMARY_KEY_COLUMNS = new String[]{ID, PROJECT_KEY};
        /**
         * Indexes the execution result id and project key, the columns that the joins from
         * executions to outcomes use.
         */
        static final String[] RESULT_INDEX_KEYS = new String[]{EXECUTION_RESULT_ID, PROJECT_KEY};
    }

    /**
     * Values are bound in TraitOutcomeTable.TABLE_COLUMNS order.
     */
    private final String insertTraitOutcome = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME")).addColumns(
            TraitOutcomeTable.TABLE_COLUMNS).toSQL(getDialect());

    private final String deleteTraitOutcomesForRun = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
            .withParameterizedEqualWheres("TRAIT_OUTCOME__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__RUN_ID")
            .toSql(getDialect());

    private final String deleteTraitOutcomesForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
            .withParameterizedEqualWheres("TRAIT_OUTCOME__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__AGENT_REVIEW_ID")
            .toSql(getDialect());

    private final String listTraitOutcomesForRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_OUTCOME") + " WHERE " +
            // column names
            quote("TRAIT_OUTCOME__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_OUTCOME__AGENT_REVIEW_ID") + "=? AND " +
            quote("TRAIT_OUTCOME__RUN_ID") + "=?";

    /**
     * Rejects a trait that is unknown to the execution's run before inserting. All ids come from
     * the execution result, so the outcome inherits its project, review, run and result. The
     * outcome value may be null and is then stored as NULL.
     */
    private void createTraitOutcome(
            DSSDBConnection conn,
            String traitId,
            AgentReviewService.TraitOutcome traitOutcome,
            AgentReviewExecutionResult executionResult) throws SQLException {

        getMandatoryTraitDefinition(conn, traitId, executionResult);

        PreparedStatement ps = getPreparedStatement(conn, insertTraitOutcome);

        final String traitOutcomeId = generateId();
        int i = 0;
        ps.setString(++i, traitOutcomeId);
        ps.setString(++i, executionResult.projectKey);
        ps.setString(++i, executionResult.agentReviewId);
        ps.setString(++i, executionResult.runId);
        ps.setString(++i, executionResult.resultId);
        ps.setString(++i, executionResult.id);
        ps.setString(++i, traitId);
        ps.setString(++i, traitOutcome.llmId);
        ps.setObject(++i, traitOutcome.outcome, Types.BOOLEAN);
        ps.setString(++i, traitOutcome.justification);
        ps.execute();
    }

    /**
     * Builds the record from the outcome columns. The outcome is read with getBoolean, so NULL
     * becomes false, and the execution result id and LLM id are not part of the record.
     */
    public AgentReviewTraitOutcome readTraitOutcome(ResultSet rs) throws SQLException {
        return new AgentReviewTraitOutcome(
                rs.getString(TraitOutcomeTable.ID),
                rs.getString(TraitOutcomeTable.PROJECT_KEY),
                rs.getString(TraitOutcomeTable.AGENT_REVIEW_ID),
                rs.getString(TraitOutcomeTable.RUN_ID),
                rs.getString(TraitOutcomeTable.RESULT_ID),
                rs.getString(TraitOutcomeTable.TRAIT_ID),
                rs.getBoolean(TraitOutcomeTable.OUTCOME),
                rs.getString(TraitOutcomeTable.JUSTIFICATION)
        );

    }

    /* ----------------------------------------
     * Service setup
     * ---------------------------------------- */

    public AgentReviewInternalDB() {
        // Passes the database file, the agent-review names, schema version 3 and a flag to the
        // base service, and initDB upgrades older stored versions up to 3. The instance fields
        // holding SQL are initialised only after this call returns, so their calls to
        // getQuotedFullResolvedTableName and getDialect run against a fully constructed base.
        super(ApplicationConfigurator.getDatabaseFile("agent-review"), "agent-review", "agent-review", 3, true);
    }

    /**
     * Runs once after Spring builds the bean. create() prepares the database, and then
     * cleanupDanglingRuns closes runs left in RUNNING state. The order matters because the cleanup
     * queries the run table.
     */
    @PostConstruct
    public void init() throws SQLException {
        create();
        cleanupDanglingRuns();
    }

    /** @return a list of trait overrides of this result */
    public List<AgentReviewTraitOverride> listTraitOverrides(String projectKey, String resultId) throws SQLException {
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
        // Fills the passed override in place: a new id, the result's review and run ids, the user
        // as creator and last modifier, and the creation time. The last-modified timestamp is
        // stored as NULL until an update. like is bound with setBoolean, so it must be non-null
        // here, while updates accept null.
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

    /** Update an existing trait override */
    public AgentReviewTraitOverride updateTraitOverride(String userLogin, AgentReviewTraitOverride traitOverrideToUpdate) throws SQLException {
        // Only the author may update. like, last modifier and last-modified time are written, and
        // the returned object is the stored override with those fields patched in memory.
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideToUpdate.projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideToUpdate.id), "Run id can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewTraitOverride traitOverride = getMandatoryTraitOverride(conn, traitOverrideToUpdate);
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
     * Deletes one run's human reviews; used by deleteRuns.
     */
    private final String deleteHumanReviewsForRun = DeleteQueryBuilder.deleteFrom(resolveTable(HumanReviewTable.NAME))
        .withParameterizedEqualWheres(HumanReviewTable.PROJECT_KEY)
        .withParameterizedEqualWheres(HumanReviewTable.AGENT_REVIEW_ID)
        .withParameterizedEqualWheres(HumanReviewTable.RUN_ID)
        .toSql(getDialect());

    /**
     * Lists a run's human reviews, oldest modification first; read by the copy path.
     */
    private final String listHumanReviewsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName(HumanReviewTable.NAME) + " WHERE "
        + quote(HumanReviewTable.PROJECT_KEY) + "=? AND "
        + quote(HumanReviewTable.AGENT_REVIEW_ID) + "=? AND "
        + quote(HumanReviewTable.RUN_ID) + "=?"
        + " ORDER BY " + quote(HumanReviewTable.LAST_MODIFIED_TIMESTAMP) + " ASC";

    /**
     * Get all results of a run with their matching executions, trait outcomes, overrides and human reviews, as nested object.
     */
    public Flux<AgentReviewResult> streamRunResultsFullInfo(String projectKey, String agentReviewId, String runId) throws SQLException {

        // The connection is acquired eagerly, so a missing run or a failing query throws from this
        // call rather than inside the stream. On any failure the connection is closed before
        // rethrowing. Once the query has run, ownership passes to Flux.using, which closes the
        // cursor and the connection when the stream ends, fails or is cancelled.
        DSSDBConnection conn = acquireConnection();
        final List<AgentReviewTrait> traits;
        final ResultSet rs;
        try {
            // check that the run exists
            getMandatoryRun(conn, projectKey, agentReviewId, runId);

            // required traits
            traits = listTraitDefinitions(conn, projectKey, agentReviewId, runId);


            //// Build fetch query

            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
            queryBuilder.select("*");

            // Run result + run keys
            queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
            queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__RUN_ID").eq(EBF.col("RUN__ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY")))
                            .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));

            // execution results
            queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__ID").eq(EBF.col("EXECUTION_RESULT__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));

            // trait outcomes
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT).on(
                    EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID"))
                            .and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));

            // trait overrides
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__ID").eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));

            // human reviews
            queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT).on(
                    EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col("RESULT__ID"))
                            .and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));

            // WHERE
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__AGENT_REVIEW_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__RUN_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));

            // ordering
            queryBuilder.order("RESULT__CREATION_TIMESTAMP", QueryAst.OrderType.ASC);
            // Ascending creation time lists the run's results oldest first. The id tie-break keeps
            // the rows of one result contiguous, which bufferUntilChanged needs.
            queryBuilder.order("RESULT__ID", QueryAst.OrderType.DESC);

            //// JDBC execution
            PreparedStatement ps = getPreparedStatement(conn, queryBuilder.toSQL(getDialect()));

            // Three placeholders in WHERE order: project, review, run.
            int param = 1;
            ps.setString(param++, projectKey);
            ps.setString(param++, agentReviewId);
            ps.setString(param++, runId);

            rs = ps.executeQuery();
        } catch (SQLException e) {
            logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
            conn.close();
            throw e;
        } catch (Throwable t) {
            logger.errorV(t, "Could not retrieve results full info for run %s of agent review %s in project %s",
                    runId, agentReviewId, projectKey);
            conn.close();
            throw t;
        }

        // bufferUntilChanged collects consecutive rows with the same result id into one list.
        // consolidateFullResults then folds that list into a result, using the run's traits loaded
        // above.
        return Flux.using(() -> new AgentReviewDBResourceBundle(conn, rs),
                res -> generateFlux(res.resultSet, this::readFullResult),
                AgentReviewDBResourceBundle::closeResources)
                .bufferUntilChanged(ResultRow::resultId)
                .map(rows -> consolidateFullResults(rows, traits));
    }

    /**
     * Record representing the result of a join between the result row in the database
     * plus the query of the test referenced by the result (if it has not been deleted)
     */
    private record HeatmapResultRow(ResultRow resultRow, @Nullable String currentTestQuery) {}

    /**
     *  Representation of the heatmap result for a particular (test, run) couple.
     *  With the result, we get the actual current query in case the test has been updated after this run.
     **/
    private record HeatmapRunResult(@Nonnull AgentReviewResult result, @Nullable String currentTestQuery) {}

    /**
     * Adds the joined test's current query, which is NULL when the test row no longer exists.
     */
    private HeatmapResultRow readHeatmapFullResult(ResultSet rs) throws SQLException {
        return new HeatmapResultRow(this.readFullResult(rs), rs.getString("TEST__QUERY"));
    }

    /**
     * Folds one result's rows and pairs the result with the current test query from the first row.
     * All rows of one result join the same test, so any row would do. A run missing from
     * traitsPerRun yields an empty trait list.
     */
    private HeatmapRunResult consolidateHeatmapResultRows(List<HeatmapResultRow> rowsForResult, Map<String, List<AgentReviewTrait>> traitsPerRun) {
        if (rowsForResult.isEmpty()) {
            return null;
        }
        List<ResultRow> resultRows = rowsForResult.stream().map(HeatmapResultRow::resultRow).toList();
        String runId = resultRows.get(0).baseResult().runId;

        // We need to retrieve the traits of the run to compute the result statuses
        List<AgentReviewTrait> traits = traitsPerRun.getOrDefault(runId, Collections.emptyList());

        AgentReviewResult consolidatedResult = consolidateFullResults(resultRows, traits);
        return new HeatmapRunResult(consolidatedResult, rowsForResult.get(0).currentTestQuery());
    }

    /** Consolidate the run results of one test into a heatmap row, with one cell per requested run */
    private AgentReviewHeatmapRow consolidateHeatmapResultRowsForTest(List<HeatmapRunResult> rowsForTest, List<String> runIds) {
        // Rows arrive newest result first, so putIfAbsent keeps the latest result of each run. The
        // displayed query is the test's current query when any row has one, and otherwise the
        // query of the newest result; the test is flagged as deleted when no row has a current
        // query. For example, if a test was edited from A to B, a run 1 result with A gets
        // hasQueryChanged true and a run 2 result with B gets false.
        if(rowsForTest.isEmpty()) {
            return null;
        }
        AgentReviewHeatmapRow row = new AgentReviewHeatmapRow();
        row.testId = rowsForTest.get(0).result().testId;

        // LinkedHashMap keeps runs in the order they were first seen.
        Map<String, AgentReviewResult> latestResultPerRunId = new LinkedHashMap<>();

        String currentTestQuery = null;
        for(HeatmapRunResult heatmapRunResult: rowsForTest) {
            // Take the current test query of the first result that has it, if any, then ignore subsequent ones
            if (currentTestQuery == null && heatmapRunResult.currentTestQuery() != null) {
                currentTestQuery = heatmapRunResult.currentTestQuery();
            }
            // only take the first result of each run (i.e. results are already ordered by decreasing date, so only take the latest)
            latestResultPerRunId.putIfAbsent(heatmapRunResult.result().runId, heatmapRunResult.result());
        }

        String latestResultQuery = rowsForTest.get(0).result().query;
        String displayedQuery = (currentTestQuery != null) ? currentTestQuery : latestResultQuery;

        row.query = displayedQuery;
        row.hasTestBeenDeleted = currentTestQuery == null;

        // Every requested run id gets an entry, even one where the test has no result, so all rows
        // cover the same runs.
        for(String runId: runIds) {
            AgentReviewResult runResult = latestResultPerRunId.get(runId);
            AgentReviewHeatmapCell runStatus = new AgentReviewHeatmapCell();

            if(runResult == null) {
                // No result for this test on this run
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
     * Get, for each test, the latest result status of each of the given runs,
     * in the form of {@link AgentReviewHeatmapRow}.
     * Operations to consolidate rows and stream them back are implemented in separate functions for ease of reading.
     */
    public Flux<AgentReviewHeatmapRow> streamHeatmap(String projectKey, String agentReviewId, List<String> runIds) throws SQLException {
        // Each run is checked and its traits loaded before the stream is built, each through its
        // own connection, and an unknown run throws InvalidParameterException. A single query then
        // returns all results of the given runs, joined with the test table for the current
        // queries. The stream folds rows first per result and then per test.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentReviewId), "Agent Review ID can not be empty");
        // An empty runIds list passes this check, because allMatch on an empty stream is true.
        Preconditions.checkArgument(runIds.stream().allMatch(StringUtils::isNotBlank), "Run IDs can not be empty");

        // required trait for each run
        Map<String, List<AgentReviewTrait>> traitsPerRun = new HashMap<>();
        for (String runId : runIds) {
            AgentReviewRun run = getRun(projectKey, agentReviewId, runId);
            if (run == null) {
                throw new InvalidParameterException("Run with id %s does not exist in agent review %s of project %s".formatted(runId, agentReviewId, projectKey));
            }
            traitsPerRun.put(runId, listTraitDefinitions(projectKey, agentReviewId, runId));
        }

        // Acquired after the run checks. From here on, a failure closes the connection before
        // rethrowing, and success hands it to Flux.using.
        final DSSDBConnection conn = acquireConnection();
        final ResultSet rs;
        try {

            //// Build the query
            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
            queryBuilder.select("*");

            // Run result + run keys
            queryBuilder.from(resolveTable("AGENT_REVIEW_RESULT"), "AGENT_REVIEW_RESULT");
            queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__RUN_ID").eq(EBF.col("RUN__ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY")))
                            .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));

            // execution results
            queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__ID").eq(EBF.col("EXECUTION_RESULT__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));

            // trait outcomes
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT).on(
                    EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID"))
                            .and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));

            // trait overrides
            queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__ID").eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));

            // human reviews
            queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT).on(
                    EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col("RESULT__ID"))
                            .and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));

            // test (to retrieve the current query)
            queryBuilder.join(resolveTable("AGENT_REVIEW_TEST"), QueryAst.JoinType.LEFT).on(
                    EBF.col("RESULT__TEST_ID").eq(EBF.col("TEST__ID"))
                            .and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TEST__PROJECT_KEY")))
                            .and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("TEST__AGENT_REVIEW_ID"))));

            // WHERE
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.parameterizedColumnOperation("RESULT__AGENT_REVIEW_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            queryBuilder.where(EBF.expr(quote("RESULT__RUN_ID") + " IN(:runIds:)")); // the actual run ids are put into the query text, not set via the prepared statement

            // ordering
            // First by TEST__ID presence (results of deleted tests last)
            queryBuilder.order(EBF.caseWhen(EBF.col("TEST__ID").isnull(), 1, 0), QueryAst.OrderType.ASC);
            // Results of deleted tests have NULL test columns and sort last through the CASE key.
            // Among them, RESULT__TEST_ID still keeps each test's results together.
            queryBuilder.order("TEST__CREATION_TIMESTAMP", QueryAst.OrderType.ASC); // order by test date to have the oldest first = consistent order
            queryBuilder.order("RESULT__TEST_ID", QueryAst.OrderType.ASC); // group test together

            /*
             * needed for consolidation: rows of a same result must be contiguous, latest results first
             */
            queryBuilder.order("RESULT__CREATION_TIMESTAMP", QueryAst.OrderType.DESC); // then descending date of results
            queryBuilder.order("RESULT__ID", QueryAst.OrderType.DESC); // then by descending ID (just for deterministic ordering)

            // After the SQL is generated, the :runIds: marker is replaced by the run ids as
            // literals quoted by quoteString and separated by commas. Only project and review
            // remain as placeholders.
            String sqlQuery = queryBuilder.toSQL(getDialect()).replace(":runIds:", getIdsAsINString(runIds));

            //// JDBC execution
            PreparedStatement ps = getPreparedStatement(conn, sqlQuery);

            int index = 1;
            ps.setString(index++, projectKey);
            ps.setString(index++, agentReviewId);
            // run Ids are added directly to the query, not set via a prepared statement

            rs = ps.executeQuery();
        } catch (SQLException e) {
            logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
            conn.close();
            throw e;
        } catch (Throwable t) {
            logger.errorV(t, "Could not retrieve heatmap for runs %s of agent review %s in project %s",
                    runIds, agentReviewId, projectKey);
            conn.close();
            throw t;
        }

        // Uses two levels of bufferUntilChanged. Rows are first grouped by result id into one
        // HeatmapRunResult each, and consecutive results with the same test id are then grouped
        // into one heatmap row. Both levels rely on the ORDER BY keeping the rows of a result and
        // the results of a test contiguous.
        return Flux.using(() -> new AgentReviewDBResourceBundle(conn, rs),
                        res -> generateFlux(res.resultSet, this::readHeatmapFullResult),
                        AgentReviewDBResourceBundle::closeResources)
                .bufferUntilChanged(row -> row.resultRow().resultId())
                .map((rows) -> consolidateHeatmapResultRows(rows, traitsPerRun)) // consolidate results for each run
                .bufferUntilChanged(row -> row.result().testId)
                .map((rows) -> consolidateHeatmapResultRowsForTest(rows, runIds)); // consolidate each test in a collection of run results

    }

    /**
     * Allocates the next numeric run id for the review and inserts the run as RUNNING, with start
     * time now and end timestamp 0; it returns the run as stored. Two concurrent callers can
     * compute the same id. The primary key on id, project and review then rejects the second
     * insert, and the loop retries with a new id. A blank runName gets the default Run #N, and
     * test ids are stored comma-joined.
     */
    public AgentReviewRun createRun(String userLogin, String projectKey, AgentReview agentReview, String agentVersion,
            String agentProjectLastCommitId, String reviewProjectProjectLastCommitId, List<String> testIds,
            @Nullable String runName) throws SQLException {
        // maxRetries counts attempts in total. A retry happens while attempt is 0 to 3, so the
        // fifth constraint violation is wrapped and thrown.
        final int maxRetries = 5;
        int attempt = 0;
        final String testIdsAsString = String.join(",", testIds);

        while (true) {
            try (DSSDBConnection conn = acquireConnection()) {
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
                ps.setLong(++i, 0);
                ps.setInt(++i, agentReview.nbExecutions);
                ps.setString(++i, AgentReviewRunState.RUNNING.name());
                ps.setNull(++i, Types.VARCHAR);
                if (StringUtils.isBlank(runName)) {
                    ps.setString(++i, "Run #" + runId); // default name
                } else {
                    ps.setString(++i, runName);
                }
                ps.setString(++i, testIdsAsString);
                ps.execute();
                conn.commit();

                return getRun(conn, projectKey, agentReview.id, runId);
            } catch (SQLException e) {
                if (isConstraintViolation(e)) {
                    if (attempt < maxRetries - 1) {
                        logger.debug("Concurrent run creation detected for review " + agentReview.id + ", retrying (attempt " + (attempt + 1) + ")");
                        try {
                            // The random pause spreads competing callers apart, so they are less
                            // likely to read the same maximum id again at once.
                            Thread.sleep(10 + (long)(Math.random() * 50)); // Wait 10 to 60 ms
                            attempt++;
                            continue; // Retry
                        } catch (InterruptedException ex) {
                            // The interrupt flag is restored before the failure is reported as an
                            // SQLException.
                            Thread.currentThread().interrupt();
                            throw new SQLException("Interrupted during retry", ex);
                        }
                    } else {
                        throw new SQLException("Failed to create run after " + maxRetries + " attempts", e);
                    }
                } else {
                    // SQL errors other than constraint violations are not retried.
                    throw e;
                }
            }
        }
    }

    /**
     * 23505 is the SQLSTATE reported for a unique constraint violation, which a duplicate run key
     * produces.
     */
    private boolean isConstraintViolation(SQLException e) {
        return "23505".equals(e.getSQLState());
    }

    /**
     * Returns null when the run is absent. Only the project key is checked for blankness.
     */
    public AgentReviewRun getRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getRun(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Sets FINISHED and the end time and leaves the error message unchanged. A missing run throws
     * InvalidParameterException, and the run is returned as stored after the commit.
     */
    public AgentReviewRun finishRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            getMandatoryRun(conn, projectKey, agentReviewId, runId);
            long timeMillis = System.currentTimeMillis();
            PreparedStatement ps = getPreparedStatement(conn, finishRun);
            // Placeholders follow finishRun's SQL: end time and status, then run id, project and
            // review in the WHERE clause.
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
     * A failure is stored as state FINISHED with the given text as error message, not as a
     * separate state.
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
     * A run not in RUNNING state is returned unchanged without any write, so aborting twice is
     * harmless. Otherwise the state becomes ABORTED, with end time now and a null error message.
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
     * Deletes each listed run together with its overrides, human reviews, execution results,
     * results, trait outcomes and trait definitions, then the run row, and commits once at the
     * end. A missing run, or one still RUNNING, throws before the commit, in which case this
     * method commits none of the list.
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
     * Returns the FINISHED run of the same review that started most recently before the given run,
     * or null if there is none; aborted and running runs are ignored. For example, with finished
     * runs started at 100 and 200, a current run started at 250 gives the run from 200, and one
     * started at 150 gives the run from 100.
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
     * Takes the largest run id of the review, cast to an integer, and adds one. Ids 1, 2 and 5
     * give 6, and a review with no runs gives 1 through COALESCE. Run ids must therefore be
     * integers, which every id produced here is.
     */
    private String getNextRunIdForReview(DSSDBConnection conn, String projectKey, String agentReviewId)
            throws SQLException {
        PreparedStatement maxRunIdPs = getPreparedStatement(conn, getMaxRunId);
        maxRunIdPs.setString(1, projectKey);
        maxRunIdPs.setString(2, agentReviewId);
        try (ResultSet rs = maxRunIdPs.executeQuery()) {
            // An aggregate query without GROUP BY always returns exactly one row, so the result of
            // next() is not checked.
            rs.next();
            int maxId = rs.getInt(1);
            return String.valueOf(maxId + 1);
        }
    }

    /**
     * Looks up a run by project, review and id on the caller's connection. Returns null when it is
     * absent.
     */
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
     * Throws InvalidParameterException for a missing run. Most run operations call this first on
     * their connection.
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
     * Writes status, error message and the current time as end time, in that order. WHERE binds
     * project, review and run id.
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
     * Unlike createRun, this gives no default name: the new name is stored exactly as given.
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
     * Returns the run's stored test ids. A blank value gives an empty list, and a missing run
     * throws InvalidParameterException. Unlike parseIds, the split keeps empty pieces, and the
     * list from Arrays.asList has a fixed size.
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
     * The status column must hold an exact AgentReviewRunState name, or valueOf throws.
     * RUN__TEST_IDS is not read here, so callers that need it read the column directly.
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

    /**
     * A result is one test's outcome in one run, and it snapshots the test's query, reference
     * answer and expectations. RUN_INDEX_KEYS serves lookups by run, and
     * LIST_ALL_RESULTS_INDEX_KEYS leads with project and creation time.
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
        static final String CREATION_TIMESTAMP = "RESULT__CREATION_TIMESTAMP";

        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[] { new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING), new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING), new SchemaColumn(TEST_ID, Type.STRING),
                new SchemaColumn(QUERY, Type.STRING), new SchemaColumn(REFERENCE_ANSWER, Type.STRING),
                new SchemaColumn(EXPECTATIONS, Type.STRING), new SchemaColumn(RAW_QUERY, Type.STRING),
                new SchemaColumn(CREATION_TIMESTAMP, Type.BIGINT) };

        static final String[] PRIMARY_KEY_COLUMNS = new String[] { ID, PROJECT_KEY };

        static final String[] LIST_ALL_RESULTS_INDEX_KEYS = new String[] { PROJECT_KEY, CREATION_TIMESTAMP,
                ID };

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
     * Lists a run's results oldest first; used by the copy path.
     */
    private final String listResultsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName(ResultTable.NAME)
            + " WHERE " + quote(ResultTable.PROJECT_KEY) + "=? AND " + quote(ResultTable.AGENT_REVIEW_ID) + "=? AND "
            + quote(ResultTable.RUN_ID) + "=? ORDER BY " + quote(ResultTable.CREATION_TIMESTAMP) + " ASC";
    /**
     * Static factory for the expressions used in the WHERE, JOIN and ORDER clauses of built
     * queries.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * Same value as the version passed to the base constructor. initDB's upgrade blocks cover
     * stored versions below it.
     */
    private static final int SCHEMA_VERSION = 3;
    private static final String DB_NAME = "agent-review";

    // BATCHING LIMITS
    public static final String MAX_BATCH_COUNT_KEY = "dku.agentreview.batching.maxCount";
    /**
     * Same key and default that CreateTestProcessorOutput and createOrUpdateTestsFromJson read.
     */
    public static final int MAX_BATCH_COUNT_DEFAULT = 100;

    public static final String MAX_BATCH_SIZE_KEY = "dku.agentreview.batching.maxSize";
    /**
     * 10,000,000 bytes, counted in decimal units.
     */
    public static final long MAX_BATCH_SIZE_DEFAULT = 10 * 1000 * 1000L; // 10 MB

    public static final String MAX_HISTORY_COUNT_KEY = "dku.agentreview.historydetails.maxCount";
    /**
     * Same key and default that listTestResultsHistory reads.
     */
    public static final int MAX_HISTORY_COUNT_DEFAULT = 500;

    public static final String MAX_HISTORY_SIZE_KEY = "dku.agentreview.historydetails.maxSize";
    /**
     * 104,857,600 bytes, counted in binary units, unlike the batch size limit.
     */
    public static final long MAX_HISTORY_SIZE_DEFAULT = 100 * 1024 * 1024L; // 100 MB

    // HEATMAPS
    public static final int MAX_HEATMAP_RUNS = 10;

    // Size estimation helper methods
    private static long estimatePayloadSize(@Nullable String query, @Nullable String referenceAnswer, @Nullable String expectations) {
        // Sums the UTF-8 sizes of a test's three text fields, counting null fields as 0.
        long size = 0;
        size += estimateStringSize(query);
        size += estimateStringSize(referenceAnswer);
        size += estimateStringSize(expectations);
        return size;
    }

    private static long estimateStringSize(@Nullable String s) {
        // Counts UTF-8 bytes, not characters: é counts 2 and a counts 1.
        if (s == null) return 0;
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Estimates only the text a result carries: its own fields, each execution's answer, raw
     * response, trajectory and outcome justifications, and its human review comments. Overrides
     * add nothing, since they hold no free text. The estimate is used for the history byte limit.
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

    /**
     * The eight table names, the same set that initDB creates.
     */
    public static final List<String> TABLES = ImmutableList.of("AGENT_REVIEW_TEST", "AGENT_REVIEW_RUN", "AGENT_REVIEW_RESULT", "AGENT_REVIEW_HUMAN_REVIEW", "AGENT_REVIEW_EXECUTION_RESULT", "AGENT_REVIEW_TRAIT_OVERRIDE", "AGENT_REVIEW_TRAIT_DEFINITION", "AGENT_REVIEW_TRAIT_OUTCOME");

    private static class TestTable {
        /**
         * Column names and schema of the test table. fillInsertTestQuery binds values in
         * TABLE_COLUMNS order, and TEST_INDEX_KEYS serves listing a review's tests by creation
         * time.
         */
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

        static final String PRIMARY_KEY_COLUMNS[] = new String[]{ID, PROJECT_KEY};
        
        static final String[] TEST_INDEX_KEYS = new String[] { AGENT_REVIEW_ID, PROJECT_KEY, CREATION_TIMESTAMP };
    }

    /**
     * Lists a review's tests, newest first.
     */
    private final String listTests = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=? ORDER BY " + quote(TestTable.CREATION_TIMESTAMP) + " DESC";
    /**
     * streamTests replaces :testIds: with quoted id literals before the statement is prepared.
     */
    private final String listSelectedTests = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=? AND " + quote(TestTable.ID) + " IN(:testIds:) ORDER BY " + quote(TestTable.CREATION_TIMESTAMP) + " DESC";
    private final String countTests = "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=?";
    private final String listTestIds = "SELECT " + quote(TestTable.ID) + " FROM " + getQuotedFullResolvedTableName(TestTable.NAME)
            + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.AGENT_REVIEW_ID) + "=?";

    private final String getTest = "SELECT * FROM " + getQuotedFullResolvedTableName(TestTable.NAME) + " WHERE " + quote(TestTable.PROJECT_KEY) + "=? AND " + quote(TestTable.ID) + "=?";

    private final String insertTest = InsertQueryBuilder.insertInto(resolveTable(TestTable.NAME)).addColumns(TestTable.TABLE_COLUMNS).toSQL(getDialect());
    /**
     * Placeholders are query, reference answer, expectations, policy, last modifier and
     * last-modified time, then id and project key. Here id comes before project key, the reverse
     * of getTest.
     */
    private final String updateTest = "UPDATE " + getQuotedFullResolvedTableName(TestTable.NAME) + " SET " + quote(TestTable.QUERY) + "=? ," + quote(TestTable.REFERENCE_ANSWER) + "=? ," + quote(TestTable.EXPECTATIONS) + "=? ," + quote(TestTable.HITL_VALIDATION_POLICY) + "=? ,"
            + quote(TestTable.LAST_MODIFIED_BY) + "=? ," + quote(TestTable.LAST_MODIFIED_TIMESTAMP) + "=? WHERE " + quote(TestTable.ID) + "=? AND " + quote(TestTable.PROJECT_KEY) + "=?";

    private final String deleteTestsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(TestTable.NAME)).withParameterizedEqualWheres(TestTable.PROJECT_KEY).withParameterizedEqualWheres(TestTable.AGENT_REVIEW_ID).toSql(getDialect());
    /**
     * Removes only the test row and leaves its results in place. The heatmap shows such results
     * with the test flagged as deleted.
     */
    private final String deleteTest = DeleteQueryBuilder.deleteFrom(resolveTable(TestTable.NAME)).withParameterizedEqualWheres(TestTable.PROJECT_KEY).withParameterizedEqualWheres(TestTable.ID).toSql(getDialect());

    /**
     * Create or update tests from an iterator of {@link AgentReviewTest}, saved in batches
     */
    public void createOrUpdateTestsFromJson(String user, String projectKey, Iterator<AgentReviewTest> testsIterator) {
        // Limits are read from the same keys as the dataset import. Every test is given the
        // provided project key, replacing whatever it held, while its id and agent review id are
        // kept. Each batch is saved in its own transaction, so an SQLException, wrapped in a
        // RuntimeException, stops the import after earlier batches have been committed. blockLast
        // makes the call synchronous.
        int maxBatchCount = DKUApp.getParams().getIntParam("dku.agentreview.batching.maxCount", 100);
        long maxBatchSize = DKUApp.getParams().getLongParam("dku.agentreview.batching.maxSize", 10_000_000L);

        Flux.fromIterable(() -> testsIterator)
                .map(test -> {
                    test.projectKey = projectKey;
                    return test;
                })
                .bufferUntil(new Predicate<AgentReviewTest>() {
                    // The predicate is stateful and tracks the count and size of the open batch.
                    // With cutBefore set to true, a test for which it returns true starts the next
                    // batch instead of ending the current one.
                    long currentSize = 0L;
                    int currentCount = 0;

                    @Override
                    public boolean test(AgentReviewTest test) {
                        // With maxBatchCount 100, tests 1 to 100 accumulate. The 101st finds the
                        // count at 100, returns true, and opens a new batch counting 1. By size,
                        // with a 10,000,000-byte limit, 9,000,000 bytes pending and a
                        // 2,000,000-byte test, that test opens a new batch starting at 2,000,000.
                        // The currentCount <= 0 case lets a first oversized test into an empty
                        // batch.
                        long size = estimatePayloadSize(test.query, test.referenceAnswer, test.expectations);
                        // if neither count nor size is over the limit
                        if ((currentCount < maxBatchCount && (currentSize + size <= maxBatchSize || currentCount <= 0))) {
                            // update size and count
                            currentSize += size;
                            currentCount += 1;
                            return false;
                        }
                        // at least one is over the limit
                        else {
                            // set the current size and count to the estimated size of the current payload
                            currentSize = size;
                            currentCount = 1;
                            return true;
                        }
                    }
                }, true)
                .doOnNext(batch -> {
                    try {
                        this.saveBatchOfTests(user, projectKey, batch);
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                })
                .blockLast();
    }

    /**
     * Save a batch of tests
     */
    private void saveBatchOfTests(String user, String projectKey, List<AgentReviewTest> batch) throws SQLException {
        // Inserts or updates by project key and test id: an existing test is updated, and any
        // other is inserted with its given id. The whole batch commits once.
        try (DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTest test : batch) {
                logger.trace(() -> "Processing test %s".formatted(test.id));
                AgentReviewTest existingTest = this.getTest(conn, projectKey, test.id);
                if (existingTest == null) {
                    createTestWithFixedId(conn, user, test);
                } else {
                    this.updateTest(conn, user, test);
                }
            }
            conn.commit();
        }
    }

    /**
     * Inserts the test under the caller's id instead of generating one, stamped with the current
     * time and user. The test's hitlValidationPolicy must be non-null.
     */
    private void createTestWithFixedId(DSSDBConnection conn, String userLogin, AgentReviewTest test) throws SQLException {
        long timeMillis = System.currentTimeMillis();
        PreparedStatement ps = getPreparedStatement(conn, insertTest);
        fillInsertTestQuery(
                ps, test.id,
                test.projectKey,
                test.agentReviewId,
                test.query,
                test.referenceAnswer,
                test.expectations,
                test.hitlValidationPolicy,
                timeMillis, userLogin);
        ps.execute();
    }


    /**
     * Binds all eleven insert columns in TestTable order. Last-modified time and author start as
     * NULL, which readTest reads as 0 and null. hitlValidationPolicy must be non-null, because its
     * name() is what gets stored.
     */
    private static void fillInsertTestQuery(PreparedStatement ps,
                                            String testId,
                                            String projectKey,
                                            String agentReviewId,
                                            String query,
                                            String referenceAnswer,
                                            String expectations,
                                            AgentReviewHitlValidationPolicy hitlValidationPolicy,
                                            long timeMillis, String userLogin) throws SQLException {
        int i = 0;
        ps.setString(++i, testId);
        ps.setString(++i, projectKey);
        ps.setString(++i, agentReviewId);
        ps.setString(++i, query);
        ps.setString(++i, referenceAnswer);
        ps.setString(++i, expectations);
        ps.setString(++i, hitlValidationPolicy.name());
        ps.setLong(++i, timeMillis);
        ps.setString(++i, userLogin);
        ps.setNull(++i, Types.BIGINT);
        ps.setNull(++i, Types.VARCHAR);
    }

    /**
     * Streams the dataset's rows through a CreateTestProcessorOutput on one connection and returns
     * the created ids. Errors are not thrown: they are logged, the output is cancelled, and the
     * message with its causes is returned in result.error. Tests committed at earlier batch
     * boundaries stay in the database.
     */
    public AgentReviewCreateTestsFromDatasetResult createTestsFromDataset(
            AuthCtx user,
            Dataset dataset, String projectKey, String agentReviewId, String userLogin,
            AgentReviewCreateTestsFromDatasetRequest request,
            AgentReviewHitlValidationPolicy defaultHitlValidationPolicy) throws Exception {
        AgentReviewCreateTestsFromDatasetResult result = new AgentReviewCreateTestsFromDatasetResult();
        AgentReviewInternalDB.CreateTestProcessorOutput processorOutput = null;
        try (DSSDBConnection conn = acquireConnection()) {
            processorOutput = new CreateTestProcessorOutput(
                    conn, request.queryColumn, request.referenceAnswerColumn,
                    request.expectationsColumn,
                    request.hitlValidationPolicyColumn,
                    defaultHitlValidationPolicy,
                    projectKey,
                    agentReviewId,
                    userLogin);
            StreamColumnFactory cf = new StreamColumnFactory();
            // init resolves the columns and prepares the insert before any row is pushed.
            processorOutput.init(cf);
            UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(user, dataset, processorOutput, cf, new StreamRowFactory());
            StreamableDatasetSelection selection = new StreamableDatasetSelection();
            selection.samplingMethod = request.samplingMethod;
            // A null maxRecords becomes -1 and a null latestPartitionsN becomes 0 before they are
            // passed on.
            selection.maxRecords = request.maxRecords == null ? -1L : request.maxRecords.longValue();
            selection.partitionSelectionMethod = request.partitionSelectionMethod;
            selection.selectedPartitions = request.selectedPartitions;
            selection.latestPartitionsN = request.latestPartitionsN == null ? 0 : request.latestPartitionsN.intValue();
            pusher.setDatasetSelection(selection);
            pusher.push();
            // lastRowEmitted is called here once push() returns. It flushes the last batch and
            // commits.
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


    /**
     * Returns null when the test does not exist.
     */
    public AgentReviewTest getTest(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return this.getTest(conn, projectKey, testId);
        }
    }

    /**
     * Throws InvalidParameterException when the test is missing. The test's results are left in
     * place.
     */
    public void deleteTest(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");

        try (DSSDBConnection conn = acquireConnection()) {
            this.getMandatoryTest(conn, projectKey, testId);

            PreparedStatement psReview = getPreparedStatement(conn, deleteTest);
            psReview.setString(1, projectKey);
            psReview.setString(2, testId);
            psReview.execute();
            conn.commit();
        }
    }

    /**
     * Deletes all ids in one transaction. A blank or unknown id throws before the commit, in which
     * case this method commits none of them.
     */
    public void deleteTests(String projectKey, List<String> testIds) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");

        try (DSSDBConnection conn = acquireConnection()) {
            for (String testId : testIds) {
                Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");

                this.getMandatoryTest(conn, projectKey, testId);

                PreparedStatement psReview = getPreparedStatement(conn, deleteTest);
                psReview.setString(1, projectKey);
                psReview.setString(2, testId);
                psReview.execute();
            }
            conn.commit();
        }
    }

    /**
     * Checks that the test exists, writes the update and commits, then returns the test read back
     * with its new modification fields.
     */
    public AgentReviewTest updateTest(String userLogin, AgentReviewTest testToUpdate) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            // ensure test exists
            this.getMandatoryTest(conn, testToUpdate.projectKey, testToUpdate.id);
            this.updateTest(conn, userLogin, testToUpdate);
            conn.commit();
            return this.getTest(conn, testToUpdate.projectKey, testToUpdate.id);
        }
    }

    /**
     * Does not check existence, so an unknown id updates no row. hitlValidationPolicy must be
     * non-null. Project key and id identify the row, and the test's agent review id is never
     * changed.
     */
    private void updateTest(DSSDBConnection conn, String userLogin, AgentReviewTest testToUpdate) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, updateTest);
        int i = 0;
        ps.setString(++i, testToUpdate.query);
        ps.setString(++i, testToUpdate.referenceAnswer);
        ps.setString(++i, testToUpdate.expectations);
        ps.setString(++i, testToUpdate.hitlValidationPolicy.name());
        ps.setString(++i, userLogin);
        ps.setLong(++i, System.currentTimeMillis());
        ps.setString(++i, testToUpdate.id);
        ps.setString(++i, testToUpdate.projectKey);
        ps.execute();
    }

    /**
     * Looks up a test by project key and id only; the agent review id is not part of the key.
     */
    private AgentReviewTest getTest(DSSDBConnection conn, String projectKey, String testId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getTest);
        ps.setString(1, projectKey);
        ps.setString(2, testId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                AgentReviewTest test = this.readTest(rs);
                return test;
            } else {
                return null;
            }
        }
    }

    /**
     * Throws InvalidParameterException when the test is absent.
     */
    @Nonnull
    private AgentReviewTest getMandatoryTest(DSSDBConnection conn, String projectKey, String testId) throws SQLException {
        AgentReviewTest test = this.getTest(conn, projectKey, testId);
        if (test == null) {
            throw new InvalidParameterException("Test with id %s does not exist in project %s".formatted(testId, projectKey));
        }
        return test;
    }

    /**
     * The policy is parsed with valueOf, which relies on the version 2 upgrade having filled older
     * rows. NULL last-modified values are read as 0 and null.
     */
    private AgentReviewTest readTest(ResultSet rs) throws SQLException {
        AgentReviewTest test = new AgentReviewTest();
        test.id = rs.getString("TEST__ID");
        test.projectKey = rs.getString("TEST__PROJECT_KEY");
        test.agentReviewId = rs.getString("TEST__AGENT_REVIEW_ID");
        test.query = rs.getString("TEST__QUERY");
        test.referenceAnswer = rs.getString("TEST__REFERENCE_ANSWER");
        test.expectations = rs.getString("TEST__EXPECTATIONS");
        test.hitlValidationPolicy = AgentReviewHitlValidationPolicy.valueOf(rs.getString("TEST__HITL_VALIDATION_POLICY"));
        test.creationTimestamp = rs.getLong("TEST__CREATION_TIMESTAMP");
        test.createdBy = rs.getString("TEST__CREATED_BY");
        test.lastModifiedTimestamp = rs.getLong("TEST__LAST_MODIFIED_TIMESTAMP");
        test.lastModifiedBy = rs.getString("TEST__LAST_MODIFIED_BY");
        return test;
    }

    // db table descriptions

    private static class RunTable {
        /**
         * Column names and schema of the run table. The primary key includes the review id, so run
         * numbers restart for each review. STATUS_INDEX_KEYS serves the startup scan for dangling
         * runs, which filters by status across all reviews.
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

        /**
         * NB_EXECUTIONS is declared BIGINT but is read with getInt and written with setInt.
         */
        static final SchemaColumn[] TABLE_COLUMNS = {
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
                new SchemaColumn(TEST_IDS, Type.STRING)
        };

        static final String[] PRIMARY_KEY_COLUMNS = {
                ID, PROJECT_KEY, AGENT_REVIEW_ID
        };
        static final String[] RUN_INDEX_KEYS = {
                AGENT_REVIEW_ID, PROJECT_KEY, START_TIMESTAMP
        };
        static final String[] STATUS_INDEX_KEYS = {
                STATUS
        };
    }

    // Run lifecycle methods

    private final String getMaxRunId = "SELECT COALESCE(MAX(CAST(" + quote(AgentReviewInternalDB.RunTable.ID) + " AS INTEGER)), 0) " +
            "FROM " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " " +
            "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? " +
            "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=?";

    private final String countRuns = "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=?";

    /**
     * Counts matching runs across all projects and reviews.
     */
    private final String countDanglingRuns = "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.STATUS) + "=?";

    private final String getRun = "SELECT * FROM " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.ID) + "=?";

    /**
     * The strict less-than on start time excludes the current run itself. Rows come newest first,
     * so the method reads only the first one.
     */
    private final String getPreviousFinishedRunBefore = "SELECT * FROM " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.STATUS) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.START_TIMESTAMP) + " < ? "
            + "ORDER BY " + quote(AgentReviewInternalDB.RunTable.START_TIMESTAMP) + " DESC";

    /**
     * Parameter order is RunTable.TABLE_COLUMNS order, which both createRun and copyRun follow.
     */
    private final String insertRun = InsertQueryBuilder
            .insertInto(resolveTable("AGENT_REVIEW_RUN"))
            .addColumns(AgentReviewInternalDB.RunTable.TABLE_COLUMNS)
            .toSQL(getDialect());

    private final String finishRun = "UPDATE " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " SET "
            + quote(AgentReviewInternalDB.RunTable.END_TIMESTAMP) + "=? ,"
            + quote(AgentReviewInternalDB.RunTable.STATUS) + "=? "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.ID) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=?";

    /**
     * Placeholders are status, error message and end time, then project, review and run id.
     * finishRun binds run id first in its WHERE clause instead.
     */
    private final String updateRunState = "UPDATE " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " SET "
            + quote(AgentReviewInternalDB.RunTable.STATUS) + "=? ,"
            + quote(AgentReviewInternalDB.RunTable.ERROR_MESSAGE) + "=? ,"
            + quote(AgentReviewInternalDB.RunTable.END_TIMESTAMP) + "=? "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.ID) + "=?";

    private final String updateRunName = "UPDATE " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " SET "
            + quote(AgentReviewInternalDB.RunTable.RUN_NAME) + "=? "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.ID) + "=?";

    private final String getTestIdsForRun = "SELECT " + quote(AgentReviewInternalDB.RunTable.TEST_IDS) + " FROM " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.ID) + "=?";

    /**
     * There is no project or review filter, so every run with the given status is updated.
     */
    private final String finishDanglingJobs = "UPDATE " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " SET "
            + quote(AgentReviewInternalDB.RunTable.STATUS) + "=? ,"
            + quote(AgentReviewInternalDB.RunTable.ERROR_MESSAGE) + "=? ,"
            + quote(AgentReviewInternalDB.RunTable.END_TIMESTAMP) + "=? "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.STATUS) + "=?";

    private final String deleteRunsForReview = DeleteQueryBuilder
            .deleteFrom(resolveTable("AGENT_REVIEW_RUN"))
            .withParameterizedEqualWheres(AgentReviewInternalDB.RunTable.PROJECT_KEY)
            .withParameterizedEqualWheres(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID)
            .toSql(getDialect());

    private final String deleteRun = DeleteQueryBuilder
            .deleteFrom(resolveTable("AGENT_REVIEW_RUN"))
            .withParameterizedEqualWheres(AgentReviewInternalDB.RunTable.PROJECT_KEY)
            .withParameterizedEqualWheres(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(AgentReviewInternalDB.RunTable.ID)
            .toSql(getDialect());

    /**
     * Lists a review's runs oldest first; used by the copy path.
     */
    private final String listRunsForReview = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=? "
            + "ORDER BY " + quote(AgentReviewInternalDB.RunTable.START_TIMESTAMP) + " ASC";

    /**
     * Lists all runs of the review, newest first, with no limit and running runs included.
     */
    public List<AgentReviewRun> listRuns(String projectKey, String agentReviewId) throws SQLException {
        return this.listRuns(projectKey, agentReviewId, 0, false);
    }

    /**
     * A limit above 10, matching MAX_HEATMAP_RUNS, is rejected, and 0 or a negative limit adds no
     * LIMIT clause. excludeRunning adds a status filter whose value goes into the expression
     * itself, so only project and review are bound.
     */
    public List<AgentReviewRun> listRuns(String projectKey, String agentReviewId, long limit, boolean excludeRunning) throws SQLException {
        if (limit > 10) {
            throw new IllegalArgumentException("List runs limit for heatmap cannot be higher than %s".formatted(10));
        }
        List<AgentReviewRun> ret = new ArrayList<>();
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        queryBuilder.select("*");
        queryBuilder.from(resolveTable("AGENT_REVIEW_RUN"), "AGENT_REVIEW_RUN");
        queryBuilder.where(EBF.parameterizedColumnOperation(RunTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation( RunTable.AGENT_REVIEW_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        if (excludeRunning) {
            queryBuilder.where(EBF.col(RunTable.STATUS).ne(AgentReviewRunState.RUNNING.name()));
        }

        queryBuilder.order(RunTable.START_TIMESTAMP, QueryAst.OrderType.DESC);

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
                    AgentReviewRun run = this.readRun(rs);
                    ret.add(run);
                }
            }
        }
        return ret;
    }

    /**
     * One row of the result join, split by table. Every part except baseResult is null when the
     * LEFT JOIN found no row for it, and resultId repeats the result id outside baseResult to
     * serve as the grouping key.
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
     * Consolidate a list of {@link ResultRow}s related to the same result id into one {@link AgentReviewResult}.
     * Trait overrides and human reviews are added to the result.
     * Execution results are added to the result and have trait outcomes as well.
     * Executions, overrides and human reviews are deduplicated.
     *
     * For computing the status of the result, we need the set of traits of the run.
     *
     * @param rowsForResult list of rows to consolidate. They should all pertain to the same result. This is not checked.
     * @param traits the traits to consider for computing the status of the result
     * @return the consolidated {@link AgentReviewResult}, or null if the list of rows is empty
     */
    private AgentReviewResult consolidateFullResults(List<ResultRow> rowsForResult, List<AgentReviewTrait> traits) {
        // The first row's baseResult object becomes the returned result and is modified in place.
        // Its collections and each execution's outcome map are used without null checks, so they
        // must already exist.
        if (rowsForResult.isEmpty()) {
            return null;
        }
        // keep only the first result; all rows pertain to the same result
        AgentReviewResult result = rowsForResult.get(0).baseResult;

        // deduplicate common objects through those maps
        Map<String, AgentReviewExecutionResult> executionMap = new LinkedHashMap<>();
        Map<String, AgentReviewTraitOverride> overrideMap = new LinkedHashMap<>();
        Map<String, AgentReviewHumanReview> humanReviewMap = new LinkedHashMap<>();

        for (ResultRow row : rowsForResult) {
            // handle executions
            if (row.execution != null) {
                // synchronize the execution object with the deduplicated one
                AgentReviewExecutionResult exec = executionMap.computeIfAbsent(row.execution.id, k -> row.execution);

                // Outcomes are keyed by trait id on the first-seen execution object. Rows repeated
                // because of overrides and reviews overwrite an entry with the same outcome.
                if (row.traitOutcome != null) {
                    exec.traitOutcomePerTraitId.put(row.traitOutcome.traitId(), row.traitOutcome);
                }
            }
            // handle overrides
            if (row.traitOverride != null && !overrideMap.containsKey(row.traitOverride.id)) {
                // Overrides are grouped by trait id in first-seen order. The id map stops the same
                // override, repeated on every execution and outcome row, from being added again.
                result.traitOverridesPerTraitId
                        .computeIfAbsent(row.traitOverride.traitId, k -> new ArrayList<>())
                        .add(row.traitOverride);
                overrideMap.put(row.traitOverride.id, row.traitOverride);
            }
            // handle human review
            if (row.humanReview != null && !humanReviewMap.containsKey(row.humanReview.id)) {
                // Human reviews are likewise added only once each.
                result.humanReviews.add(row.humanReview);
                humanReviewMap.put(row.humanReview.id, row.humanReview);
            }
        }

        // Executions are added after the loop, in the first-seen order that the LinkedHashMap
        // preserves.
        result.executionResults.addAll(executionMap.values());

        // Statuses are computed only once all executions, outcomes, overrides and reviews are
        // attached.
        result.computeStatuses(traits);

        return result;
    }

    /**
     * Reads each table's part from one joined row. The agent id, agent version and creator come
     * from the joined run, and are null if that run is missing.
     */
    private ResultRow readFullResult(ResultSet rs) throws SQLException {
        String resultId = rs.getString("RESULT__ID");

        AgentReviewResult baseResult = readResult(rs);
        baseResult.agentSmartId = rs.getString("RUN__AGENT_SMART_ID");
        baseResult.agentVersion = rs.getString("RUN__AGENT_VERSION");
        baseResult.createdBy = rs.getString("RUN__CREATED_BY");

        AgentReviewExecutionResult execution = readIfPresent(rs, "EXECUTION_RESULT__ID", this::readExecutionResult);
        AgentReviewTraitOutcome outcome = readIfPresent(rs, "TRAIT_OUTCOME__ID", this::readTraitOutcome);
        AgentReviewTraitOverride override = readIfPresent(rs, "TRAIT_OVERRIDE__ID", this::readTraitOverride);
        AgentReviewHumanReview humanReview = readIfPresent(rs, "HUMAN_REVIEW__ID", this::readHumanReview);
        return new ResultRow(resultId, baseResult, execution, outcome, override, humanReview);
    }

    /**
     * Each id goes through quoteString, and the literals are joined with commas for an IN list. An
     * empty list gives an empty string.
     */
    private String getIdsAsINString(@Nonnull List<String> ids) {
        return StringUtils.join(ids.stream().map(this::quoteString).toList(), ",");
    }

    /**
     * Unlike the other streaming methods, this one acquires the connection inside the Flux.using
     * supplier. Nothing touches the database until subscription, and each subscription gets its
     * own connection and cursor. A null or empty testIds lists all tests of the review, newest
     * first.
     */
    public Flux<AgentReviewTest> streamTests(String projectKey, String agentReviewId, @Nullable List<String> testIds) {
        return Flux.using(
            () -> {
                DSSDBConnection conn = acquireConnection();
                PreparedStatement ps;
                ResultSet rs;
                try {
                if(CollectionUtils.isEmpty(testIds)) {
                    ps = getPreparedStatement(conn, listTests);
                    ps.setString(1, projectKey);
                    ps.setString(2, agentReviewId);
                } else {
                    ps = getPreparedStatement(conn, listSelectedTests.replace(":testIds:", getIdsAsINString(testIds)));
                    ps.setString(1, projectKey);
                    ps.setString(2, agentReviewId);
                }
                rs = ps.executeQuery();
                } catch (final Throwable t) {
                    conn.close();
                    throw t;
                }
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
     * Streams each test of the review, oldest first, with its latest result consolidated. A
     * grouped subquery finds each test's newest result creation time. The main query LEFT JOINs
     * the results at that time, then their run, executions, outcomes, overrides and human reviews.
     * Trait definitions of all runs are loaded once before the stream, and a test without results
     * comes out with no lastRunResult.
     */
    public Flux<AgentReviewTestOverview> streamTestOverviews(String projectKey, String agentReviewId) throws SQLException {
        // Build last run selector
        var lastRunQb = new SelectQueryBuilder();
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

        // Alias under which the subquery's filter_test_id, filter_project_key and max_ts columns
        // are referenced.
        String filterAlias = "latest_run_filter";
        queryBuilder.join(lastRunQb, QueryAst.JoinType.LEFT, filterAlias)
                    .on(EBF.col(TestTable.ID).eq(EBF.col(filterAlias, "filter_test_id")))
                    .on(EBF.col(TestTable.PROJECT_KEY).eq(EBF.col(filterAlias, "filter_project_key")));

        queryBuilder.join(resolveTable("AGENT_REVIEW_RESULT"), QueryAst.JoinType.LEFT)
                    .on(EBF.col(TestTable.ID).eq(EBF.col("RESULT__TEST_ID")).and(EBF.col(TestTable.PROJECT_KEY).eq(EBF.col("RESULT__PROJECT_KEY"))).and(EBF.col("RESULT__CREATION_TIMESTAMP").eq(EBF.col(filterAlias, "max_ts"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_RUN"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("RESULT__RUN_ID").eq(EBF.col("RUN__ID")).and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("RUN__PROJECT_KEY"))).and(EBF.col("RESULT__AGENT_REVIEW_ID").eq(EBF.col("RUN__AGENT_REVIEW_ID"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("RESULT__ID").eq(EBF.col("EXECUTION_RESULT__RESULT_ID")).and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("EXECUTION_RESULT__PROJECT_KEY"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("EXECUTION_RESULT__ID").eq(EBF.col("TRAIT_OUTCOME__EXECUTION_RESULT_ID")).and(EBF.col("EXECUTION_RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OUTCOME__PROJECT_KEY"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("RESULT__ID").eq(EBF.col("TRAIT_OVERRIDE__RESULT_ID")).and(EBF.col("RESULT__PROJECT_KEY").eq(EBF.col("TRAIT_OVERRIDE__PROJECT_KEY"))));

        queryBuilder.join(resolveTable("AGENT_REVIEW_HUMAN_REVIEW"), QueryAst.JoinType.LEFT)
                    .on(EBF.col("HUMAN_REVIEW__RESULT_ID").eq(EBF.col("RESULT__ID")).and(EBF.col("HUMAN_REVIEW__PROJECT_KEY").eq(EBF.col("RESULT__PROJECT_KEY"))));

        queryBuilder.where(EBF.parameterizedColumnOperation(TestTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation(TestTable.AGENT_REVIEW_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));

        // Ordering by test creation time and then id keeps each test's rows contiguous for
        // bufferUntilChanged.
        queryBuilder.order(TestTable.CREATION_TIMESTAMP, QueryAst.OrderType.ASC);
        queryBuilder.order(TestTable.ID, QueryAst.OrderType.ASC);

        // Acquired eagerly, as in the heatmap. On failure it is closed before rethrowing;
        // otherwise Flux.using owns it.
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
     * A NULL RESULT__ID marks a test with no joined result, so only the test part is read.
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
     * Takes the test from the first row. Result rows, if any, are folded using the traits of the
     * result's run, or an empty list when that run has none.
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

    /**
     * Returns only ids, in database order.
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
     * Keeps the order of the input and drops ids with no test in the project. An id that appears
     * twice in the input appears twice in the output.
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
     * Inserts a test with a generated id. Query, reference answer and expectations may be null,
     * but the policy may not. Returns the test read back after the commit.
     */
    public AgentReviewTest createTest(String userLogin, String projectKey, String agentReviewId, @Nullable String query, @Nullable String referenceAnswer, @Nullable String expectations, AgentReviewHitlValidationPolicy hitlValidationPolicy) throws SQLException {
        try(DSSDBConnection conn = acquireConnection()) {
            long timeMillis = System.currentTimeMillis();
            String testId = generateId();
            PreparedStatement ps = getPreparedStatement(conn, insertTest);
            fillInsertTestQuery(ps, testId, projectKey, agentReviewId, query, referenceAnswer, expectations, hitlValidationPolicy, timeMillis, userLogin);
            ps.execute();
            conn.commit();
            return getTest(conn, projectKey, testId);
        }
    }

    /**
     * Inserts all tests in one transaction with generated ids, ignoring any id they carry. Each
     * test's own project and review are used, and a null policy falls back to the given default.
     * Returns the stored tests in input order.
     */
    public List<AgentReviewTest> createTests(String userLogin, List<AgentReviewTest> tests, AgentReviewHitlValidationPolicy defaultHitlValidationPolicy) throws SQLException {
        List<AgentReviewTest> createdTests = new ArrayList<>();
        try(DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTest test : tests) {
                long timeMillis = System.currentTimeMillis();
                String testId = generateId();
                PreparedStatement ps = getPreparedStatement(conn, insertTest);
                
                AgentReviewHitlValidationPolicy testHitlValidationPolicy = test.hitlValidationPolicy != null ? test.hitlValidationPolicy : defaultHitlValidationPolicy;
                fillInsertTestQuery(ps, testId, test.projectKey, test.agentReviewId, test.query, test.referenceAnswer, test.expectations, testHitlValidationPolicy, timeMillis, userLogin);
                ps.execute();
                createdTests.add(getTest(conn, test.projectKey, testId));
            }
            conn.commit();
        }
        return createdTests;
    }

}
