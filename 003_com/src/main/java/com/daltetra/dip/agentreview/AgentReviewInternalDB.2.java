package com.daltetra.dip.agentreview;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.common.base.Preconditions;
import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stores Agent Review tests and runs in the internal database. The SQL strings are built once per
 * instance from its dialect and table names.
 */
@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    // Expression builder factory
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    // Test CRUD

    private final String getTest = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TEST") + " "
            + "WHERE " + quote("TEST__PROJECT_KEY") + "=? AND " + quote("TEST__ID") + "=?";

    private final String insertTest = InsertQueryBuilder
            .insertInto(resolveTable("AGENT_REVIEW_TEST"))
            .addColumns(AgentReviewInternalDB.TestTable.TABLE_COLUMNS)
            .toSQL(getDialect());

    private final String deleteTest = DeleteQueryBuilder
            .deleteFrom(resolveTable("AGENT_REVIEW_TEST"))
            .withParameterizedEqualWheres("TEST__PROJECT_KEY").withParameterizedEqualWheres("TEST__ID")
            .toSql(getDialect());

    /**
     * Create or update tests from an iterator of {@link AgentReviewTest}, saved in batches
     */
    public void createOrUpdateTestsFromJson(String user, String projectKey, Iterator<AgentReviewTest> testsIterator) {
        // Batch limits default to 100 tests and 10,000,000 estimated payload units per batch.
        int maxBatchCount = DKUApp.getParams().getIntParam("dku.agentreview.batching.maxCount", 100);
        long maxBatchSize = DKUApp.getParams().getLongParam("dku.agentreview.batching.maxSize", 10_000_000L);

        Flux.fromIterable(() -> testsIterator)
                .map(test -> {
                    // The projectKey argument overrides any key carried by the input. The lookup
                    // in saveBatchOfTests uses the argument, while insert and update read
                    // test.projectKey, so the two must agree.
                    test.projectKey = projectKey;
                    return test;
                })
                .bufferUntil(new Predicate<AgentReviewTest>() {
                    long currentSize = 0L;
                    int currentCount = 0;

                    @Override
                    public boolean test(AgentReviewTest test) {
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
        try (DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTest test : batch) {
                logger.trace(() -> "Processing test %s".formatted(test.id));
                // This is an upsert by lookup: a test whose id is unknown in this project is
                // inserted with that same id; otherwise it is updated in place.
                AgentReviewTest existingTest = this.getTest(conn, projectKey, test.id);
                if (existingTest == null) {
                    createTestWithFixedId(conn, user, test);
                } else {
                    this.updateTest(conn, user, test);
                }
            }
            // A single commit follows all tests of the batch, so a batch is written as one unit.
            conn.commit();
        }
    }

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


    private static void fillInsertTestQuery(PreparedStatement ps,
                                            String testId,
                                            String projectKey,
                                            String agentReviewId,
                                            String query,
                                            String referenceAnswer,
                                            String expectations,
                                            AgentReviewHitlValidationPolicy hitlValidationPolicy,
                                            long timeMillis, String userLogin) throws SQLException {
        // Placeholder order must match the column order of insertTest: eleven values, ending with
        // a BIGINT null and a VARCHAR null.
        int i = 0;
        ps.setString(++i, testId);
        ps.setString(++i, projectKey);
        ps.setString(++i, agentReviewId);
        ps.setString(++i, query);
        ps.setString(++i, referenceAnswer);
        ps.setString(++i, expectations);
        // The policy is stored by enum name, and readTest parses it back with valueOf. Renaming a
        // constant makes existing rows unreadable. A null policy throws here.
        ps.setString(++i, hitlValidationPolicy.name());
        ps.setLong(++i, timeMillis);
        ps.setString(++i, userLogin);
        ps.setNull(++i, Types.BIGINT);
        ps.setNull(++i, Types.VARCHAR);
    }

    public AgentReviewCreateTestsFromDatasetResult createTestsFromDataset(
            AuthCtx user,
            Dataset dataset, String projectKey, String agentReviewId, String userLogin,
            AgentReviewCreateTestsFromDatasetRequest request,
            AgentReviewHitlValidationPolicy defaultHitlValidationPolicy) throws Exception {
        AgentReviewCreateTestsFromDatasetResult result = new AgentReviewCreateTestsFromDatasetResult();
        // Declared outside the try so that the catch block can cancel it.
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
            processorOutput.init(cf);
            UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(user, dataset, processorOutput, cf, new StreamRowFactory());
            StreamableDatasetSelection selection = new StreamableDatasetSelection();
            selection.samplingMethod = request.samplingMethod;
            // An absent maxRecords is passed as -1, and an absent latestPartitionsN as 0.
            selection.maxRecords = request.maxRecords == null ? -1L : request.maxRecords.longValue();
            selection.partitionSelectionMethod = request.partitionSelectionMethod;
            selection.selectedPartitions = request.selectedPartitions;
            selection.latestPartitionsN = request.latestPartitionsN == null ? 0 : request.latestPartitionsN.intValue();
            pusher.setDatasetSelection(selection);
            pusher.push();
            // Signals the end of the stream once push returns. The created ids are read only after
            // this call.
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


    public AgentReviewTest getTest(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return this.getTest(conn, projectKey, testId);
        }
    }

    public void deleteTest(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");

        try (DSSDBConnection conn = acquireConnection()) {
            // Throws InvalidParameterException for an unknown id, so deleting a missing test fails
            // instead of doing nothing.
            this.getMandatoryTest(conn, projectKey, testId);

            PreparedStatement psReview = getPreparedStatement(conn, deleteTest);
            psReview.setString(1, projectKey);
            psReview.setString(2, testId);
            psReview.execute();
            conn.commit();
        }
    }

    /**
     * All deletions share one connection and one commit. A blank or unknown id throws before the
     * commit, so none of the list is committed. An empty list commits nothing.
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
     * Checks that the test exists, updates it and commits. It then re-reads the row so the caller
     * gets the stored values, including the new modification user and time.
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
     * Placeholder order: query, reference answer, expectations, policy, user, timestamp, then id
     * before project key in the WHERE part. This is the reverse of getTest, which binds project
     * key first.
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
     * Returns null when no row matches. Only the first row is read.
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
     * Never returns null; a missing test throws instead.
     */
    @Nonnull
    private AgentReviewTest getMandatoryTest(DSSDBConnection conn, String projectKey, String testId) throws SQLException {
        AgentReviewTest test = this.getTest(conn, projectKey, testId);
        if (test == null) {
            throw new InvalidParameterException("Test with id %s does not exist in project %s".formatted(testId, projectKey));
        }
        return test;
    }

    private AgentReviewTest readTest(ResultSet rs) throws SQLException {
        AgentReviewTest test = new AgentReviewTest();
        test.id = rs.getString("TEST__ID");
        test.projectKey = rs.getString("TEST__PROJECT_KEY");
        test.agentReviewId = rs.getString("TEST__AGENT_REVIEW_ID");
        test.query = rs.getString("TEST__QUERY");
        test.referenceAnswer = rs.getString("TEST__REFERENCE_ANSWER");
        test.expectations = rs.getString("TEST__EXPECTATIONS");
        // valueOf throws when the stored value is null or is not a current constant name.
        test.hitlValidationPolicy = AgentReviewHitlValidationPolicy.valueOf(rs.getString("TEST__HITL_VALIDATION_POLICY"));
        test.creationTimestamp = rs.getLong("TEST__CREATION_TIMESTAMP");
        test.createdBy = rs.getString("TEST__CREATED_BY");
        // getLong returns 0 when the column is NULL, so an unset timestamp reads as 0.
        test.lastModifiedTimestamp = rs.getLong("TEST__LAST_MODIFIED_TIMESTAMP");
        test.lastModifiedBy = rs.getString("TEST__LAST_MODIFIED_BY");
        return test;
    }

    // db table descriptions

    private static class RunTable {
        static final String NAME = "AGENT_REVIEW_RUN";
        /**
         * Run ids are stored as strings, but getMaxRunId casts them to INTEGER. They must
         * therefore hold numeric text, and a review with no runs yields 0 through COALESCE.
         */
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
         * Column order here fixes the placeholder order of insertRun.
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

        /**
         * The key spans id, project and review, so run ids are unique only within one review of
         * one project.
         */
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
     * Filters on status only, so it counts runs across every project and review.
     */
    private final String countDanglingRuns = "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.STATUS) + "=?";

    private final String getRun = "SELECT * FROM " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.ID) + "=?";

    private final String getPreviousFinishedRunBefore = "SELECT * FROM " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.STATUS) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.START_TIMESTAMP) + " < ? "
            + "ORDER BY " + quote(AgentReviewInternalDB.RunTable.START_TIMESTAMP) + " DESC";

    private final String insertRun = InsertQueryBuilder
            .insertInto(resolveTable("AGENT_REVIEW_RUN"))
            .addColumns(AgentReviewInternalDB.RunTable.TABLE_COLUMNS)
            .toSQL(getDialect());

    /**
     * Binds end timestamp and status first, then id, project key and review id. The WHERE order
     * differs from updateRunState and updateRunName, which bind project key, review id, then id.
     */
    private final String finishRun = "UPDATE " + getQuotedFullResolvedTableName(AgentReviewInternalDB.RunTable.NAME) + " SET "
            + quote(AgentReviewInternalDB.RunTable.END_TIMESTAMP) + "=? ,"
            + quote(AgentReviewInternalDB.RunTable.STATUS) + "=? "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.ID) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=?";

    /**
     * Binds status, error message and end timestamp, then project key, review id and id.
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
     * Updates every run in the given status across all projects and reviews, not just one review.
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
     * Ordered oldest first, whereas listRuns returns newest first.
     */
    private final String listRunsForReview = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " "
            + "WHERE " + quote(AgentReviewInternalDB.RunTable.PROJECT_KEY) + "=? "
            + "AND " + quote(AgentReviewInternalDB.RunTable.AGENT_REVIEW_ID) + "=? "
            + "ORDER BY " + quote(AgentReviewInternalDB.RunTable.START_TIMESTAMP) + " ASC";

    /**
     * A limit of 0 means no LIMIT clause, and running runs are included.
     */
    public List<AgentReviewRun> listRuns(String projectKey, String agentReviewId) throws SQLException {
        return this.listRuns(projectKey, agentReviewId, 0, false);
    }

    public List<AgentReviewRun> listRuns(String projectKey, String agentReviewId, long limit, boolean excludeRunning) throws SQLException {
        // Any limit up to 10 is accepted. Zero or a negative value adds no LIMIT clause.
        if (limit > 10) {
            throw new IllegalArgumentException("List runs limit for heatmap cannot be higher than %s".formatted(10));
        }
        List<AgentReviewRun> ret = new ArrayList<>();
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        queryBuilder.select("*");
        queryBuilder.from(resolveTable("AGENT_REVIEW_RUN"), "AGENT_REVIEW_RUN");
        // A plain equality: a null project key or review id matches no row.
        queryBuilder.where(EBF.parameterizedColumnOperation(RunTable.PROJECT_KEY, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        queryBuilder.where(EBF.parameterizedColumnOperation( RunTable.AGENT_REVIEW_ID, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        if (excludeRunning) {
            // The status is inlined as a literal rather than a placeholder, so the statement keeps
            // exactly two parameters, bound at 1 and 2 below.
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
}
