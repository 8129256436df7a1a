package com.daltetra.dip.agentreview;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    /**
     * Both statements are built once from the column lists, so the fill methods must bind
     * parameters in that same column order.
     */
    private final String insertTest = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TEST")).addColumns(TestTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String insertHumanReview = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_HUMAN_REVIEW")).addColumns(HumanReviewTable.TABLE_COLUMNS).toSQL(getDialect());

    /**
     * Copies the reviews of one source run into the target run, each under a new id. Reviews whose
     * result has no entry in resultIdMap are dropped.
     */
    private void copyHumanReviewsForRun(DSSDBConnection conn, AgentReviewCopyContext copyContext, String sourceRunId, String targetRunId) throws SQLException {
        PreparedStatement listHumanReviewsSt = getPreparedStatement(conn, listHumanReviewsForRun);
        listHumanReviewsSt.setString(1, copyContext.projectKey);
        listHumanReviewsSt.setString(2, copyContext.sourceAgentReviewId);
        listHumanReviewsSt.setString(3, sourceRunId);

        try (ResultSet reviewsRs = listHumanReviewsSt.executeQuery()) {
            while (reviewsRs.next()) {
                AgentReviewHumanReview sourceHumanReview = readHumanReview(reviewsRs);
                String targetResultId = copyContext.resultIdMap.get(sourceHumanReview.resultId);
                if (targetResultId == null) {
                    continue;
                }

                PreparedStatement insertReviewSt = getPreparedStatement(conn, insertHumanReview);
                // The bind order must match HumanReviewTable.TABLE_COLUMNS, which
                // insertHumanReview was built from.
                int i = 0;
                insertReviewSt.setString(++i, AgentReviewInternalDB.generateId());
                insertReviewSt.setString(++i, copyContext.projectKey);
                insertReviewSt.setString(++i, copyContext.targetAgentReviewId);
                insertReviewSt.setString(++i, targetRunId);
                // If a test id has no mapping, the source test id is kept.
                insertReviewSt.setString(++i, copyContext.testIdMap.getOrDefault(sourceHumanReview.testId, sourceHumanReview.testId));
                insertReviewSt.setString(++i, targetResultId);
                insertReviewSt.setString(++i, sourceHumanReview.comment);
                // setObject with Types.BOOLEAN lets a null like value be written as SQL NULL.
                insertReviewSt.setObject(++i, sourceHumanReview.like, Types.BOOLEAN);
                insertReviewSt.setString(++i, sourceHumanReview.createdBy);
                insertReviewSt.setLong(++i, sourceHumanReview.lastModifiedTimestamp);
                insertReviewSt.execute();
            }
        }
    }

    /**
     * A null value is bound as a typed SQL NULL.
     */
    private static void setNullableString(PreparedStatement ps, int index, @Nullable String value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.VARCHAR);
        } else {
            ps.setString(index, value);
        }
    }

    private static void setNullableInt(PreparedStatement ps, int index, @Nullable Integer value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setInt(index, value);
        }
    }

    private void setNullableLong(PreparedStatement ps, int index, @Nullable Long value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.BIGINT);
        } else {
            ps.setLong(index, value);
        }
    }

    /**
     * Null or blank input gives an empty list. Blank entries are dropped but entries are not
     * trimmed, so "a,,b" gives [a, b] while "a, b" gives [a, " b"].
     */
    private List<String> parseIds(@Nullable String ids) {
        if (StringUtils.isBlank(ids)) {
            return Collections.emptyList();
        }
        return Arrays.stream(ids.split(","))
                .filter(StringUtils::isNotBlank)
                .toList();
    }

    /**
     * Maps each source id to its new id in the target review, so that rows copied later can point
     * at copied parents.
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

    // This class is in charge of processing test import
    public class CreateTestProcessorOutput extends OutputWriter {

        private DSSDBConnection connection;

        // User-Column mappings
        private final String modeColumnName;
        private final String queryColumnName;
        private final String referenceAnswerColumnName;
        private final String expectationsColumnName;
        private final String hitlValidationPolicyColumnName;
        private final String conversationGuidanceColumnName;
        private final String maxTurnsColumnName;
        private final AgentReviewHitlValidationPolicy defaultHitlValidationPolicy;
        private final Integer defaultMaxTurns;

        private final String projectKey;
        private final String agentReviewId;

        private final String userLogin;

        // A batch is full when one of these limits is reached:
        // - 100 rows (default)
        // - 10 MB of estimated payload (default)
        private final int maxBatchCount;
        private final long maxBatchSize;

        // Column objects
        private Column modeColumn;
        private Column queryColumn;
        private Column referenceAnswerColumn;
        private Column expectationsColumn;
        private Column hitlValidationPolicyColumn;
        private Column conversationGuidanceColumn;
        private Column maxTurnsColumn;
        private boolean supportBatchUpdates;

        private PreparedStatement ps;
        private ComputeResourceUsage cru;

        private int rowsInBatch = 0;
        private long currentBatchSize = 0;
        private int importedRows = 0;
        private int skippedRows = 0;
        private final List<String> createdTestIds = new ArrayList<>();

        public CreateTestProcessorOutput(DSSDBConnection connection, String modeColumn, String queryColumn, String referenceAnswerColumn, String expectationsColumn, String hitlValidationPolicyColumn, AgentReviewHitlValidationPolicy defaultHitlValidationPolicy, String conversationGuidanceColumn, String maxTurnsColumn, Integer defaultMaxTurns, String projectKey, String agentReviewId, String userLogin) {
            this.connection = connection;
            this.modeColumnName = modeColumn;
            this.queryColumnName = queryColumn;
            this.referenceAnswerColumnName = referenceAnswerColumn;
            this.expectationsColumnName = expectationsColumn;
            this.hitlValidationPolicyColumnName = hitlValidationPolicyColumn;
            // A null default policy is replaced, so defaultHitlValidationPolicy is never null.
            this.defaultHitlValidationPolicy = defaultHitlValidationPolicy == null ? AgentReview.DEFAULT_HITL_VALIDATION_POLICY : defaultHitlValidationPolicy;
            this.conversationGuidanceColumnName = conversationGuidanceColumn;
            this.maxTurnsColumnName = maxTurnsColumn;
            this.defaultMaxTurns = defaultMaxTurns;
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
            if (StringUtils.isNotBlank(modeColumnName)) {
                modeColumn = cf.column(modeColumnName);
            }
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
            if (StringUtils.isNotBlank(conversationGuidanceColumnName)) {
                conversationGuidanceColumn = cf.column(conversationGuidanceColumnName);
            }
            if (StringUtils.isNotBlank(maxTurnsColumnName)) {
                maxTurnsColumn = cf.column(maxTurnsColumnName);
            }

            SQLConnectionProvider.SQLConnectionWrapper connectionWrapper = connection.getConn();
            SQLConnectionProvider.SQLConnectionData connectionData = connectionWrapper.getConnectionData();
            SQLDialect dialect = connectionData.getDialect();
            // Batching is used only when both the dialect and the JDBC driver metadata report
            // support for it.
            supportBatchUpdates = (dialect.supportsBatchUpdates(connectionData) && connectionWrapper.getMetaData().supportsBatchUpdates());

            ps = getPreparedStatement(connection, insertTest);

            cru = SQLComputeResourceUsage.startSQLQuery(connectionWrapper, insertTest, true);
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // This runs on every row before the empty-query check, so skipped rows also refresh
            // the check setting.
            cru.setUpdateCheckingIfMissing(SQLComputeResourceUsage.getUpdateChecking());

            String query = row.get(queryColumn);

            // Rows with a blank query are counted as skipped and never inserted.
            if (StringUtils.isBlank(query)) {
                logger.debug("Row has an empty query statement, skipping it");
                skippedRows++;
                return;
            }

            AgentReviewTest importedTest = new AgentReviewTest();

            // If there is no mode column, or the cell is empty or unrecognised, the default mode
            // is used.
            importedTest.mode = Enums.find(AgentReviewTestMode.class, modeColumn == null ? null : row.get(modeColumn))
                    .orElseGet(AgentReviewTestMode::getDefault);
            importedTest.query = query;
            importedTest.referenceAnswer = referenceAnswerColumn != null ? row.get(referenceAnswerColumn) : null;
            importedTest.expectations = expectationsColumn != null ? row.get(expectationsColumn) : null;
            importedTest.conversationGuidance = conversationGuidanceColumn != null ? row.get(conversationGuidanceColumn) : null;
            importedTest.hitlValidationPolicy = inferHitlValidationPolicy(row, importedTest.mode);
            importedTest.maxTurns = inferMaxTurns(row, importedTest.mode);
            // Sanitizing happens before the size estimate and the insert, so both see the
            // sanitized values.
            importedTest.sanitize();

            long timeMillis = System.currentTimeMillis();
            // importedRows counts only inserted rows, so skipped rows do not advance the value
            // passed here.
            String testId = AgentReviewInternalDB.generateId(importedRows);
            long rowSize = AgentReviewInternalDB.estimatePayloadSize(importedTest.query, importedTest.referenceAnswer, importedTest.expectations, importedTest.conversationGuidance);

            try {
                // Parsed as count-full OR (size overflow AND batch not empty), so a single row
                // larger than maxBatchSize still goes alone into an empty batch instead of
                // flushing nothing. Example with the 10 MB default: 9,500,000 already batched plus
                // a 600,000 row flushes first.
                if (rowsInBatch >= maxBatchCount || currentBatchSize + rowSize > maxBatchSize && rowsInBatch > 0) {
                    // Current batch is full, execute it and start a new one
                    if (supportBatchUpdates) {
                        logger.trace("Executing SQL insert batch ...");
                        ps.executeBatch();
                        ps.clearBatch();
                        // This receives the running total of inserted rows, not the size of the
                        // batch just executed.
                        cru.updateInsertedRowCountAndCheck(importedRows);
                        logger.trace("SQL insert batch done");
                        logger.trace("imported " + importedRows + " rows, skippedRows=" + skippedRows);
                    }
                    // The commit runs even without batch support, so in row-by-row mode the same
                    // count and size limits set how often rows are committed.
                    connection.commit();
                    rowsInBatch = 0;
                    currentBatchSize = 0;
                }

                AgentReviewInternalDB.fillInsertTestQuery(ps, testId, projectKey, agentReviewId, importedTest.query, importedTest.referenceAnswer, importedTest.expectations, importedTest.hitlValidationPolicy, importedTest.mode, importedTest.conversationGuidance, importedTest.maxTurns, timeMillis, userLogin);

                if (supportBatchUpdates) {
                    ps.addBatch();
                } else {
                    ps.execute();
                    ps.clearParameters();
                }

                currentBatchSize += rowSize;
                rowsInBatch++;
                importedRows++;
            } catch (SQLException e) {
                logger.errorV("Encountered SQL exception: %s", ExceptionUtils.getMessageWithSQLNest(e));
                throw e;
            }
            // Reached only when the insert or addBatch did not throw. In batch mode the id is
            // listed before its batch is actually executed.
            createdTestIds.add(testId);
        }

        @Override
        public void lastRowEmitted() throws Exception {
            logger.info("committing, imported " + importedRows + " skippedRows=" + skippedRows);

            if (skippedRows > 0) {
                logger.warn("Encountered " + skippedRows + " rows with empty query that were skipped");
            }

            try {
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
                    // Clearing the connection after the commit means a later cancel() does not try
                    // to roll back rows that are already committed.
                    connection = null;
                }
            } finally {
                // Resource usage is reported complete even when the final batch or the commit
                // throws.
                cru.reportCompleteWithRowCount(importedRows);
            }
            logger.info("Transaction done");
        }

        @Override
        public void cancel() throws Exception {
            // cru is null when cancel() happens before init().
            if (cru != null) {
                cru.reportCompleteNoFail();
            }
            logger.info("Aborting transaction");
            if (connection != null) {
                // Rollback is attempted only when auto-commit is off, because with auto-commit on
                // there is no open transaction.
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

        private Integer inferMaxTurns(Row row, AgentReviewTestMode mode) {
            // Single-turn tests never store a turn limit, whatever the column holds.
            if (mode == AgentReviewTestMode.SINGLE_TURN) {
                return null;
            }
            if (maxTurnsColumn == null) {
                return defaultMaxTurns;
            }
            double asDouble = row.getAsDoubleOrNaN(maxTurnsColumn);
            // NaN, infinities, zero and negative values all fall back to the default, which may
            // itself be null.
            if (!Double.isFinite(asDouble) || asDouble <= 0.) {
                return defaultMaxTurns;
            }
            // The value is truncated, then capped at 50. For example, 7.9 gives 7 and 120 gives
            // 50.
            return Math.min((int) asDouble, 50);
        }

        private AgentReviewHitlValidationPolicy inferHitlValidationPolicy(Row row, AgentReviewTestMode mode) {
            // LLM-driven multi-turn tests always get ACCEPT, ignoring both the column and the
            // default.
            if (mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN) {
                return AgentReviewHitlValidationPolicy.ACCEPT;
            }

            if (hitlValidationPolicyColumn == null) {
                return defaultHitlValidationPolicy;
            }

            String hitlValidationPolicyCellValue = row.get(hitlValidationPolicyColumn);
            if (StringUtils.isBlank(hitlValidationPolicyCellValue)) {
                return defaultHitlValidationPolicy;
            }

            // An unrecognised cell value falls back to the default rather than failing the row.
            return Enums.find(AgentReviewHitlValidationPolicy.class, hitlValidationPolicyCellValue)
                    .orElse(defaultHitlValidationPolicy);
        }
    }

    @FunctionalInterface
    private interface ResultSetMapper<T> {

        /**
         * Maps the current row of the given ResultSet to an instance of object
         */
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * When the id column is NULL, the mapper is skipped and null is returned instead of a partly
     * empty object.
     */
    private <T> T readIfPresent(ResultSet rs, String idColumn, ResultSetMapper<T> mapper) throws SQLException {
        return rs.getString(idColumn) != null ? mapper.map(rs) : null;
    }

    /**
     * Each request advances the ResultSet by one row, and an SQLException becomes the flux's error
     * signal. The flux does not close the ResultSet.
     */
    private <T> Flux<T> generateFlux(ResultSet resultSet, ResultSetMapper<T> mapper) {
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

    public static class AgentReviewDBResourceBundle {

        DSSDBConnection conn;
        ResultSet resultSet;

        public AgentReviewDBResourceBundle(DSSDBConnection conn, ResultSet resultSet) {
            this.conn = conn;
            this.resultSet = resultSet;
        }

        /**
         * The ResultSet is closed before the connection. Each close failure is only logged, so the
         * connection close is still attempted.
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

    private final static DKULogger logger = DKULogger.getLogger("dku.agentreview.db");
}
