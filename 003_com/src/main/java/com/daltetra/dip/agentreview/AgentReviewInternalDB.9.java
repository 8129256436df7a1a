package com.daltetra.dip.agentreview;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService{
    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    /**
     * Each insert is built once from its table's TABLE_COLUMNS. Parameters are bound by position,
     * so every setter sequence filling these statements must follow that column order exactly.
     */
    private final String insertTest = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TEST")).addColumns(TestTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String insertResult = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_RESULT")).addColumns(ResultTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String insertHumanReview = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_HUMAN_REVIEW")).addColumns(HumanReviewTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String insertExecutionResult = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_EXECUTION_RESULT")).addColumns(ExecutionResultTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String insertTraitOverride = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE")).addColumns(TraitOverrideTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String insertTraitOutcome = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME")).addColumns(TraitOutcomeTable.TABLE_COLUMNS).toSQL(getDialect());

    /**
     * State for one copy of an agent review: maps each source id to the newly generated id per
     * entity kind. It is filled as rows are inserted and read by later copy steps, so the copy
     * methods depend on call order.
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
     * Must run before the other per-run copies. It fills resultIdMap, and execution results, trait
     * outcomes, trait overrides and human reviews are dropped when their source result has no
     * entry there.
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
                // A test id absent from testIdMap is written unchanged, so the copied row keeps
                // pointing at the source test.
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
     * Fills executionResultIdMap, which copyTraitOutcomesForRun needs, so it must run first. Rows
     * whose result was not copied are skipped and get no mapping.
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
     * An outcome is copied only when both its result and its execution result were copied;
     * otherwise it is skipped. Outcomes get fresh ids that no other table is remapped to.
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
                // Read as a Boolean object rather than with getBoolean, so a NULL outcome stays
                // NULL instead of becoming false.
                insertOutcomeSt.setObject(++i, outcomesRs.getObject("TRAIT_OUTCOME__OUTCOME", Boolean.class), java.sql.Types.BOOLEAN);
                insertOutcomeSt.setString(++i, outcomesRs.getString("TRAIT_OUTCOME__JUSTIFICATION"));
                insertOutcomeSt.execute();
            }
        }
    }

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
                // Read as a Long straight from the result set, so a NULL last-modified timestamp
                // is written back as NULL rather than 0.
                setNullableLong(insertOverrideSt, ++i, overridesRs.getObject("TRAIT_OVERRIDE__LAST_MODIFIED_TIMESTAMP", Long.class));
                insertOverrideSt.execute();
            }
        }
    }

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
     * Binds an explicitly typed SQL NULL when value is null, instead of passing null to setString.
     */
    private void setNullableString(PreparedStatement ps, int index, @Nullable String value) throws SQLException {
        if (value == null) {
            ps.setNull(index, java.sql.Types.VARCHAR);
        } else {
            ps.setString(index, value);
        }
    }

    private void setNullableLong(PreparedStatement ps, int index, @Nullable Long value) throws SQLException {
        if (value == null) {
            ps.setNull(index, java.sql.Types.BIGINT);
        } else {
            ps.setLong(index, value);
        }
    }

    /**
     * Splits on commas and drops blank entries without trimming the rest. Example: "a,,b, c" gives
     * [a, b, " c"]. Null or blank input gives an empty list; both results are unmodifiable.
     */
    private List<String> parseIds(@Nullable String ids) {
        if (StringUtils.isBlank(ids)) {
            return Collections.emptyList();
        }
        return Arrays.stream(ids.split(",")).filter(StringUtils::isNotBlank).toList();
    }

    public class CreateTestProcessorOutput extends OutputWriter {
        private DSSDBConnection connection;
        private final String queryColumnName;
        private final String referenceAnswerColumnName;
        private final String expectationsColumnName;
        private final String hitlValidationPolicyColumnName;
        private final AgentReviewHitlValidationPolicy defaultHitlValidationPolicy;
        private final String projectKey;
        private final String agentReviewId;
        private final String userLogin;
        private final int maxBatchCount;
        private final long maxBatchSize;
        private Column queryColumn;
        private Column referenceAnswerColumn;
        private Column expectationsColumn;
        private Column hitlValidationPolicyColumn;
        private boolean supportBatchUpdates;
        private PreparedStatement ps;
        private ComputeResourceUsage cru;
        private int rowsInBatch = 0;
        private long currentBatchSize = 0;
        private int importedRows = 0;
        private int skippedRows = 0;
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
            // A null default policy falls back to AgentReview.DEFAULT_HITL_VALIDATION_POLICY, so
            // this field is never null.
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
            queryColumn = cf.column(queryColumnName);
            // Only the query column is required. A blank name leaves the optional column null, and
            // emitRow then uses null for that value.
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
            // Batching is used only when both the dialect and the JDBC driver metadata report
            // support; otherwise each row is executed on its own.
            supportBatchUpdates = dialect.supportsBatchUpdates(connectionData) && connectionWrapper.getMetaData().supportsBatchUpdates();
            ps = getPreparedStatement(connection, insertTest);
            // Starts resource tracking for the whole import; lastRowEmitted or cancel reports its
            // completion.
            cru = SQLComputeResourceUsage.startSQLQuery(connectionWrapper, insertTest, true);
        }

        @Override
        public void emitRow(Row row) throws Exception {
            cru.setUpdateCheckingIfMissing(SQLComputeResourceUsage.getUpdateChecking());
            String query = row.get(queryColumn);
            // Blank queries are counted and skipped; they take no test id and do not count toward
            // the batch limits.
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
                        // valueOf needs the exact constant name, case included; any other
                        // non-blank value keeps the default policy.
                        hitlValidationPolicy = AgentReviewHitlValidationPolicy.valueOf(hitlValidationPolicyCellValue);
                    } catch (IllegalArgumentException ignored) {
                        // Keep default
                    }
                }
            }
            long timeMillis = System.currentTimeMillis();
            // Uses the count of imported rows, so skipped rows do not advance the value passed in.
            var testId = AgentReviewInternalDB.generateId(importedRows);

            long rowSize = estimatePayloadSize(query, referenceAnswer, expectations);

            try {
                // Execute batch if max count or max size is reached
                if (rowsInBatch >= maxBatchCount || (currentBatchSize + rowSize > maxBatchSize && rowsInBatch > 0)) {
                    if (supportBatchUpdates) {
                        logger.trace("Executing SQL insert batch ...");
                        ps.executeBatch();
                        ps.clearBatch();
                        // Passes the cumulative number of rows imported so far, not the size of
                        // this batch.
                        cru.updateInsertedRowCountAndCheck(importedRows);
                        logger.trace("SQL insert batch done");
                        logger.trace("imported "+importedRows+" rows, skippedRows="+skippedRows);
                    }
                    // Commits at every flush, also when batching is unsupported and rows were
                    // executed one by one, so each group becomes durable on its own. A later
                    // cancel only rolls back rows added since the last commit.
                    connection.commit();
                    rowsInBatch = 0;
                    currentBatchSize = 0;
                }

                fillInsertTestQuery(ps, testId, projectKey, agentReviewId, query, referenceAnswer, expectations, hitlValidationPolicy, timeMillis, userLogin);

                if (supportBatchUpdates) {
                    ps.addBatch();
                } else {
                    ps.execute();
                    ps.clearParameters();
                }
                currentBatchSize += rowSize;
                rowsInBatch ++;
                importedRows ++;
            } catch(SQLException e) {
                logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
                throw e;
            }
            // Reached only after the row was executed or queued. In batch mode the id is recorded
            // before its batch actually runs.
            createdTestIds.add(testId);
        }

        @Override
        public void lastRowEmitted() throws Exception {
            logger.info("committing, imported "+importedRows+" skippedRows="+skippedRows);

            if (skippedRows > 0 ) {
                logger.warn("Encountered "+skippedRows+" rows with empty query that were skipped");
            }

            try {
                // Flush final batch
                if (rowsInBatch > 0) {
                    try {
                        logger.info("Executing final batch");
                        ps.executeBatch();
                        logger.info("Executed final batch");
                    } catch (SQLException e) {
                        logger.errorV("Failed to execute final batch: %s", ExceptionUtils.getMessageWithSQLNest(e));
                        throw e;
                    }
                }

                if (connection != null) {
                    connection.commit();
                    // Cleared after the commit so a later cancel does not try to roll back work
                    // already committed.
                    connection = null;
                }
            } finally {
                // Reports the imported row count even when the final flush or the commit throws.
                cru.reportCompleteWithRowCount(importedRows);
            }
            logger.info("Transaction done");
        }

        @Override
        public void cancel() throws Exception {
            if (cru != null) {
                cru.reportCompleteNoFail();
            }
            logger.info("Aborting transaction");
            if (connection != null) {
                // With auto-commit on there is nothing to roll back; otherwise only rows since the
                // last batch commit are undone.
                if (!connection.getConn().getAutoCommit()) {
                    logger.info("Executing rollback");
                    connection.rollback();
                }
                connection = null;
            }
        }

        @Override
        public long writtenBytes() throws IOException {
            return 0;
        }
    }

    @FunctionalInterface
    private interface ResultSetMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * Returns null without calling the mapper when the id column is SQL NULL, so an absent entity
     * in the row maps to null.
     */
    private <T> T readIfPresent(ResultSet rs, String idColumn, ResultSetMapper<T> mapper) throws SQLException {
        return rs.getString(idColumn) != null ? mapper.map(rs) : null;
    }

    /**
     * Pull-based: each downstream request advances the ResultSet by one row, and an SQLException
     * ends the Flux with an error. The ResultSet is not closed here on completion or error; the
     * caller keeps ownership of it.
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
     * Pairs a connection with a result set so both can be released together.
     */
    public static class AgentReviewDBResourceBundle {
        DSSDBConnection conn;
        ResultSet resultSet;

        public AgentReviewDBResourceBundle(DSSDBConnection conn, ResultSet resultSet) {
            this.conn = conn;
            this.resultSet = resultSet;
        }

        /**
         * Closes the result set before its connection. Each close has its own try, so a failure in
         * the first still lets the second run; errors are logged rather than thrown, and null
         * fields are skipped.
         */
        public void closeResources() {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                logger.error("Error while closing ResultSet in Agent Review database", e);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.error("Error while closing Connection in Agent Review database", e);
            }
        }
    }

}
