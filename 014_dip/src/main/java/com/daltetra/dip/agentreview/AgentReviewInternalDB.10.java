package com.daltetra.dip.agentreview;

import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    /** State shared while copying one agent review into another: maps source ids to their copies. */
    private static final class AgentReviewCopyContext {
        private final String projectKey;
        private final String sourceAgentReviewId;
        private final String targetAgentReviewId;
        /**
         * The test and result maps live for the whole copy. The execution result map is refilled
         * for each run.
         */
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
     * Tests are listed newest first, so the copies are inserted in that order. The original
     * creation timestamps are copied, so sorting by timestamp gives the same order as in the
     * source.
     */
    private final String listTests = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TEST") +
                                     " WHERE " + quote("TEST__PROJECT_KEY") + "=? AND " + quote("TEST__AGENT_REVIEW_ID") +
                                     "=? ORDER BY " + quote("TEST__CREATION_TIMESTAMP") + " DESC";

    private final String insertTest = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TEST"))
        .addColumns(TestTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    private final String insertRun = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_RUN"))
        .addColumns(RunTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    /**
     * Runs are processed oldest first. The per-run execution map is cleared between runs.
     */
    private final String listRunsForReview = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") +
                                             " WHERE " + quote("RUN__PROJECT_KEY") + "=? AND " + quote("RUN__AGENT_REVIEW_ID") +
                                             "=? ORDER BY " + quote("RUN__START_TIMESTAMP") + " ASC";

    private final String insertResult = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_RESULT"))
        .addColumns(ResultTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    private final String insertExecutionResult = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_EXECUTION_RESULT"))
        .addColumns(ExecutionResultTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    private final String copyResultTurns = getCopyResultTurnsQuery();

    private final String insertTraitOverride = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"))
        .addColumns(TraitOverrideTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    private final String insertTraitDefinition = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_DEFINITION"))
        .addColumns(TraitDefinitionTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    private final String insertTraitOutcome = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
        .addColumns(TraitOutcomeTable.TABLE_COLUMNS)
        .toSQL(getDialect());

    /**
     * Tests are always copied. Runs and everything attached to them are copied only when
     * includeResults is true.
     */
    public void copyAgentReviewData(String projectKey, String sourceAgentReviewId, String targetAgentReviewId, boolean includeResults) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewCopyContext copyContext = new AgentReviewCopyContext(projectKey, sourceAgentReviewId, targetAgentReviewId);
            copyTests(conn, copyContext);
            if (includeResults) {
                copyRunsAndRelatedData(conn, copyContext);
            }
            // There is a single commit after all inserts. An exception anywhere above skips it.
            conn.commit();
        }
    }

    private void copyTests(DSSDBConnection conn, AgentReviewCopyContext copyContext) throws SQLException {
        PreparedStatement listTestsSt = getPreparedStatement(conn, listTests);
        listTestsSt.setString(1, copyContext.projectKey);
        listTestsSt.setString(2, copyContext.sourceAgentReviewId);
        try (ResultSet rs = listTestsSt.executeQuery()) {
            while (rs.next()) {
                AgentReviewTest sourceTest = readTest(rs);
                // A test copy gets a new id. The mapping is recorded before the insert so later
                // runs, results and execution results can translate test ids.
                String targetTestId = AgentReviewInternalDB.generateId();
                copyContext.testIdMap.put(sourceTest.id, targetTestId);
                PreparedStatement insertTestSt = getPreparedStatement(conn, insertTest);
                // Parameters are bound by position. Their order must follow
                // TestTable.TABLE_COLUMNS exactly, and adding a column means adding a setter at
                // the same position.
                int i = 0;
                insertTestSt.setString(++i, targetTestId);
                insertTestSt.setString(++i, copyContext.projectKey);
                insertTestSt.setString(++i, copyContext.targetAgentReviewId);
                insertTestSt.setString(++i, sourceTest.query);
                insertTestSt.setString(++i, sourceTest.referenceAnswer);
                insertTestSt.setString(++i, sourceTest.expectations);
                // The validation policy and mode must be non-null on tests, since name() is called
                // on them directly. Results and execution results guard their enum fields against
                // null instead.
                insertTestSt.setString(++i, sourceTest.hitlValidationPolicy.name());
                insertTestSt.setString(++i, sourceTest.mode.name());
                AgentReviewInternalDB.setNullableString(insertTestSt, ++i, sourceTest.conversationGuidance);
                AgentReviewInternalDB.setNullableInt(insertTestSt, ++i, sourceTest.maxTurns);
                insertTestSt.setLong(++i, sourceTest.creationTimestamp);
                insertTestSt.setString(++i, sourceTest.createdBy);
                insertTestSt.setLong(++i, sourceTest.lastModifiedTimestamp);
                insertTestSt.setString(++i, sourceTest.lastModifiedBy);
                insertTestSt.execute();
            }
        }
    }

    private void copyRunsAndRelatedData(DSSDBConnection conn, AgentReviewCopyContext copyContext) throws SQLException {
        PreparedStatement listRunsSt = getPreparedStatement(conn, listRunsForReview);
        listRunsSt.setString(1, copyContext.projectKey);
        listRunsSt.setString(2, copyContext.sourceAgentReviewId);
        try (ResultSet runsRs = listRunsSt.executeQuery()) {
            while (runsRs.next()) {
                AgentReviewRun sourceRun = readRun(runsRs);
                String sourceRunId = sourceRun.id;
                // The copied run keeps the source run id rather than a generated one. Every child
                // row for this run is therefore written with the same run id, but under the target
                // review id.
                String targetRunId = sourceRun.id;
                copyRun(conn, copyContext, sourceRun, targetRunId, runsRs.getString("RUN__TEST_IDS"));
                // Order matters: results must be copied before execution results, outcomes and
                // overrides, which look up result ids in the result map. Outcomes must also come
                // after execution results, because they need the execution id map.
                copyTraitDefinitionsForRun(conn, copyContext, sourceRunId, targetRunId);
                copyResultsForRun(conn, copyContext, sourceRunId, targetRunId);
                copyExecutionResultsForRun(conn, copyContext, sourceRunId, targetRunId);
                copyTraitOutcomesForRun(conn, copyContext, sourceRunId, targetRunId);
                copyTraitOverridesForRun(conn, copyContext, sourceRunId, targetRunId);
                copyHumanReviewsForRun(conn, copyContext, sourceRunId, targetRunId);
                // Turns are copied after every other per-run step, once the execution id map is
                // complete. Each source execution id is paired with its new id, for example exec-A
                // mapped to exec-X copies A's turns under X.
                for (Map.Entry<String, String> executionIds : copyContext.executionResultIdMap.entrySet()) {
                    String sourceExecutionId = executionIds.getKey();
                    String targetExecutionId = executionIds.getValue();
                    copyResultTurns(conn,
                                    copyContext.projectKey,
                                    copyContext.targetAgentReviewId,
                                    targetRunId,
                                    targetExecutionId,
                                    sourceExecutionId);
                }
                // The execution id map covers only the current run. Clearing it stops the next run
                // from copying this run's turns again. Outcome lookups also depend on it holding
                // only this run's execution results. Test and result maps are never cleared and
                // grow across the whole copy.
                copyContext.executionResultIdMap.clear();
            }
        }
    }

    private void copyRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, AgentReviewRun sourceRun, String targetRunId, @Nullable String sourceRunTestIdsCsv) throws SQLException {
        List<String> sourceRunTestIds = parseIds(sourceRunTestIdsCsv);
        // Test ids with no copied test pass through unchanged. For example, the CSV "t1,t9" with
        // only t1 mapped to n1 becomes "n1,t9". An empty list joins to an empty string.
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
        insertRunSt.setInt(++i, sourceRun.nbExecutions);
        insertRunSt.setString(++i, sourceRun.status.name());
        AgentReviewInternalDB.setNullableString(insertRunSt, ++i, sourceRun.errorMessage);
        insertRunSt.setString(++i, sourceRun.name);
        // The run stores its test ids as a comma-joined string of target ids.
        insertRunSt.setString(++i, String.join(",", targetRunTestIds));
        insertRunSt.execute();
    }

    private void copyTraitDefinitionsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        // Trait definitions are filtered by project, source review and source run. They are
        // written under the target review and the target run id.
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
                // Trait definition ids are kept, not regenerated. The trait ids copied into
                // outcomes and overrides below still match them.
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

    private void copyResultsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listResultsSt = getPreparedStatement(conn, listResultsForRun);
        listResultsSt.setString(1, copyContext.projectKey);
        listResultsSt.setString(2, copyContext.sourceAgentReviewId);
        listResultsSt.setString(3, sourceRunId);
        try (ResultSet resultsRs = listResultsSt.executeQuery()) {
            while (resultsRs.next()) {
                AgentReviewResult sourceResult = readResult(resultsRs);
                // A result copy gets a new id. The mapping is recorded so execution results,
                // outcomes and overrides can point at the copy.
                String targetResultId = AgentReviewInternalDB.generateId();
                copyContext.resultIdMap.put(sourceResult.id, targetResultId);
                PreparedStatement insertResultSt = getPreparedStatement(conn, insertResult);
                int i = 0;
                insertResultSt.setString(++i, targetResultId);
                insertResultSt.setString(++i, copyContext.projectKey);
                insertResultSt.setString(++i, copyContext.targetAgentReviewId);
                insertResultSt.setString(++i, targetRunId);
                // The same pass-through rule as for run test ids applies: an unmapped test id is
                // stored as is.
                insertResultSt.setString(++i, copyContext.testIdMap.getOrDefault(sourceResult.testId, sourceResult.testId));
                insertResultSt.setString(++i, sourceResult.query);
                insertResultSt.setString(++i, sourceResult.referenceAnswer);
                insertResultSt.setString(++i, sourceResult.expectations);
                insertResultSt.setString(++i, sourceResult.rawQuery);
                // A null mode is stored as NULL instead of calling name() on it.
                AgentReviewInternalDB.setNullableString(insertResultSt, ++i, sourceResult.mode == null ? null : sourceResult.mode.name());
                AgentReviewInternalDB.setNullableString(insertResultSt, ++i, sourceResult.conversationGuidance);
                AgentReviewInternalDB.setNullableInt(insertResultSt, ++i, sourceResult.maxTurns);
                insertResultSt.setLong(++i, sourceResult.creationTimestamp);
                insertResultSt.execute();
            }
        }
    }

    private void copyExecutionResultsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listExecutionResultsSt = getPreparedStatement(conn, listExecutionResultsForRun);
        listExecutionResultsSt.setString(1, copyContext.projectKey);
        listExecutionResultsSt.setString(2, copyContext.sourceAgentReviewId);
        listExecutionResultsSt.setString(3, sourceRunId);
        try (ResultSet executionRs = listExecutionResultsSt.executeQuery()) {
            while (executionRs.next()) {
                AgentReviewExecutionResult sourceExecutionResult = readExecutionResult(executionRs);
                // An execution result whose result was not copied is skipped. It never enters the
                // execution id map, so its turns and trait outcomes are skipped as well.
                String targetResultId = copyContext.resultIdMap.get(sourceExecutionResult.resultId);
                if (targetResultId == null) {
                    continue;
                }
                String targetExecutionResultId = AgentReviewInternalDB.generateId();
                copyContext.executionResultIdMap.put(sourceExecutionResult.id, targetExecutionResultId);
                PreparedStatement insertExecutionSt = getPreparedStatement(conn, insertExecutionResult);
                int i = 0;
                insertExecutionSt.setString(++i, targetExecutionResultId);
                insertExecutionSt.setString(++i, copyContext.projectKey);
                insertExecutionSt.setString(++i, copyContext.targetAgentReviewId);
                insertExecutionSt.setString(++i, targetRunId);
                insertExecutionSt.setString(++i, copyContext.testIdMap.getOrDefault(sourceExecutionResult.testId, sourceExecutionResult.testId));
                // The execution result points at the copied result, never the source one.
                insertExecutionSt.setString(++i, targetResultId);
                insertExecutionSt.setString(++i, sourceExecutionResult.answer);
                insertExecutionSt.setString(++i, sourceExecutionResult.rawResponse);
                insertExecutionSt.setString(++i, sourceExecutionResult.trajectory);
                // A null termination type is stored as NULL.
                AgentReviewInternalDB.setNullableString(insertExecutionSt, ++i, sourceExecutionResult.terminationType == null ? null : sourceExecutionResult.terminationType.name());
                AgentReviewInternalDB.setNullableString(insertExecutionSt, ++i, sourceExecutionResult.terminationReason);
                insertExecutionSt.setLong(++i, sourceExecutionResult.creationTimestamp);
                insertExecutionSt.execute();
            }
        }
    }

    private void copyTraitOutcomesForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listTraitOutcomesSt = getPreparedStatement(conn, listTraitOutcomesForRun);
        listTraitOutcomesSt.setString(1, copyContext.projectKey);
        listTraitOutcomesSt.setString(2, copyContext.sourceAgentReviewId);
        listTraitOutcomesSt.setString(3, sourceRunId);
        try (ResultSet outcomesRs = listTraitOutcomesSt.executeQuery()) {
            while (outcomesRs.next()) {
                String targetResultId = copyContext.resultIdMap.get(outcomesRs.getString("TRAIT_OUTCOME__RESULT_ID"));
                String targetExecutionResultId = copyContext.executionResultIdMap.get(outcomesRs.getString("TRAIT_OUTCOME__EXECUTION_RESULT_ID"));
                // An outcome is copied only when both its result and its execution result were
                // copied for this run. A missing id on either side drops the row.
                if (targetResultId == null || targetExecutionResultId == null) {
                    continue;
                }
                PreparedStatement insertOutcomeSt = getPreparedStatement(conn, insertTraitOutcome);
                int i = 0;
                // Outcomes and overrides get fresh ids, since nothing in the copy refers to them.
                insertOutcomeSt.setString(++i, AgentReviewInternalDB.generateId());
                insertOutcomeSt.setString(++i, copyContext.projectKey);
                insertOutcomeSt.setString(++i, copyContext.targetAgentReviewId);
                insertOutcomeSt.setString(++i, targetRunId);
                insertOutcomeSt.setString(++i, targetResultId);
                insertOutcomeSt.setString(++i, targetExecutionResultId);
                // The trait id is copied unchanged, matching the definition ids kept above.
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__TRAIT_ID"));
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__TRAIT_LLM_ID"));
                // Reading the value as a Boolean object and binding it as BOOLEAN keeps a SQL NULL
                // outcome as NULL instead of turning it into false.
                insertOutcomeSt.setObject(++i, outcomesRs.getObject("TRAIT_OUTCOME__OUTCOME", Boolean.class), Types.BOOLEAN);
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__JUSTIFICATION"));
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__SKIP_REASON"));
                insertOutcomeSt.execute();
            }
        }
    }

    private void copyTraitOverridesForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listTraitOverridesSt = getPreparedStatement(conn, listTraitOverridesForRun);
        listTraitOverridesSt.setString(1, copyContext.projectKey);
        listTraitOverridesSt.setString(2, copyContext.sourceAgentReviewId);
        listTraitOverridesSt.setString(3, sourceRunId);
        try (ResultSet overridesRs = listTraitOverridesSt.executeQuery()) {
            while (overridesRs.next()) {
                AgentReviewTraitOverride sourceOverride = readTraitOverride(overridesRs);
                String targetResultId = copyContext.resultIdMap.get(sourceOverride.resultId);
                // An override whose result was not copied is dropped.
                if (targetResultId == null) {
                    continue;
                }
                PreparedStatement insertOverrideSt = getPreparedStatement(conn, insertTraitOverride);
                int i = 0;
                insertOverrideSt.setString(++i, AgentReviewInternalDB.generateId());
                insertOverrideSt.setString(++i, copyContext.projectKey);
                insertOverrideSt.setString(++i, copyContext.targetAgentReviewId);
                insertOverrideSt.setString(++i, targetRunId);
                insertOverrideSt.setString(++i, targetResultId);
                insertOverrideSt.setString(++i, sourceOverride.traitId);
                insertOverrideSt.setString(++i, sourceOverride.createdBy);
                // Binding with an explicit type lets a null like be stored as NULL.
                insertOverrideSt.setObject(++i, sourceOverride.like, Types.BOOLEAN);
                insertOverrideSt.setLong(++i, sourceOverride.creationTimestamp);
                insertOverrideSt.setString(++i, sourceOverride.lastModifiedBy);
                // The timestamp is read as a Long object, so a NULL last-modified time stays NULL
                // rather than becoming 0.
                setNullableLong(insertOverrideSt, ++i, overridesRs.getObject("TRAIT_OVERRIDE__LAST_MODIFIED_TIMESTAMP", Long.class));
                insertOverrideSt.execute();
            }
        }
    }

}
