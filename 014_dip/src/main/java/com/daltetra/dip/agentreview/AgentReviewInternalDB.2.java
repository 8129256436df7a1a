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
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {
    private final String listTestIdsAndModes = "SELECT " + quote("TEST__ID") + ", " + quote("TEST__MODE") + " FROM " + this.getQuotedFullResolvedTableName("AGENT_REVIEW_TEST") +  " WHERE " + quote("TEST__PROJECT_KEY") + "=? AND " + quote("TEST__AGENT_REVIEW_ID") + "=?";

    /**
     * Every mode is pre-filled with an empty list, so callers get a list even for modes with no
     * tests. Unknown or null stored modes fall back to the default, so ret.get never returns null.
     */
    @NullMarked
    public Map<AgentReviewTestMode, List<String>> listTestIdsByModes(String projectKey, String agentReviewId) throws SQLException{
        Map<AgentReviewTestMode, List<String>> ret = new HashMap<>();
        for (AgentReviewTestMode mode : AgentReviewTestMode.values()){
            ret.put(mode, new ArrayList<>());
        }
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, listTestIdsAndModes);
            ps.setString(1, projectKey);
            ps.setString(2, agentReviewId);
            ps.execute();

            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    AgentReviewTestMode mode = Enums.find(AgentReviewTestMode.class, rs.getString("TEST__MODE"))
                            .orElseGet(AgentReviewTestMode::getDefault);
                    String id = rs.getString("TEST__ID");
                    ret.get(mode).add(id);
                }
            }
        }
        return ret;
    }

    /**
     * Ids that do not exist, or that belong to another agent review of the same project, are
     * dropped silently. Output follows input order, and duplicate ids give duplicate entries.
     */
    @NullMarked
    public List<AgentReviewTest> getExistingTests(String projectKey, String agentReviewId, List<String> testIdsToCheck) throws SQLException {
        List<AgentReviewTest> ret = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            for (String testId : testIdsToCheck){
                AgentReviewTest test = getTest(conn, projectKey, testId );
                if (test != null && Objects.equals(test.agentReviewId, agentReviewId)){
                    ret.add(test);
                }
            }
        }
        return ret;
    }

    public AgentReviewTest createTest(
            String userLogin,
            String projectKey,
            String agentReviewId,
            @Nullable String query,
            @Nullable String referenceAnswer,
            @Nullable String expectations,
            AgentReviewHitlValidationPolicy hitlValidationPolicy,
            AgentReviewTestMode mode,
            @Nullable String conversationGuidance,
            @Nullable Integer maxTurns) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            long timeMillis = System.currentTimeMillis();
            String testId = generateId();
            PreparedStatement ps = getPreparedStatement(conn, insertTest);
            fillInsertTestQuery(ps, testId, projectKey, agentReviewId, query, referenceAnswer, expectations, hitlValidationPolicy, mode,
                    conversationGuidance, maxTurns, timeMillis, userLogin);
            ps.execute();
            conn.commit();
            // Read back after the commit so the caller gets the row as stored, including the
            // creation timestamp.
            return getTest(conn, projectKey, testId);
        }
    }

    /**
     * All inserts share one transaction, committed only after every insert has succeeded. Each
     * read-back runs on the same connection, so it sees the uncommitted row.
     */
    public List<AgentReviewTest> createTests(String userLogin, List<AgentReviewTest> tests, AgentReviewHitlValidationPolicy defaultHitlValidationPolicy) throws SQLException {
        List<AgentReviewTest> createdTests = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTest test : tests) {
                long timeMillis = System.currentTimeMillis();
                String testId = generateId();
                PreparedStatement ps = getPreparedStatement(conn, insertTest);
                // Only the validation policy is defaulted here; test.mode must already be set
                // because fillInsertTestQuery calls name() on it.
                AgentReviewHitlValidationPolicy testHitlValidationPolicy = test.hitlValidationPolicy == null ? defaultHitlValidationPolicy : test.hitlValidationPolicy;
                fillInsertTestQuery(ps, testId, test.projectKey, test.agentReviewId, test.query, test.referenceAnswer, test.expectations, testHitlValidationPolicy, test.mode,
                        test.conversationGuidance, test.maxTurns, timeMillis, userLogin);
                ps.execute();
                createdTests.add(getTest(conn, test.projectKey, testId));
            }
            conn.commit();
        }
        return createdTests;
    }

    public void createOrUpdateTestsFromJson(
            String user,
            String projectKey,
            Iterator<AgentReviewTest> testsIterator) {
        int maxBatchCount = DKUApp.getParams().getIntParam("dku.agentreview.batching.maxCount", 100);
        long maxBatchSize = DKUApp.getParams().getLongParam("dku.agentreview.batching.maxSize", 10_000_000);

        // Each element gets this request's project key, whatever the JSON held, so imported tests
        // always land in the caller's project.
        Flux.fromIterable(() -> testsIterator)
                .map(test -> {
                    test.projectKey = projectKey;
                    return test;
                })
                .bufferUntil(new Predicate<>() {
                    long currentSize = 0;
                    int currentCount = 0;

                    @Override
                    public boolean test(AgentReviewTest test) {
                        long size = AgentReviewInternalDB.estimatePayloadSize(test.query, test.referenceAnswer, test.expectations, test.conversationGuidance);
                        // The currentCount <= 0 term always accepts the first test of a batch, so
                        // a single test larger than maxBatchSize still goes out as a batch of one.
                        if (currentCount < maxBatchCount && (currentSize + size <= maxBatchSize || currentCount <= 0)) {
                            currentSize += size;
                            currentCount += 1;
                            return false;
                        } else {
                            currentSize = size;
                            currentCount = 1;
                            return true;
                        }
                    }
                }, true)
                .doOnNext(batch -> {
                    // The checked exception cannot leave the lambda, so it is wrapped; it ends the
                    // flux and blockLast throws it. Batches already saved stay committed, because
                    // each batch commits on its own connection.
                    try {
                        saveBatchOfTests(user, projectKey, batch);
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                })
                .blockLast();
    }

    /**
     * Insert-or-update keyed on project key and id only. One commit per batch, so a batch is saved
     * entirely or not at all.
     */
    private void saveBatchOfTests(String user, String projectKey, List<AgentReviewTest> batch) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTest test : batch) {
                logger.trace(() -> "Processing test %s".formatted(test.id));
                AgentReviewTest existingTest = getTest(conn, projectKey, test.id);
                if (existingTest == null) {
                    createTestWithFixedId(conn, user, test);
                } else {
                    updateTest(conn, user, test);
                }
            }
            conn.commit();
        }
    }

    private void createTestWithFixedId(DSSDBConnection conn, String userLogin, AgentReviewTest test) throws SQLException {
        long timeMillis = System.currentTimeMillis();
        PreparedStatement ps = getPreparedStatement(conn, insertTest);
        fillInsertTestQuery(ps, test.id, test.projectKey, test.agentReviewId, test.query, test.referenceAnswer, test.expectations, test.hitlValidationPolicy, test.mode,
                test.conversationGuidance, test.maxTurns, timeMillis, userLogin);
        ps.execute();
    }

    /**
     * The binding order must match TestTable.TABLE_COLUMNS, from which insertTest is built: 14
     * parameters, the last two bound to SQL NULL. hitlValidationPolicy and mode must not be null.
     */
    private static void fillInsertTestQuery(
            PreparedStatement ps,
            String testId,
            String projectKey,
            String agentReviewId,
            String query,
            String referenceAnswer,
            String expectations,
            AgentReviewHitlValidationPolicy hitlValidationPolicy,
            AgentReviewTestMode mode,
            String conversationGuidance,
            Integer maxTurns,
            long timeMillis,
            String userLogin
            ) throws SQLException {
        int i = 0;
        ps.setString(++i, testId);
        ps.setString(++i, projectKey);
        ps.setString(++i, agentReviewId);
        ps.setString(++i, query);
        ps.setString(++i, referenceAnswer);
        ps.setString(++i, expectations);
        ps.setString(++i, hitlValidationPolicy.name());
        ps.setString(++i, mode.name());
        setNullableString(ps, ++i, conversationGuidance);
        setNullableInt(ps, ++i, maxTurns);
        ps.setLong(++i, timeMillis);
        ps.setString(++i, userLogin);
        ps.setNull(++i, Types.BIGINT);
        ps.setNull(++i, Types.VARCHAR);
    }

    /**
     * Failures are not thrown. Any Throwable is logged, reported in result.error and followed by
     * cancel() on the output.
     */
    public AgentReviewCreateTestsFromDatasetResult createTestsFromDataset(
            AuthCtx user,
            Dataset dataset,
            String projectKey,
            String agentReviewId,
            String userLogin,
            AgentReviewCreateTestsFromDatasetRequest request,
            AgentReviewHitlValidationPolicy defaultHitlValidationPolicy,
            Integer defaultMaxTurns) throws Exception {
        AgentReviewCreateTestsFromDatasetResult result = new AgentReviewCreateTestsFromDatasetResult();
        CreateTestProcessorOutput processorOutput = null;
        try(DSSDBConnection conn = acquireConnection()) {
            processorOutput = new CreateTestProcessorOutput(conn, request.modeColumn, request.queryColumn, request.referenceAnswerColumn, request.expectationsColumn, request.hitlValidationPolicyColumn, defaultHitlValidationPolicy, request.conversationGuidanceColumn, request.maxTurnsColumn, defaultMaxTurns, projectKey, agentReviewId, userLogin);
            StreamColumnFactory cf = new StreamColumnFactory();
            processorOutput.init(cf);

            UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(user, dataset, processorOutput, cf, new StreamRowFactory());
            StreamableDatasetSelection selection = new StreamableDatasetSelection();
            selection.samplingMethod = request.samplingMethod;
            // A null maxRecords becomes -1 and a null latestPartitionsN becomes 0.
            selection.maxRecords = request.maxRecords == null ? -1 : request.maxRecords;
            selection.partitionSelectionMethod = request.partitionSelectionMethod;
            selection.selectedPartitions = request.selectedPartitions;
            selection.latestPartitionsN = request.latestPartitionsN == null ? 0 : request.latestPartitionsN;
            pusher.setDatasetSelection(selection);
            pusher.push();

            // Called only after push() returns normally; the created ids are read after it.
            processorOutput.lastRowEmitted();
            result.createdTestIds = processorOutput.getCreatedTestIds();
        } catch (Throwable e) {
            logger.error("Failed to create tests from dataset in Agent Review database", e);
            // processorOutput is still null if its constructor threw.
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
            return getTest(conn, projectKey, testId);
        }
    }

    public void deleteTest(String projectKey, String testId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            // Throws InvalidParameterException for an unknown test, so deleting a missing test
            // fails instead of doing nothing.
            getMandatoryTest(conn, projectKey, testId);
            PreparedStatement psReview = getPreparedStatement(conn, deleteTest);
            psReview.setString(1, projectKey);
            psReview.setString(2, testId);
            psReview.execute();
            conn.commit();
        }
    }

    public void deleteTests(String projectKey, List<String> testIds) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project Key can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            // Single tx: either everything is deleted or nothing and error is risen
            for (String testId : testIds) {
                // A blank id stops the loop before the commit, so deletes already run in this call
                // are not committed. An empty list commits nothing.
                Preconditions.checkArgument(StringUtils.isNotBlank(testId), "Test ID can not be empty");
                getMandatoryTest(conn, projectKey, testId);
                PreparedStatement psReview = getPreparedStatement(conn, deleteTest);
                psReview.setString(1, projectKey);
                psReview.setString(2, testId);
                psReview.execute();
            }
            conn.commit();
        }
    }

    public AgentReviewTest updateTest(String userLogin, AgentReviewTest testToUpdate) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            // Checked first because an UPDATE that matches no row would otherwise pass without
            // notice.
            getMandatoryTest(conn, testToUpdate.projectKey, testToUpdate.id);
            updateTest(conn, userLogin, testToUpdate);
            conn.commit();
            return getTest(conn, testToUpdate.projectKey, testToUpdate.id);
        }
    }

    /**
     * Does not commit; the caller owns the transaction. Creation fields are left untouched.
     */
    private void updateTest(DSSDBConnection conn, String userLogin, AgentReviewTest testToUpdate) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, updateTest);
        // The order must match the updateTest statement: nine SET values, then id and project key
        // for the WHERE clause.
        int i = 0;
        ps.setString(++i, testToUpdate.query);
        ps.setString(++i, testToUpdate.referenceAnswer);
        ps.setString(++i, testToUpdate.expectations);
        ps.setString(++i, testToUpdate.hitlValidationPolicy.name());
        ps.setString(++i, testToUpdate.mode.name());
        setNullableString(ps, ++i, testToUpdate.conversationGuidance);
        setNullableInt(ps, ++i, testToUpdate.maxTurns);
        ps.setString(++i, userLogin);
        ps.setLong(++i, System.currentTimeMillis());
        ps.setString(++i, testToUpdate.id);
        ps.setString(++i, testToUpdate.projectKey);
        ps.execute();
    }

    /**
     * Returns null when no row matches; only the first row is read.
     */
    private AgentReviewTest getTest(DSSDBConnection conn, String projectKey, String testId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getTest);
        ps.setString(1, projectKey);
        ps.setString(2, testId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                AgentReviewTest test = readTest(rs);
                return test;
            }
            return null;
        }
    }

    private @NonNull AgentReviewTest getMandatoryTest(DSSDBConnection conn, String projectKey, String testId) throws SQLException {
        AgentReviewTest test = getTest(conn, projectKey, testId);
        if (test == null) {
            throw new InvalidParameterException("Test with id %s does not exist in project %s".formatted(testId, projectKey));
        }
        return test;
    }

    private static AgentReviewTest readTest(ResultSet rs) throws SQLException {
        AgentReviewTest test = new AgentReviewTest();
        test.id = rs.getString("TEST__ID");
        test.projectKey = rs.getString("TEST__PROJECT_KEY");
        test.agentReviewId = rs.getString("TEST__AGENT_REVIEW_ID");
        test.query = rs.getString("TEST__QUERY");
        test.referenceAnswer = rs.getString("TEST__REFERENCE_ANSWER");
        test.expectations = rs.getString("TEST__EXPECTATIONS");
        // Mode must be read before the policy, because the policy fallback below reads test.mode.
        test.mode = Enums.find(AgentReviewTestMode.class, rs.getString("TEST__MODE")).orElseGet(AgentReviewTestMode::getDefault);
        // An unknown or null stored policy becomes ACCEPT for MULTI_TURN_LLM_DRIVEN tests and
        // REJECT for all other modes.
        test.hitlValidationPolicy = Enums.find(AgentReviewHitlValidationPolicy.class, rs.getString("TEST__HITL_VALIDATION_POLICY")).orElseGet(
                () -> test.mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN ? AgentReviewHitlValidationPolicy.ACCEPT : AgentReviewHitlValidationPolicy.REJECT
        );
        test.conversationGuidance = rs.getString("TEST__CONVERSATION_GUIDANCE");
        // getObject keeps SQL NULL as null, whereas getLong below turns NULL timestamps into 0.
        test.maxTurns = rs.getObject("TEST__MAX_TURNS", Integer.class);
        test.creationTimestamp = rs.getLong("TEST__CREATION_TIMESTAMP");
        test.createdBy = rs.getString("TEST__CREATED_BY");
        test.lastModifiedTimestamp = rs.getLong("TEST__LAST_MODIFIED_TIMESTAMP");
        test.lastModifiedBy = rs.getString("TEST__LAST_MODIFIED_BY");
        return test;
    }

    /**
     * These statements are built once, when the bean is constructed, from the base class's dialect
     * and table resolution.
     */
    private final String insertTest = InsertQueryBuilder.insertInto(this.resolveTable("AGENT_REVIEW_TEST")).addColumns(TestTable.TABLE_COLUMNS).toSQL(this.getDialect());
    private final String getTest = "SELECT * FROM " + this.getQuotedFullResolvedTableName("AGENT_REVIEW_TEST") + " WHERE " + quote("TEST__PROJECT_KEY") + "=? AND " + quote("TEST__ID") + "=?";
    private final String deleteTest = DeleteQueryBuilder.deleteFrom(this.resolveTable("AGENT_REVIEW_TEST"))
            .withParameterizedEqualWheres("TEST__PROJECT_KEY")
            .withParameterizedEqualWheres("TEST__ID").toSql(this.getDialect());

    private static final DKULogger logger = DKULogger.getLogger("dku.agentreview.db");

    // ----------- Run layer ----------------//
    private static class RunTable {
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
        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[] {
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
                new SchemaColumn(TEST_IDS, Type.STRING),
        };

        /**
         * Run ids are unique only within a project and agent review, not globally.
         */
        static final String[] PRIMARY_KEY_COLUMNS = new String[] {
                ID,
                PROJECT_KEY,
                AGENT_REVIEW_ID
        };
        static final String [] RUN_INDEX_KEYS = new String[]{
                AGENT_REVIEW_ID,
                PROJECT_KEY,
                START_TIMESTAMP,
        };
        static final String[] STATUS_INDEX_KEYS = new String[]{
                STATUS,
        };
    }

    /**
     * The CAST requires every run id in that scope to be an integer string. COALESCE returns 0
     * when the review has no runs yet.
     */
    private final String getMaxRunId = "SELECT COALESCE(MAX(CAST(" + quote(RunTable.ID) + " AS INTEGER)), 0) FROM " + this.getQuotedFullResolvedTableName("AGENT_REVIEW_RUN") + " WHERE " + quote(RunTable.PROJECT_KEY) + "=? AND " + quote(RunTable.AGENT_REVIEW_ID) + "=?";

    private final String countRuns = "SELECT COUNT(*) FROM " + this.getQuotedFullResolvedTableName("AGENT_REVIEW_RUN")  + " WHERE " + quote(RunTable.PROJECT_KEY) + "=? AND " + quote(RunTable.AGENT_REVIEW_ID) + "=?";
    /**
     * Filtered on status only, so this counts across all projects and reviews.
     */
    private final String countDanglingRuns = "SELECT COUNT(*) FROM " + this.getQuotedFullResolvedTableName("AGENT_REVIEW_RUN")  + " WHERE " + quote(RunTable.STATUS) + "=?";
}
