/*
 * Stores labeling answers and verified answers in two internal tables, and keeps a per-task copy
 * of each metadata dataset in the same internal database so that answers can be joined with
 * records, paginated and counted in SQL. The metadata copy is loaded through either an H2 loader
 * or a PostgreSQL writer, filtered and enriched by InternalMetadataRecordProcessor, indexed on the
 * record id, and then tracked in two in-memory maps keyed by the metadata table id. Before
 * querying records, public read methods call loadMetadataToInternalDbIfNeeded_NT, which does the
 * load in the backend process or forwards it to the backend over intercom from other processes.
 * Answers are written by batched upsert savers and read back by fetchers that map result set rows
 * to answer objects.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.h2.ColumnAdderFilteringProcessorOutput;
import com.daltetra.dip.dataflow.exec.h2.DatasetToH2ConnectionLoader;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.labeling.LabelsDatasetParams;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.labeling.score.LabelingScoreComputerFactory;
import com.daltetra.dip.labeling.text.TextLabelingRecord;
import com.daltetra.dip.labeling.text.TokenizedTextLabelingRecord;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.UpsertQueryBuilder;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ArrayUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Internal database for labeling. It stores the labeling answers and the verified answers,
 * and a copy of the metadata dataset of each labeling task (for joining/pagination).
 * <p>
 *   - If the metadata dataset is managed, its copy is reloaded when the dataset has been rebuilt since the last load.
 *   - If it is not managed, its copy is loaded the first time it is accessed, and then kept in cache.
 * </p>
 */
@Service
public class LabelingInternalDBService extends AbstractDSSDBService {
    /**
     * Used only to decide whether the metadata copy is written through the H2 loader or through
     * the PostgreSQL dataset writer.
     */
    @Autowired
    private DSSDBConnectionsManagementService internalDBConnectionsService;

    /**
     * Provides the latest build end time of a managed metadata dataset, which decides whether its
     * cached copy is stale.
     */
    @Autowired
    private ReadOnlyJobsInternalDB jobsDBService;
    /**
     * Shared factory for the SQL expressions used by every query builder in this service.
     */
    private final ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

    private static final String DB_NAME = "labelings";
    /**
     * Compared by the base service with the stored version; initDB only has a step for version 0,
     * which creates both answer tables.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Prefix for aliases of computed columns, such as counts and states, so they cannot clash with
     * real metadata dataset column names.
     */
    private static final String DKU_INTERNAL_COLUMN_PREFIX = "__DKU_INTERNAL__";

    /**
     * Names of the two answer tables; the per-task metadata tables are not listed because they are
     * created and dropped per task.
     */
    public static final List<String> TABLES = ImmutableList.of(LabelingAnswerTable.NAME, VerifiedLabelingAnswerTable.NAME);

    /**
     * Columns shared by both answer tables. Both fetchers and both delete paths read or filter
     * with these names whichever table they target.
     */
    private static class BaseAnswerTable {
        static final String PROJECT_KEY = "PROJECT_KEY";
        static final String LABELING_TASK_ID = "LABELING_TASK_ID";
        static final String RECORD_ID = "IDENTIFIER";
        static final String CREATION_TIME = "CREATION_TIME";
        static final String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
        static final String LABEL = "LABEL";
        static final String REVIEWER_ID = "REVIEWER_ID";

        /**
         * Column order matters: AnswersSaver binds parameters 1 to 7 in exactly this order, so
         * inserting or reordering a column here shifts every bound value.
         */
        static final SchemaColumn[] COMMON_TABLE_COLUMNS = new SchemaColumn[] {
            new SchemaColumn(PROJECT_KEY, Type.STRING),
            new SchemaColumn(LABELING_TASK_ID, Type.STRING),
            new SchemaColumn(RECORD_ID, Type.STRING),
            new SchemaColumn(CREATION_TIME, Type.BIGINT),
            new SchemaColumn(LAST_UPDATE_TIME, Type.BIGINT),
            new SchemaColumn(LABEL, Type.STRING),
            new SchemaColumn(REVIEWER_ID, Type.STRING)
        };
    }

    /**
     * One row per annotator per record: the key includes ANNOTATOR_ID, so a second save by the
     * same annotator for the same record replaces the earlier answer through the upsert.
     */
    private static class LabelingAnswerTable extends BaseAnswerTable {
        static final String NAME = "LABELING_ANSWERS";

        static final String ANNOTATOR_ID = "ANNOTATOR_ID";
        static final String STATUS = "STATUS";
        static final String REVIEW_TIME = "REVIEW_TIME";
        static final String VERIFIED_LABEL = "VERIFIED_LABEL";

        /**
         * The four extra columns come after the seven common ones, which is why
         * LabelingAnswersSaver starts binding at parameter 8.
         */
        static final SchemaColumn[] TABLE_COLUMNS = (SchemaColumn[]) ArrayUtils.addAll(COMMON_TABLE_COLUMNS, new SchemaColumn[] {
            new SchemaColumn(ANNOTATOR_ID, Type.STRING),
            new SchemaColumn(STATUS, Type.STRING),
            new SchemaColumn(REVIEW_TIME, Type.BIGINT),
            new SchemaColumn(VERIFIED_LABEL, Type.STRING)
        });
        static final String[] KEY_COLUMNS = new String[] { PROJECT_KEY, LABELING_TASK_ID, RECORD_ID, ANNOTATOR_ID };
    }

    /**
     * At most one verified answer per record, as its key has no annotator column; getVerified
     * relies on this.
     */
    private static class VerifiedLabelingAnswerTable extends BaseAnswerTable {
        static final String NAME = "VERIFIED_LABELING_ANSWERS";
        static final SchemaColumn[] TABLE_COLUMNS = COMMON_TABLE_COLUMNS;
        static final String[] KEY_COLUMNS = new String[] { PROJECT_KEY, LABELING_TASK_ID, RECORD_ID };
    }

    /**
     * Production constructor, passing true for the base service's autoServer flag; the protected
     * one lets a subclass choose that flag.
     */
    public LabelingInternalDBService() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, "labelings", SCHEMA_VERSION, true);
    }

    protected LabelingInternalDBService(boolean autoServer) {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME , "labelings", SCHEMA_VERSION, autoServer);
    }

    /**
     * Runs after Spring injection so the database and its tables exist before any other method is
     * called.
     */
    @PostConstruct
    public void init() throws SQLException {
        create();
    }

    /**
     * Only a fresh database (version 0) gets its tables created; any SQL failure is rethrown as a
     * coded error about the internal database.
     */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        if (currentSchemaVersion == 0) {
            try (Statement st = conn.createStatement()) {
                createTable(LabelingAnswerTable.NAME, LabelingAnswerTable.TABLE_COLUMNS, LabelingAnswerTable.KEY_COLUMNS, st);
                createTable(VerifiedLabelingAnswerTable.NAME, VerifiedLabelingAnswerTable.TABLE_COLUMNS, VerifiedLabelingAnswerTable.KEY_COLUMNS, st);
            } catch (SQLException e) {
                throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to access internal database", e);
            }
        }
    }

    /**
     * Streams every answer of the task that still matches a record in the metadata copy, feeding
     * class counts only for task types with classes and per-annotator scores only when asked. The
     * per-annotator builder stays null when the flag is false, and the same flag guards every use
     * of it.
     */
    public void fillPerAnswerStats(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, LabelingTaskStats stats, boolean includePerAnnotatorScore) throws Exception {
        SelectQueryBuilder sqb = createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset);

        ClassCountBuilder classCountBuilder = new ClassCountBuilder();
        @SuppressWarnings("rawtypes")
        PerAnnotatorStatsBuilder<?,?> perAnnotatorStatsBuilder = !includePerAnnotatorScore ? null
            : new PerAnnotatorStatsBuilder<>(LabelingScoreComputerFactory.getScoreComputer(labelingTask));

        new LabelingAnswersFetcher().consumeAnswersFromDB(sqb, answer -> {
            if (labelingTask.type.hasClasses)
                classCountBuilder.fillWithAnswer(answer);
            if (includePerAnnotatorScore)
                perAnnotatorStatsBuilder.fillWithAnswer(answer);
        });

        if (labelingTask.type.hasClasses)
            stats.perClassCount = classCountBuilder.getPerClassCount();

        if (includePerAnnotatorScore)
            stats.perAnnotatorRecordsStats = perAnnotatorStatsBuilder.getPerLabelerStats();
    }

    /**
     * Forces the metadata copy to be loaded, or reuses the cached load, and reports the prelabel
     * failures counted during that load.
     */
    public LabelingTaskCheck checkLabelingTask_NT(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        MetadataDatasetLoadStatus metadataTableCacheItem = loadMetadataToInternalDbIfNeeded_NT(authCtx, labelingTask, metadataDataset);
        LabelingTaskCheck check = new LabelingTaskCheck();
        check.invalidPrelabelsCount = metadataTableCacheItem.loadResult.invalidPrelabels;
        check.invalidPrelabelError = metadataTableCacheItem.loadResult.firstPrelabelError;
        return check;
    }

    /**
     * Synchronized like the other methods that load metadata, so a record query does not run while
     * the same service instance is reloading a metadata table.
     */
    public synchronized List<String> getAnnotatedButNotReviewedRecordIds_NT(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        loadMetadataToInternalDbIfNeeded_NT(authCtx, labelingTask, metadataDataset);
        SelectQueryBuilder sqb = createAnnotatedButNotReviewedRecordsQuery(labelingTask, metadataDataset);
        List<String> res = new ArrayList<>();
        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            ResultSet rs = context.execute(sqb, getDialect());
            while (rs.next())
                res.add(rs.getString(getIdColumnNameInDB(labelingTask)));
        }
        return res;
    }

    /**
     * Returns ids of verified records that still exist in the metadata copy, most recently updated
     * first.
     */
    public List<String> getReviewedRecordIds(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        SelectQueryBuilder sqb = createListAllVerifiedAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset);
        sqb.order(VerifiedLabelingAnswerTable.LAST_UPDATE_TIME, QueryAst.OrderType.DESC);
        List<String> res = new ArrayList<>();
        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            ResultSet rs = context.execute(sqb, getDialect());
            while (rs.next())
                res.add(rs.getString(getIdColumnNameInDB(labelingTask)));
        }
        return res;
    }

    /**
     * Deletes all rows of the given table for one project and task; the table itself is kept.
     * Parameter 1 is the project key and 2 the task id, in the order the equality conditions are
     * added.
     */
    private void dropAnswerTable(String projectKey, String labelingTaskId, String name) throws SQLException {
        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable(name))
                            .withParameterizedEqualWheres(LabelingAnswerTable.PROJECT_KEY)
                            .withParameterizedEqualWheres(LabelingAnswerTable.LABELING_TASK_ID)
                            .toSql(getDialect())
            );
            ps.setString(1, projectKey);
            ps.setString(2, labelingTaskId);
            ps.execute();
            ac.commit();
        }
    }
    /**
     * The two tables are cleared one after the other, each committed on its own connection.
     */
    public void dropLabelingAnswers(String projectKey, String labelingTaskId) throws SQLException {
        dropAnswerTable(projectKey, labelingTaskId, LabelingAnswerTable.NAME);
        dropAnswerTable(projectKey, labelingTaskId, VerifiedLabelingAnswerTable.NAME);
    }

    /**
     * The cache entry is invalidated first so that the next access reloads the table instead of
     * trusting a status for a table that no longer exists.
     */
    public void dropMetadataTable(LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        invalidateMetadataTableCache(labelingTask, metadataDataset);
        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            context.execute("DROP TABLE IF EXISTS " + getDialect().getQuotedTableFullName(getMetadataSQLTable(metadataDataset, labelingTask)));
            context.connection.commit();
        }
    }

    /**
     * Wraps one connection and one prepared statement for a single query. The returned ResultSet
     * must be fully read inside the try-with-resources block, since close releases the statement
     * and then the connection.
     */
    private class SingleStatementQueryExecutionContext implements AutoCloseable {

        private PreparedStatement st;
        private final DSSDBConnection connection;
        
        public SingleStatementQueryExecutionContext() throws SQLException {
            this.connection = acquireConnection();
        }

        public ResultSet execute(SelectQueryBuilder sqb, SQLDialect dialect) throws SQLException {
            return execute(sqb.toSQL(dialect));
        }

        public ResultSet execute(String sql) throws SQLException {
            // Each call replaces the held statement; only the last one is closed by close, so one
            // context is meant for one execute.
            st = connection.prepareNonPersistedStatement(sql);
            logger.debug("Execute SQL: " + st);
            st.execute();
            return st.getResultSet();
        }

        @Override
        public void close() throws Exception {
            // The connection is closed in finally so it is released even when closing the
            // statement throws.
            try {
                if (st != null) {
                    logger.debug("Done executing : " + st);
                    st.close();
                } else
                    logger.warn("Execution context closed before execution was done");
            } finally {
                this.connection.close();
            }
        }
    }

    /**
     * Batched upsert writer bound to one prepared statement on a caller-owned connection; the
     * caller commits after lastAnswerSaved.
     */
    private abstract class AnswersSaver<T extends BaseLabelingAnswer> {
        private static final int BATCH_SIZE = 10_000;
        private final PreparedStatement ps;
        private long totalAnswersSaved = 0;
        private int answersInBatch = 0;

        public AnswersSaver(DSSDBConnection connection) throws SQLException {
            ps = getPreparedStatement(connection, getUpsertQueryBuilder().toSQL(getDialect()));
        }

        abstract UpsertQueryBuilder getUpsertQueryBuilder();

        /**
         * Labels are stored as JSON strings; the fetchers parse them back with JSON.parse into
         * Label.
         */
        void setValuesOnPrepareStatement(PreparedStatement ps, T answer) throws SQLException {
            int i = 1;
            ps.setString(i++, answer.projectKey);
            ps.setString(i++, answer.labelingTaskId);
            ps.setString(i++, answer.recordId);
            ps.setLong(i++, answer.creationTime);
            ps.setLong(i++, answer.lastUpdateTime);
            ps.setString(i++, JSON.json(answer.label));
            ps.setString(i++, answer.reviewer);
        }

        /**
         * A flush happens every BATCH_SIZE saves. With 25,000 answers, batches run at the 10,000th
         * and 20,000th saves and the last 5,000 wait for lastAnswerSaved.
         */
        public void save(T answer) throws SQLException {
            setValuesOnPrepareStatement(ps, answer);
            ps.addBatch();

            totalAnswersSaved++;
            answersInBatch++;
            if (totalAnswersSaved % BATCH_SIZE == 0) {
                flushBatch();
            }
        }

        private void flushBatch() throws SQLException {
            if (answersInBatch > 0) {
                logger.info("Insert batch of " + answersInBatch + " answers");
                ps.executeBatch();
                ps.clearBatch();
                answersInBatch = 0;
            }
        }

        /**
         * Must be called once after the last save, otherwise the trailing partial batch is never
         * executed.
         */
        public void lastAnswerSaved() throws SQLException {
            flushBatch();
            if (totalAnswersSaved > 0)
                logger.info("Done saving " + totalAnswersSaved + " answers");
        }
    }

    private class LabelingAnswersSaver extends AnswersSaver<LabelingAnswer> {
        public LabelingAnswersSaver(DSSDBConnection connection) throws SQLException {
            super(connection);
        }

        @Override
        UpsertQueryBuilder getUpsertQueryBuilder() {
            UpsertQueryBuilder uqb = UpsertQueryBuilder.into(resolveTable(LabelingAnswerTable.NAME));
            uqb.addColumns(LabelingAnswerTable.TABLE_COLUMNS);
            uqb.addKeyColumns(LabelingAnswerTable.KEY_COLUMNS);

            return uqb;
        }

        /**
         * Binds the four columns after the common seven; nulls are bound with explicit SQL types
         * because setLong cannot take a null.
         */
        @Override
        void setValuesOnPrepareStatement(PreparedStatement ps, LabelingAnswer answer) throws SQLException {
            super.setValuesOnPrepareStatement(ps, answer);
            int i = 8;

            ps.setString(i++, answer.annotatorId);
            ps.setString(i++, answer.status.name());
            if (answer.reviewTime != null)
                ps.setLong(i++, answer.reviewTime);
            else
                ps.setNull(i++, Types.BIGINT);

            if (answer.verifiedLabel != null)
                ps.setString(i++, JSON.json(answer.verifiedLabel));
            else
                ps.setNull(i++, Types.VARCHAR);
        }
    }

    /**
     * Verified answers have no extra columns, so the base binding of seven parameters is enough.
     */
    private class VerifiedLabelingAnswersSaver extends AnswersSaver<VerifiedLabelingAnswer> {
        public VerifiedLabelingAnswersSaver(DSSDBConnection connection) throws SQLException {
            super(connection);
        }

        @Override
        UpsertQueryBuilder getUpsertQueryBuilder() {
            UpsertQueryBuilder uqb = UpsertQueryBuilder.into(resolveTable(VerifiedLabelingAnswerTable.NAME));
            uqb.addColumns(VerifiedLabelingAnswerTable.TABLE_COLUMNS);
            uqb.addKeyColumns(VerifiedLabelingAnswerTable.KEY_COLUMNS);

            return uqb;
        }
    }

    /**
     * Verified answers are deleted before the plain answers, each in its own committed delete.
     */
    public void deleteAllAnswersForRecord(LabelingTask labelingTask, String recordId) throws SQLException {
        logger.info("Deleting all answers of record " + recordId + " in labeling task '" + labelingTask.getDisplayName() + "' (id: " + labelingTask.id + " )");
        deleteAnswersForRecordFromTable(labelingTask, resolveTable(VerifiedLabelingAnswerTable.NAME), recordId);
        deleteAnswersForRecordFromTable(labelingTask, resolveTable(LabelingAnswerTable.NAME),         recordId);
    }
    /**
     * Uses the LabelingAnswerTable column names for both tables, which works because they come
     * from BaseAnswerTable; parameters 1 to 3 follow the order of the equality conditions.
     */
    private void deleteAnswersForRecordFromTable(LabelingTask labelingTask, SQLUtils.SQLTable table, String recordId) throws SQLException {
        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(table)
                            .withParameterizedEqualWheres(LabelingAnswerTable.PROJECT_KEY)
                            .withParameterizedEqualWheres(LabelingAnswerTable.LABELING_TASK_ID)
                            .withParameterizedEqualWheres(LabelingAnswerTable.RECORD_ID)
                            .toSql(getDialect())
            );
            ps.setString(1, labelingTask.projectKey);
            ps.setString(2, labelingTask.id);
            ps.setString(3, recordId);
            ps.execute();
            ac.commit();
        }
    }

    public void saveAnswer(BaseLabelingAnswer answer) throws Exception {
        saveAnswers(Collections.singletonList(answer));
    }

    /**
     * Null or empty input returns without opening a connection. Mixed lists are split between the
     * two savers on one connection, and the single commit after both flushes makes all rows
     * visible together; an answer of any other class throws before the commit.
     */
    public void saveAnswers(List<? extends BaseLabelingAnswer> baseLabelingAnswers) throws Exception {
        if (baseLabelingAnswers == null || baseLabelingAnswers.isEmpty())
            return;
        try (DSSDBConnection ac = acquireConnection()) {
            LabelingAnswersSaver answersSaver = new LabelingAnswersSaver(ac);
            VerifiedLabelingAnswersSaver verifiedAnswersSaver = new VerifiedLabelingAnswersSaver(ac);

            for (BaseLabelingAnswer baseLabelingAnswer: baseLabelingAnswers) {
                if (baseLabelingAnswer instanceof LabelingAnswer) {
                    answersSaver.save((LabelingAnswer) baseLabelingAnswer);
                } else if (baseLabelingAnswer instanceof VerifiedLabelingAnswer) {
                    verifiedAnswersSaver.save((VerifiedLabelingAnswer) baseLabelingAnswer);
                } else {
                    throw new IllegalArgumentException("Cannot save answer of class " + baseLabelingAnswer.getClass());
                }
            }
            answersSaver.lastAnswerSaved();
            verifiedAnswersSaver.lastAnswerSaved();
            ac.commit();
        }
    }

    /**
     * Answers are read without the metadata join, so answers of records absent from the metadata
     * copy are copied too. The fetched objects are changed in place: new task id and a shared
     * creation time of now, while last update time and all other fields are kept.
     */
    public void copyLabelingAnswers(AuthCtx authCtx, LabelingTask original, LabelingTask copy) throws Exception {
        List<BaseLabelingAnswer> answersToCopy = new ArrayList<>();
        answersToCopy.addAll(listAllNoCheckMetadata(authCtx, original));
        answersToCopy.addAll(listAllVerifiedNoCheckMetadata(authCtx, original));
        long currentTime = System.currentTimeMillis();
        for (BaseLabelingAnswer answer: answersToCopy) {
            answer.labelingTaskId = copy.id;
            answer.creationTime = currentTime;
        }
        saveAnswers(answersToCopy);
    }

    /**
     * Computes how many records are in each status. The inner query counts answers per record and
     * flags whether any is REVIEWED; it is left-joined from the metadata table so records without
     * answers appear with null counts. The CASE checks in order: reviewed, then count at least the
     * minimum, then count above zero, else TO_LABEL. With a minimum of 2, a record with one
     * pending answer is PARTIALLY_LABELED, two pending give READY_FOR_REVIEW, and no answers fall
     * through to TO_LABEL.
     */
    public synchronized void fillPerRecordStatusGlobalStats(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, LabelingTaskStats stats) throws Exception {
        String countColName = DKU_INTERNAL_COLUMN_PREFIX + "number_annotations_per_record";
        String isReviewed = DKU_INTERNAL_COLUMN_PREFIX + "is_reviewed";
        String stateCountCol = DKU_INTERNAL_COLUMN_PREFIX + "state_count";
        String stateCol = DKU_INTERNAL_COLUMN_PREFIX + "state";

        MetadataDatasetLoadStatus metadataTableCacheItem = loadMetadataToInternalDbIfNeeded_NT(authCtx, labelingTask, metadataDataset);

        SelectQueryBuilder sqb = getAnswersGroupedBy(labelingTask, countColName, LabelingAnswerTable.RECORD_ID);
        // MAX over a 1/0 CASE yields 1 when at least one answer of the record is REVIEWED.
        sqb.select(ebf.caseWhen(ebf.col(LabelingAnswerTable.STATUS).eq(LabelingAnswer.AnswerStatus.REVIEWED.toString()), 1, 0).max(), isReviewed);

        SelectQueryBuilder joinSqb = joinAnswersWithMetadataDataset(sqb, getMetadataTable(metadataDataset, labelingTask), labelingTask, QueryAst.JoinType.LEFT);
        joinSqb.select(ebf.count("*"), stateCountCol);
        joinSqb.select(
            ebf
                .caseWhen(ebf.col(isReviewed).eq(1), LabelingTaskStats.RecordStatus.REVIEWED.name())
                .caseWhen(ebf.col(countColName).gte(labelingTask.minNbAnnotatorsPerRecord), LabelingTaskStats.RecordStatus.READY_FOR_REVIEW.name())
                .caseWhen(ebf.col(countColName).gt(0), LabelingTaskStats.RecordStatus.PARTIALLY_LABELED.name())
                .caseWhen(LabelingTaskStats.RecordStatus.TO_LABEL.name()),
            stateCol
        );
        // Grouping by the computed state turns per-record rows into one count per status.
        joinSqb.group(ebf.col(stateCol));

        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            ResultSet rs = context.execute(joinSqb, getDialect());
            while (rs.next()) {
                stats.globalRecordsStat.perRecordStatusCount.put(LabelingTaskStats.RecordStatus.valueOf(rs.getString(stateCol)), rs.getLong(stateCountCol));
            }
        }
        // INVALID is not found by the query; it comes from the load, as rows read minus rows kept.
        if (metadataTableCacheItem != null)
            stats.globalRecordsStat.perRecordStatusCount.put(LabelingTaskStats.RecordStatus.INVALID, metadataTableCacheItem.loadResult.getInvalidRows());
    }

    /**
     * Each grouped column is both selected and grouped, with the row count under the given alias,
     * restricted to the task's answers.
     */
    private SelectQueryBuilder getAnswersGroupedBy(LabelingTask labelingTask, String countColumnName, String... groupedByCols) {
        SelectQueryBuilder sqb = new SelectQueryBuilder();

        for (String groupedByCol: groupedByCols) {
            sqb.select(ebf.col(groupedByCol));
            sqb.group(ebf.col(groupedByCol));
        }
        sqb.select(ebf.count("*"), countColumnName);
        sqb.from(getAnswersTable());
        matchLabelingTask(labelingTask.projectKey, labelingTask.id, sqb);

        return sqb;
    }

    /**
     * Builds the page of records the current user may still annotate. The subquery lists records
     * to exclude: those with enough annotations, those already answered by this user, and those
     * with a reviewed answer. Remaining metadata rows are ordered by id and, when currentRecordId
     * is given, start strictly after it, so passing the last id of one page fetches the next.
     */
    private SelectQueryBuilder createNotYetAnnotatedRecordsQuery(LabelingTask labelingTask, Dataset metadataDataset, String userId, int nRows, @Nullable String currentRecordId) throws Exception {
        SelectQueryBuilder answersSqb = new SelectQueryBuilder();
        answersSqb.select(LabelingAnswerTable.RECORD_ID);
        answersSqb.from(getAnswersTable());
        matchLabelingTask(labelingTask.projectKey, labelingTask.id, answersSqb);

        answersSqb.group(LabelingAnswerTable.RECORD_ID);
        answersSqb.having(
            ebf
                .or(ebf.count("*").gte(labelingTask.minNbAnnotatorsPerRecord),
                    ebf.caseWhen(ebf.col(LabelingAnswerTable.ANNOTATOR_ID).eq(userId), 1, 0).max().eq(1),
                    ebf.caseWhen(ebf.col(LabelingAnswerTable.STATUS).eq(LabelingAnswer.AnswerStatus.REVIEWED.name()), 1, 0).max().eq(1))
        );

        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(getMetadataTable(metadataDataset, labelingTask));
        // The exclusion subquery is rendered to SQL text and embedded as a raw expression inside
        // NOT IN.
        sqb.where(ebf.col(getIdColumnNameInDB(labelingTask)).in(
                ebf.expr(answersSqb.toSQL(getDialect()))
            ).not()
        );
        selectMetadataColumns(sqb, labelingTask, metadataDataset);
        if (currentRecordId != null)
            sqb.where(ebf.col(getIdColumnNameInDB(labelingTask)).gt(currentRecordId));

        sqb.order(getIdColumnNameInDB(labelingTask), QueryAst.OrderType.ASC);
        // The limit is applied in SQL; getLabelingRecordsFromResultSet is also given nRecords as a
        // cap.
        sqb.limit(nRows);

        return sqb;
    }

    /**
     * Joins the metadata table with the given answers subquery, on the record identifier.
     */
    private SelectQueryBuilder joinAnswersWithMetadataDataset(SelectQueryBuilder sqb, QueryAst.TableLike metadataTable, LabelingTask labelingTask, QueryAst.JoinType joinType) {
        SelectQueryBuilder joinSqb = new SelectQueryBuilder();
        final String subQueryAlias = "__dku_joined_with_metadata_dataset";

        joinSqb.from(metadataTable);
        joinSqb.join(sqb, joinType, subQueryAlias).on(ebf.col(metadataTable, getIdColumnNameInDB(labelingTask)).nullUnsafeEq(ebf.col(subQueryAlias, LabelingAnswerTable.RECORD_ID)));
        return joinSqb;
    }

    /**
     * Applied to every answer query so that answers of other tasks or projects in the shared
     * tables are never mixed in.
     */
    private void matchLabelingTask(String projectKey, String labelingTaskId, SelectQueryBuilder answersSqb) {
        answersSqb.where(ebf.col(LabelingAnswerTable.PROJECT_KEY).eq(projectKey));
        answersSqb.where(ebf.col(LabelingAnswerTable.LABELING_TASK_ID).eq(labelingTaskId));
    }

    /**
     * Lists records whose pending-review answers number at least the task's minimum, together with
     * the latest creation time among those answers for ordering. The INNER join drops answers
     * whose record is no longer in the metadata copy.
     */
    private SelectQueryBuilder createAnnotatedButNotReviewedRecordsQuery(LabelingTask labelingTask, Dataset metadataDataset) {
        QueryAst.TableLike metadataTable = getMetadataTable(metadataDataset, labelingTask);
        String lastAnnotationTimeColName = DKU_INTERNAL_COLUMN_PREFIX + "last_annotation_time";

        SelectQueryBuilder answersSqb = new SelectQueryBuilder();
        answersSqb.select(LabelingAnswerTable.RECORD_ID);

        answersSqb.select(ebf.col(LabelingAnswerTable.CREATION_TIME).max(), lastAnnotationTimeColName);
        answersSqb.from(getAnswersTable());
        matchLabelingTask(labelingTask.projectKey, labelingTask.id, answersSqb);

        // Only PENDING_REVIEW answers count here, so a record already reviewed is not listed
        // however many answers it has.
        answersSqb.where(ebf.col(LabelingAnswerTable.STATUS).eq(LabelingAnswer.AnswerStatus.PENDING_REVIEW.name()));

        answersSqb.group(LabelingAnswerTable.RECORD_ID);
        answersSqb.having(ebf.count("*").gte(labelingTask.minNbAnnotatorsPerRecord));

        SelectQueryBuilder joinSqb = joinAnswersWithMetadataDataset(answersSqb, metadataTable, labelingTask, QueryAst.JoinType.INNER);
        selectMetadataColumns(joinSqb, labelingTask, metadataDataset);
        joinSqb.order(lastAnnotationTimeColName, QueryAst.OrderType.ASC); // We want to get the oldest ones first

        return joinSqb;
    }


    /**
     * With a metadata dataset, the metadata copy is loaded first and the INNER join keeps only
     * answers whose record still exists in it; with null, no load and no join happen.
     */
    private SelectQueryBuilder createListAllAnswersForLabelingTaskQuery(AuthCtx authCtx, LabelingTask labelingTask, QueryAst.TableLike answersTable, @Nullable Dataset metadataDataset) throws Exception {
        SelectQueryBuilder sqb = new SelectQueryBuilder();

        sqb.from(answersTable);
        if (metadataDataset != null) {
            loadMetadataToInternalDbIfNeeded_NT(authCtx, labelingTask, metadataDataset);
            QueryAst.TableLike metadataDatasetTable = getMetadataTable(metadataDataset, labelingTask);
            sqb.join(metadataDatasetTable, QueryAst.JoinType.INNER).on(ebf.col(answersTable, LabelingAnswerTable.RECORD_ID).nullUnsafeEq(ebf.col(metadataDatasetTable, getIdColumnNameInDB(labelingTask))));
        }
        matchLabelingTask(labelingTask.projectKey, labelingTask.id, sqb);

        return sqb;
    }
    private SelectQueryBuilder createListAllAnswersForLabelingTaskQuery(AuthCtx authCtx, LabelingTask labelingTask, @Nullable Dataset metadataDataset) throws Exception {
        return createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask, getAnswersTable(), metadataDataset);
    }
    private SelectQueryBuilder createListAllVerifiedAnswersForLabelingTaskQuery(AuthCtx authCtx, LabelingTask labelingTask, @Nullable Dataset metadataDataset) throws Exception {
        return createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask, getVerifiedAnswersTable(), metadataDataset);
    }
    private SelectQueryBuilder createListAllAnswersForLabelingTaskQuery(AuthCtx authCtx, LabelingTask labelingTask) throws Exception {
        return createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask, null);
    }
    /**
     * Filters on the unqualified RECORD_ID column; this builder is reached without the metadata
     * join, so the name refers to the answers table only.
     */
    private SelectQueryBuilder createListAllAnswersQuery(AuthCtx authCtx, LabelingTask labelingTask, String recordId) throws Exception {
        SelectQueryBuilder sqb = createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask);
        sqb.where(ebf.col(LabelingAnswerTable.RECORD_ID).eq(recordId));
        return sqb;
    }

    private SelectQueryBuilder createListNotReviewedQuery(AuthCtx authCtx, LabelingTask labelingTask, String recordId) throws Exception {
        SelectQueryBuilder sqb = createListAllAnswersQuery(authCtx, labelingTask, recordId);
        sqb.where(ebf.col(LabelingAnswerTable.STATUS).eq(LabelingAnswer.AnswerStatus.PENDING_REVIEW.name()));
        return sqb;
    }

    private SelectQueryBuilder createListVerifiedQuery(AuthCtx authCtx, LabelingTask labelingTask, String recordId) throws Exception {
        // Passing null skips the metadata join, so a verified answer is found even if its record
        // left the metadata dataset.
        SelectQueryBuilder sqb = createListAllVerifiedAnswersForLabelingTaskQuery(authCtx, labelingTask, null);
        sqb.where(ebf.col(LabelingAnswerTable.RECORD_ID).eq(recordId));
        return sqb;
    }

    public List<LabelingAnswer> listAll(AuthCtx authCtx, LabelingTask labelingTask, String recordId) throws Exception {
        return getLabelingAnswersFromDB(createListAllAnswersQuery(authCtx, labelingTask, recordId));
    }

    public List<LabelingAnswer> listNotReviewed(AuthCtx authCtx, LabelingTask labelingTask, String recordId) throws Exception {
        return getLabelingAnswersFromDB(createListNotReviewedQuery(authCtx, labelingTask, recordId));
    }

    /**
     * The verified table key holds at most one row per record, so more than one result cannot come
     * from the table's key.
     */
    public Optional<VerifiedLabelingAnswer> getVerified(AuthCtx authCtx, LabelingTask labelingTask, String recordId) throws Exception {
        List<VerifiedLabelingAnswer> verifiedAnswers = getVerifiedAnswersFromDB(createListVerifiedQuery(authCtx, labelingTask, recordId));
        assert verifiedAnswers.size() <= 1;
        return (verifiedAnswers.size() == 1) ? Optional.of(verifiedAnswers.get(0)) : Optional.empty();
    }

    /**
     * Skips the metadata load and join, so it also returns answers for records removed from the
     * metadata dataset.
     */
    public List<LabelingAnswer> listAllNoCheckMetadata(AuthCtx authCtx, LabelingTask labelingTask) throws Exception {
        return getLabelingAnswersFromDB(createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask));
    }

    public List<VerifiedLabelingAnswer> listAllVerifiedNoCheckMetadata(AuthCtx authCtx, LabelingTask labelingTask) throws Exception {
        return getVerifiedAnswersFromDB(createListAllVerifiedAnswersForLabelingTaskQuery(authCtx, labelingTask, null));
    }

    private List<LabelingAnswer> getLabelingAnswersFromDB(SelectQueryBuilder sqb) throws Exception {
        return new LabelingAnswersFetcher().getAnswersFromDB(sqb);
    }
    private List<VerifiedLabelingAnswer> getVerifiedAnswersFromDB(SelectQueryBuilder sqb) throws Exception {
        return new VerifiedAnswersFetcher().getAnswersFromDB(sqb);
    }

    /**
     * Goes through the metadata join, which getAnswersWithOutputDataFromDB needs to select the
     * data and prelabel columns.
     */
    private List<LabelingAnswerCRUDService.VerifiedLabelingAnswerWithOutputData> getVerifiedAnswersWithOutputDataFromDB(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        SelectQueryBuilder query = createListAllVerifiedAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset);
        return new VerifiedAnswersFetcher().getAnswersWithOutputDataFromDB(labelingTask, query, metadataDataset);
    }

    private List<LabelingAnswerCRUDService.LabelingAnswerWithOutputData> getLabelingAnswersWithOutputDataFromDB(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        SelectQueryBuilder query = createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset);
        return new LabelingAnswersFetcher().getAnswersWithOutputDataFromDB(labelingTask, query, metadataDataset);
    }

    /**
     * Returns distinct annotator ids, sorted, among answers whose record still exists in the
     * metadata copy.
     */
    public List<String> listAnnotatorIds(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        List<String> annotators = new ArrayList<>();
        SelectQueryBuilder sqb = createAnnotatorsQuery(authCtx, labelingTask, metadataDataset);
        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            ResultSet rs = context.execute(sqb, getDialect());
            while (rs.next())
                annotators.add(rs.getString(LabelingAnswerTable.ANNOTATOR_ID));
        }
        return annotators;
    }

    private SelectQueryBuilder createAnnotatorsQuery(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.select(LabelingAnswerTable.ANNOTATOR_ID);
        sqb.selectDistinct();

        // The task's answer query is used as a derived table so DISTINCT applies to the annotator
        // ids of the joined rows.
        sqb.from(createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset), "labeling_task_answers");
        sqb.order(LabelingAnswerTable.ANNOTATOR_ID);

        return sqb;
    }

    /**
     * Returns the current user's own answer for the record, taken as the first matching row, or
     * null when there is none.
     */
    public @Nullable LabelingAnswer getAnnotationForPathFromAnnotator(AuthCtx authCtx, LabelingTask labelingTask, String recordId) throws Exception {
        SelectQueryBuilder sqb = createListAllAnswersQuery(authCtx, labelingTask, recordId);
        sqb.where(ebf.col(LabelingAnswerTable.ANNOTATOR_ID).eq(authCtx.getIdentifier()));
        return new LabelingAnswersFetcher().getFirstAnswerFromDB(sqb).orElse(null);
    }

    /**
     * Loads the metadata copy if needed, then returns up to nRecords records the caller has not
     * answered, for keyset pagination after currentRecordId.
     */
    public synchronized List<LabelingRecord> getNextRecordsToAnnotate_NT(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, int nRecords, @Nullable String currentRecordId) throws Exception {
        logger.info("Joining metadata and internal answer db");
        loadMetadataToInternalDbIfNeeded_NT(authCtx, labelingTask, metadataDataset);
        SelectQueryBuilder query = createNotYetAnnotatedRecordsQuery(labelingTask, metadataDataset, authCtx.getIdentifier(), nRecords, currentRecordId);

        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            ResultSet rs = context.execute(query, getDialect());
            return getLabelingRecordsFromResultSet(rs, labelingTask, metadataDataset, nRecords);
        }
    }

    /**
     * VERIFIED_ONLY returns verified answers; ALL returns verified answers first, followed by the
     * plain answers, both joined with the metadata copy.
     */
    @SuppressWarnings("unchecked")
    public List<? extends LabelingAnswerCRUDService.BaseLabelingAnswerWithOutputData<? extends BaseLabelingAnswer>> listAllForLabelsDataset(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, LabelsDatasetParams.View view) throws Exception {
        switch (view) {
            case VERIFIED_ONLY:
                return getVerifiedAnswersWithOutputDataFromDB(authCtx, labelingTask, metadataDataset);
            case ALL:
                return Stream.concat(
                    getVerifiedAnswersWithOutputDataFromDB(authCtx, labelingTask, metadataDataset).stream(),
                    getLabelingAnswersWithOutputDataFromDB(authCtx, labelingTask, metadataDataset).stream()
                ).collect(Collectors.toList());
            default:
                throw new IllegalArgumentException("Unreachable");
        }
    }

    /**
     * Counts the rows of any query by wrapping it as a derived table; stays 0 if no row comes
     * back.
     */
    private long countQuery(SelectQueryBuilder sqb) throws Exception {
        long count = 0;
        String countColumn = DKU_INTERNAL_COLUMN_PREFIX + "count";
        SelectQueryBuilder countSqb = new SelectQueryBuilder();
        countSqb.select(ebf.count("*"), countColumn);
        countSqb.from(sqb, "query_to_count");

        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            ResultSet rs = context.execute(countSqb, getDialect());
            if (rs.next())
                count += rs.getLong(countColumn);
        }
        return count;
    }

    /**
     * For ALL, the two tables are counted separately and summed, matching the concatenation done
     * by listAllForLabelsDataset.
     */
    public long countAllForLabelsDataset(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, LabelsDatasetParams.View view) throws Exception {
        switch (view) {
            case VERIFIED_ONLY:
                return countQuery(createListAllVerifiedAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset));
            case ALL:
                return countQuery(createListAllVerifiedAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset)) +
                       countQuery(createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset));
            default:
                throw new IllegalArgumentException("Unreachable");
        }
    }

    /**
     * Returns the greatest LAST_UPDATE_TIME of the query's rows, or 0 when it has none, by sorting
     * descending and keeping one row.
     */
    long getLastUpdate(SelectQueryBuilder sqb) throws Exception {
        SelectQueryBuilder lastUpdatedSqb = new SelectQueryBuilder();
        lastUpdatedSqb.select(LabelingAnswerTable.LAST_UPDATE_TIME);
        lastUpdatedSqb.from(sqb, "answers");
        lastUpdatedSqb.order(LabelingAnswerTable.LAST_UPDATE_TIME, QueryAst.OrderType.DESC);
        lastUpdatedSqb.limit(1);

        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            ResultSet rs = context.execute(lastUpdatedSqb, getDialect());
            if (!rs.next())
                return 0;
            return rs.getLong(LabelingAnswerTable.LAST_UPDATE_TIME);
        }
    }

    /**
     * For ALL, the later of the two tables' last update times is returned; an empty table
     * contributes 0.
     */
    public long getLastUpdateForLabelsDataset(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, LabelsDatasetParams.View view) throws Exception {
        switch (view) {
            case VERIFIED_ONLY:
                return getLastUpdate(createListAllVerifiedAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset));
            case ALL:
                return Math.max(
                    getLastUpdate(createListAllVerifiedAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset)),
                    getLastUpdate(createListAllAnswersForLabelingTaskQuery(authCtx, labelingTask, metadataDataset))
                );
            default:
                throw new IllegalArgumentException("Unreachable");
        }
    }


    /**
     * Cached result of one metadata load. modificationDate is the build end time the load was
     * based on, or -1 for datasets that are not managed. It is also the type parsed from JSON when
     * the load runs through intercom.
     */
    public static class MetadataDatasetLoadStatus {
        final long modificationDate;
        final MetadataDatasetLoadResult loadResult;
        private MetadataDatasetLoadStatus(long modificationDate, MetadataDatasetLoadResult loadResult) {
            this.modificationDate = modificationDate;
            this.loadResult = loadResult;
        }
    }

    /**
     * totalRows counts every row read and filteredRows the rows kept; with 1,000 read and 990
     * kept, getInvalidRows gives 10. invalidPrelabels counts kept rows whose prelabel could not be
     * parsed, and firstPrelabelError holds only the first such message.
     */
    private static class MetadataDatasetLoadResult {
        long totalRows = 0;
        long filteredRows = 0;
        long invalidPrelabels = 0;
        String firstPrelabelError;

        long getInvalidRows() {
            return totalRows - filteredRows;
        }
    }

    /**
     * Per metadata table id, the number of invalidations so far. A load stores its status only if
     * this number did not change while it ran, so an invalidation during a load prevents caching a
     * stale result.
     */
    private final ConcurrentHashMap<String, AtomicInteger> metadataDatasetsInvalidateCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, MetadataDatasetLoadStatus> metadataDatasetsLoadStatuses = new ConcurrentHashMap<>();

    /**
     * Not synchronized, so it can run while a load is in progress; bumping the counter is what
     * stops that load from caching its result.
     */
    public void invalidateMetadataTableCache(LabelingTask labelingTask, Dataset metadataDataset) {
        logger.info("Invalidate table cache for Labeling task: id=" + labelingTask.id + ", projectKey=" + labelingTask.projectKey);
        String metadataTableUniqueId = getMetadataTableUniqueId(metadataDataset, labelingTask);
        metadataDatasetsInvalidateCounter.computeIfAbsent(metadataTableUniqueId, k -> new AtomicInteger(0)).incrementAndGet();
        metadataDatasetsLoadStatuses.remove(metadataTableUniqueId);
    }

    /**
     * Checks the task, then acts by process: the backend loads locally, the FEK forwards the call
     * to the backend on the port from DKU_BACKEND_PORT with the caller's identifier, the JEK
     * forwards it with a single-use API ticket, and containerized jobs are refused. Any other
     * context throws after the switch.
     */
    public synchronized MetadataDatasetLoadStatus loadMetadataToInternalDbIfNeeded_NT(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        labelingTask.checkMinimalPreconditions();
        switch (ClusterSelector.getContext()) {
            case BACKEND:
                return _backendOnlyLoadMetadataToInternalDbIfNeeded_NT(authCtx, labelingTask, metadataDataset);
            case FEK:
                int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
                try (LocalPrivilegedIntercomAPIClient apiClient = new LocalPrivilegedIntercomAPIClient(backendPort)) {
                    return apiClient.postFormToJSON("/dip/api/pintercom/labeling/load-metadata-if-needed",
                        MetadataDatasetLoadStatus.class,
                        "projectKey", labelingTask.projectKey,
                        "labelingTaskId", labelingTask.id,
                        "authCtxIdentifier", authCtx.getIdentifier()
                    );
                }
            case JEK:
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);

                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                    return apiClient.postFormToJSON("/dip/api/tintercom/labeling/load-metadata-if-needed",
                        MetadataDatasetLoadStatus.class,
                        "projectKey", labelingTask.projectKey,
                        "labelingTaskId", labelingTask.id
                    );
                }
            case CDE:
                throw new UnsupportedOperationException("Cannot handle labeling tasks from containerized jobs");
        }
        throw new IllegalArgumentException("Cannot call this function from process: " + ClusterSelector.getContext());
    }

    /**
     * The counter is read before loading and compared again after, so an invalidation that happens
     * meanwhile keeps the new status out of the cache.
     */
    private synchronized MetadataDatasetLoadStatus _backendOnlyLoadMetadataToInternalDbIfNeeded_NT(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        String metadataDatasetTableId = getMetadataTableUniqueId(metadataDataset, labelingTask);
        int metadataDatasetsLoadCounter = metadataDatasetsInvalidateCounter.computeIfAbsent(metadataDatasetTableId, k -> new AtomicInteger(0)).get();
        // A dataset that is not managed has no build date to check, so its first loaded copy is
        // reused until invalidateMetadataTableCache is called.
        if (!metadataDataset.isManaged()) {
            MetadataDatasetLoadStatus metadataDatasetLoadStatus = metadataDatasetsLoadStatuses.get(metadataDatasetTableId);
            if (metadataDatasetLoadStatus != null) {
                logger.info("Metadata dataset not-managed and table already cached, not reloading it into internal DB");
                return metadataDatasetLoadStatus;
            }
            MetadataDatasetLoadResult loadResult = loadMetadataToInternalDb_NT(authCtx, labelingTask, metadataDataset);
            MetadataDatasetLoadStatus loadStatus = new MetadataDatasetLoadStatus(-1, loadResult);
            if (metadataDatasetsLoadCounter == metadataDatasetsInvalidateCounter.get(metadataDatasetTableId).get())
                metadataDatasetsLoadStatuses.put(metadataDatasetTableId, loadStatus);

            return loadStatus;
        }
        // A managed dataset with no recorded build gets date 0; later builds then have a larger
        // end time and trigger a reload.
        ReadOnlyJobsInternalDB.DatasetBuild build = jobsDBService.getLatestBuildForDataset(metadataDataset.getProjectKey(), metadataDataset.getName());
        long lastBuildDate = build == null ? 0 : build.buildEndTime;

        MetadataDatasetLoadStatus loadStatus = metadataDatasetsLoadStatuses.get(metadataDatasetTableId);
        boolean needsLoading;
        if (loadStatus == null) {
            logger.info("MetadataDataset not loaded into internal DB, loading it");
            needsLoading = true;
        } else {
            long cachedModificationDate = loadStatus.modificationDate;
            // Reload only when the dataset was built after the cached load. With a cached date of
            // 100 and a latest build ending at 250 the copy is reloaded; with equal dates it is
            // reused.
            if (lastBuildDate > cachedModificationDate) {
                logger.info("MetadataDataset has been rebuilt, reloading it into internal DB");
                needsLoading = true;
            } else {
                logger.info("MetadataDataset already loaded in internal DB, not reloading it");
                needsLoading = false;
            }
        }
        if (needsLoading) {
            // The stale status is removed before loading so that, if the load throws, no outdated
            // status remains cached.
            metadataDatasetsLoadStatuses.remove(metadataDatasetTableId);
            MetadataDatasetLoadResult loadResult = loadMetadataToInternalDb_NT(authCtx, labelingTask, metadataDataset);
            loadStatus = new MetadataDatasetLoadStatus(lastBuildDate, loadResult);

            if (metadataDatasetsLoadCounter == metadataDatasetsInvalidateCounter.get(metadataDatasetTableId).get())
                metadataDatasetsLoadStatuses.put(metadataDatasetTableId, loadStatus);
        }

        return loadStatus;
    }

    /**
     * Writes the metadata copy with the writer matching the internal database, then indexes the id
     * column. The processor collects the row counts and prelabel errors that become the load
     * result.
     */
    private synchronized MetadataDatasetLoadResult loadMetadataToInternalDb_NT(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        long beforeLoading = System.currentTimeMillis();
        SQLUtils.SQLTable table = getMetadataSQLTable(metadataDataset, labelingTask);
        logger.info("Loading metadata dataset into internal db for Labeling task: id=" + labelingTask.id + ", projectKey=" + labelingTask.projectKey + " with name: '" + table.getTable() + "'");

        InternalMetadataRecordProcessor internalMetadataRecordProcessor = new InternalMetadataRecordProcessor(labelingTask);
        if (internalDBConnectionsService.isUsingInternalH2()) {
            logger.info("Loading metadata to h2 internal db");
            loadMetadataToH2(authCtx, labelingTask, metadataDataset, metadataColumnsToLoad(labelingTask, metadataDataset), internalMetadataRecordProcessor);
        } else {
            logger.info("Loading metadata to postgres internal db");
            loadMetadataToPostgres(authCtx, labelingTask, metadataDataset, metadataColumnsToLoad(labelingTask, metadataDataset), internalMetadataRecordProcessor);
        }
        logger.info("Done loading metadata: " + (System.currentTimeMillis() - beforeLoading) + "ms");
        createIndexOnMetadata(labelingTask, metadataDataset);

        return internalMetadataRecordProcessor.getLoadResult();
    }


    private QueryAst.TableLike getAnswersTable() {
        return SelectQueryBuilder.table(resolveTable(LabelingAnswerTable.NAME), LabelingAnswerTable.NAME);
    }
    private QueryAst.TableLike getVerifiedAnswersTable() {
        return SelectQueryBuilder.table(resolveTable(VerifiedLabelingAnswerTable.NAME), VerifiedLabelingAnswerTable.NAME);
    }


    /**
     * Shortens a name longer than maxSize by keeping a prefix and appending "__" plus 8 uppercase
     * hex characters of its md5, so distinct long names stay distinct. With maxSize 63 and a
     * 70-character name, the first 53 characters are kept and the 10-character suffix added,
     * giving 63. A maxSize of 0 or less means no limit; a maxSize under 10 throws.
     */
    static String makeTableNameAcceptable(String baseTableName, int maxSize) {
        if (maxSize > 0 && baseTableName.length() > maxSize) {
            String baseNameHashSuffix = "__" + DigestUtils.md5Hex(baseTableName).substring(0, 8).toUpperCase();
            if (maxSize < baseNameHashSuffix.length())
                throw new IllegalArgumentException("Base table name is too long");
            return  baseTableName.substring(0, maxSize - baseNameHashSuffix.length()) + baseNameHashSuffix;
        }
        return baseTableName;
    }

    /**
     * Also the key of both cache maps, so each project and task pair has one metadata copy and one
     * cache entry.
     */
    private String getMetadataTableUniqueId(Dataset metadataDataset, LabelingTask labelingTask) {
        return metadataDataset.getProjectKey() + "_" + labelingTask.id + "_METADATA";
    }

    /**
     * The resolved table keeps catalog, schema and table kind, and only its name is shortened to
     * the dialect's identifier length.
     */
    private SQLUtils.SQLTable getMetadataSQLTable(Dataset metadataDataset, LabelingTask labelingTask) {
        SQLUtils.SQLTable table = resolveTable(getMetadataTableUniqueId(metadataDataset, labelingTask));

        String acceptableTableName = makeTableNameAcceptable(table.getTable(), getDialect().getIdentifiersMaxLength());
        return new SQLUtils.SQLTable(table.getCatalog(), table.getSchemaNullIfBlank(), acceptableTableName, table.isTrueTable());
    }

    private QueryAst.TableLike getMetadataTable(Dataset metadataDataset, LabelingTask labelingTask) {
        SQLUtils.SQLTable sqlTable = getMetadataSQLTable(metadataDataset, labelingTask);
        return SelectQueryBuilder.table(sqlTable, sqlTable.getTable());
    }

    /**
     * Writes the metadata through a dataset descriptor that points at the internal PostgreSQL
     * table, forcing the handler onto the internal connection. The processor sits between the
     * dataset pusher and the writer, so each row is filtered and enriched before being written.
     * The writer is opened in OVERWRITE mode, so a reload replaces the previous rows.
     */
    private void loadMetadataToPostgres(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, List<String> columnsToLoad, InternalMetadataRecordProcessor internalMetadataRecordProcessor) throws Exception {
        StreamColumnFactory cf = new StreamColumnFactory();

        // Fake dataset pointing to the metadata table in the internal postgres DB.
        Dataset fakeDataset = createFakePostgreSQLDataset(metadataDataset, labelingTask, columnsToLoad, internalMetadataRecordProcessor);

        try (DSSDBConnection ac = acquireConnection()) {
            AbstractSQLDatasetHandler handler = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, fakeDataset);
            handler.forceDSSConnection(ac.getConn().getConnectionData().getConnection());
            Output output = handler.buildOutput(Partition.newNP(), 0, 1, new WarningsContext());
            OutputWriter outputWriter = output.getWriter(Output.WriteMode.OVERWRITE);
            // The order matters: the writer is initialized before the processor gets the column
            // factory and the writer as downstream, and lastRowEmitted is called only after the
            // push finishes.
            try {
                outputWriter.init(cf);
                internalMetadataRecordProcessor.withColumnFactory(cf);
                internalMetadataRecordProcessor.setDownstream(outputWriter);
                UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, metadataDataset, internalMetadataRecordProcessor, cf, new StreamRowFactory());
                pusher.setDatasetSelection(StreamableDatasetSelection.full());
                pusher.push();
                outputWriter.lastRowEmitted();
            } catch (Throwable e) {
                logger.error("Failed to load metadata in postgresql DB", e);
                outputWriter.cancel();
                throw e;
            }
        }
    }

    /**
     * Loads through the H2 loader into the metadata table, using a temporary folder that is
     * deleted when the block ends; the random suffix keeps concurrent loads from sharing a folder.
     */
    private void loadMetadataToH2(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, List<String> columnsToLoad, InternalMetadataRecordProcessor internalMetadataRecordProcessor) throws Exception {
        try (DSSDBConnection ac = acquireConnection();
             AutoDelete intermediateFilesFolder = FlowJobUtils.getTmpFolder("internal-to-sql", SecretKeyGenerator.generate(8))) {
            SQLConnectionProvider.SQLConnectionWrapper conn = ac.getConn();

            DatasetToH2ConnectionLoader internalDBLoader = new DatasetToH2ConnectionLoader(
                authCtx,
                new WarningsContext(),
                labelingTask.projectKey,
                conn,
                new H2SQLDialect(),
                intermediateFilesFolder
            );

            internalDBLoader.loadInDB(metadataDataset, StreamableDatasetSelection.full(), getMetadataSQLTable(metadataDataset, labelingTask).getTable(), columnsToLoad, internalMetadataRecordProcessor);
        } catch (Throwable e) {
            logger.error("Failed to load metadata in H2 DB", e);
            throw e;
        }
    }

    /**
     * Filter and column adder placed between the source dataset and the metadata table. It drops
     * rows without a usable id or data, normalizes prelabels to JSON, adds the generated id and
     * the invalid-prelabel flag, and counts rows for the load result. withColumnFactory must run
     * before the first emitRow, since the columns it resolves are used there.
     */
    public class InternalMetadataRecordProcessor extends ColumnAdderFilteringProcessorOutput {
        private final LabelingTask labelingTask;
        private final boolean needsGeneratedId;

        private Column idColumn;
        private @Nullable Column dataColumn;
        private @Nullable Column preLabelColumn;
        private @Nullable Column generatedIdColumn;
        private @Nullable Column invalidPreLabelColumn;

        private final MetadataDatasetLoadResult result = new MetadataDatasetLoadResult();
        private static final int MAX_CHARACTERS = 30;

        public InternalMetadataRecordProcessor(LabelingTask labelingTask) {
            this.labelingTask = labelingTask;
            this.needsGeneratedId = LabelingInternalDBService.this.needGeneratedIDColumn(labelingTask);
        }

        /**
         * When ids are generated, an empty id column is allowed because the id comes from the data
         * text; a task with a data column rejects rows whose data is null or empty.
         */
        private boolean isValidRecord(Row row) {
            if (!needsGeneratedId && Strings.isNullOrEmpty(row.get(idColumn)))
                return false;
            if (dataColumn != null && Strings.isNullOrEmpty(row.get(dataColumn)))
                return false;

            return true;
        }

        /**
         * An empty prelabel becomes null and counts as valid. Otherwise it is parsed into the
         * label type of the task and stored back as JSON; on failure the count is raised, only the
         * first error is kept and logged, the prelabel is set to null and false is returned.
         */
        private boolean adaptPreLabel(Row row) {
            String rawPreLabel = row.get(preLabelColumn);
            if (Strings.isNullOrEmpty(rawPreLabel)) {
                row.put(preLabelColumn, null);
                return true;
            } else {
                try {
                    Label<?> preLabel = newLabel(labelingTask.type);
                    preLabel.setAnnotations(rawPreLabel);
                    row.put(preLabelColumn, JSON.json(preLabel));
                    return true;
                } catch (Exception e) {
                    result.invalidPrelabels++;
                    if (result.firstPrelabelError == null) {
                        // getRecordIdentifier is used because, for generated ids, the md5 column
                        // has not been filled yet at this point.
                        String errorMessage = e.getMessage() + " (record id: " + getRecordIdentifier(row) + ")";
                        result.firstPrelabelError = errorMessage;
                        logger.warn(errorMessage, e);
                    }
                    row.put(preLabelColumn, null);
                    return false;
                }
            }
        }

        /**
         * Every incoming row raises totalRows, but only valid rows raise filteredRows and reach
         * downstream. A row with a bad prelabel is still kept, with its flag set to true.
         */
        @Override
        public void emitRow(Row row) throws Exception {
            result.totalRows++;
            if (isValidRecord(row)) {
                if (preLabelColumn != null) {
                    boolean successfulImport = adaptPreLabel(row);
                    row.put(invalidPreLabelColumn, !successfulImport);
                }
                if (needsGeneratedId)
                    addGeneratedId(row);
                result.filteredRows++;
                downstream.emitRow(row);
            }
        }

        /**
         * The id is the md5 hex of the data text, so two rows with identical text get the same id;
         * a null text leaves the id column unset.
         */
        private void addGeneratedId(Row row) {
            String text = row.get(dataColumn);
            if (text != null) {
                row.put(generatedIdColumn, DigestUtils.md5Hex(text));
            }
        }

        /**
         * For generated ids the text is shortened to at most 30 characters with an ellipsis, so
         * log and error messages stay short.
         */
        private String getRecordIdentifier(Row row) {
            if (!needsGeneratedId)
                return row.get(idColumn);
            String text = row.get(dataColumn);
            return StringUtils.abbreviate(text, MAX_CHARACTERS);
        }

        /**
         * The generated id and invalid-prelabel columns are resolved only when the task needs
         * them, and stay null otherwise.
         */
        @Override
        public void withColumnFactory(ColumnFactory cf) {
            this.idColumn = cf.column(getIdColumnNameInDB(labelingTask));
            this.dataColumn = Optional.ofNullable(labelingTask.dataColumn()).map(cf::column).orElse(null);
            this.preLabelColumn = Optional.ofNullable(labelingTask.preLabelColumn).map(cf::column).orElse(null);
            this.invalidPreLabelColumn = (preLabelColumn != null) ? cf.column(DKU_INVALID_PRELABEL_COLUMN_NAME) : null;
            if (needsGeneratedId)
                generatedIdColumn = cf.column(DKU_GENERATED_ID_COLUMN_NAME);
        }

        /**
         * Declares the extra columns so the target table gets them: a string id when ids are
         * generated and a boolean flag when the task has a prelabel column.
         */
        @Override
        public List<SchemaColumn> addedColumns() {
            List<SchemaColumn> addedColumns = new ArrayList<>();
            if (needsGeneratedId) {
                addedColumns.add(new SchemaColumn(DKU_GENERATED_ID_COLUMN_NAME, Type.STRING));
            }
            if (labelingTask.preLabelColumn != null){
                addedColumns.add(new SchemaColumn(DKU_INVALID_PRELABEL_COLUMN_NAME, Type.BOOLEAN));
            }

            return addedColumns;
        }

        public MetadataDatasetLoadResult getLoadResult() {
            return result;
        }
    }

    /**
     * Builds, for example, CREATE INDEX ON "schema"."table" ("id" ASC NULLS FIRST), leaving out
     * NULLS FIRST when the dialect does not support it. No index name is given, so the database
     * picks one. It speeds the id lookups, joins and ordering done by the record queries.
     */
    private void createIndexOnMetadata(LabelingTask labelingTask, Dataset metadataDataset) throws Exception {
        SQLUtils.SQLTable metadataTable = getMetadataSQLTable(metadataDataset, labelingTask);
        SQLDialect dialect = getDialect();
        long beforeIndexing = System.currentTimeMillis();
        try (DSSDBConnection ac = acquireConnection()) {
            StringBuilder sqlStringBuilder = new StringBuilder();
            sqlStringBuilder.append("CREATE INDEX ON ");
            sqlStringBuilder.append(dialect.getQuotedTableFullName(metadataTable));
            sqlStringBuilder.append(" (");
            sqlStringBuilder.append(dialect.quoteIdentifier(getIdColumnNameInDB(labelingTask)));
            sqlStringBuilder.append(" ");
            sqlStringBuilder.append("ASC");
            if (dialect.supportsNullsOrdering()) {
                sqlStringBuilder.append(" NULLS FIRST");
            }
            sqlStringBuilder.append(")");
            String sql = sqlStringBuilder.toString();
            logger.info("  Executing SQL: " + sql);
            try (Statement st = ac.createStatement()) {
                st.execute(sql);
            }
            ac.commit();
        }
        logger.info("Done creating index for " + metadataTable.getTable() + ": " + (System.currentTimeMillis() - beforeIndexing) + "ms");
    }


    /**
     * These names live only in the metadata copy, never in the source dataset, which is why
     * metadataColumnsToLoad does not list them.
     */
    private static final String DKU_GENERATED_ID_COLUMN_NAME = "__DKU_GENERATED_ID_COLUMN__";
    private static final String DKU_INVALID_PRELABEL_COLUMN_NAME = "__DKU_INVALID_PRELABEL_COLUMN__";

    /**
     * Every query and row read uses this name, so all code finds ids in the same column whether
     * they are generated or come from the dataset.
     */
    private String getIdColumnNameInDB(LabelingTask task) {
        if (needGeneratedIDColumn(task))
            return DKU_GENERATED_ID_COLUMN_NAME;
        else
            return task.idColumn;
    }

    private boolean needGeneratedIDColumn(LabelingTask task) {
        return task.idColumn == null;
    }

    /**
     * Describes the internal metadata table as a PostgreSQL table dataset: the source schema
     * filtered to the loaded columns, types downcast as for H2, the processor's added columns
     * appended, and the id column forced to STRING. Its name is the source full name plus the task
     * id.
     */
    private Dataset createFakePostgreSQLDataset(Dataset metadataDataset, LabelingTask labelingTask, List<String> columnsToLoad, InternalMetadataRecordProcessor internalMetadataRecordProcessor) throws IOException, DKUSecurityException {
        Dataset fakeDataset = new Dataset();
        fakeDataset.setFullName(metadataDataset.getFullName() + "_" + labelingTask.id);
        Schema schema = metadataDataset.getSchema().filter(columnsToLoad);
        downcastUnsupportedTypes(schema);
        if (internalMetadataRecordProcessor != null) {
            for (SchemaColumn column: internalMetadataRecordProcessor.addedColumns()) {
                schema.addColumn(column);
            }
        }

        String idColumnInDB = getIdColumnNameInDB(labelingTask);
        schema.updateColumn(idColumnInDB, new SchemaColumn(idColumnInDB, Type.STRING)); // In case of "generated IDs", we change the column type to STRING to be sure to hold a MD5
        fakeDataset.setSchema(schema);
        fakeDataset.setType("PostgreSQL");
        PostgreSQLDialect.PostgreSQLDatasetConfig fakeConfig = new PostgreSQLDialect.PostgreSQLDatasetConfig();
        fakeConfig.mode = "table";

        SQLUtils.SQLTable metadataTable = getMetadataSQLTable(metadataDataset, labelingTask);

        fakeConfig.schema = metadataTable.getSchemaNullIfBlank();
        fakeConfig.table = metadataTable.getTable();
        fakeConfig.catalog = metadataTable.getCatalog();
        fakeDataset.setParams(fakeConfig);
        // String column lengths are adjusted after the schema is set on the descriptor; the same
        // schema object is changed.
        new PostgreSQLDialect().fixupExistingStringColumnsMaxLengthsInternalDB(schema);

        return fakeDataset;
    }

    /**
     * Also used by buildExtraColumnInfoList, so the schema used to read extra columns has the same
     * types as the stored copy.
     */
    private void downcastUnsupportedTypes(Schema schema) {
        // Applies the same type downcasting as the H2 connection loader
        schema.getColumns().forEach(column -> column.setType(DatasetToH2ConnectionLoader.downcastToSupportedTypeIfRequired(column.getType())));
    }

    /**
     * A stored status that matches no enum value is rethrown with a message showing the value.
     */
    private LabelingAnswer.AnswerStatus readStatusFromResultSet(ResultSet rs) throws SQLException {
        String status = rs.getString(LabelingAnswerTable.STATUS);
        try {
            return LabelingAnswer.AnswerStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            throw ErrorContext.iaef("Unknown status: %s'", status);
        }
    }


    /**
     * Returns records in the order of recordIds; an id with no row in the metadata copy gives a
     * null entry, and a repeated id gives the same record twice.
     */
    public List<LabelingRecord> getRecords(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, List<String> recordIds) throws Exception {
        loadMetadataToInternalDbIfNeeded_NT(authCtx, labelingTask, metadataDataset);
        SelectQueryBuilder query = new SelectQueryBuilder();
        query.from(getMetadataTable(metadataDataset, labelingTask));
        query.where(ebf.col(getIdColumnNameInDB(labelingTask)).inList(recordIds));

        Map<String, LabelingRecord> records = new HashMap<>();
        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            ResultSet rs = context.execute(query, getDialect());
            for (LabelingRecord record: getLabelingRecordsFromResultSet(rs, labelingTask, metadataDataset)) {
                records.put(record.id, record);
            }
        }

        return recordIds.stream().map(records::get).collect(Collectors.toList());
    }

    /**
     * Returns the first row matching the id, or null when the record is not in the metadata copy.
     */
    public @Nullable LabelingRecord getRecord(AuthCtx authCtx, LabelingTask labelingTask, Dataset metadataDataset, String recordId) throws Exception {
        loadMetadataToInternalDbIfNeeded_NT(authCtx, labelingTask, metadataDataset);
        SelectQueryBuilder query = new SelectQueryBuilder();
        query.from(getMetadataTable(metadataDataset, labelingTask));
        query.where(ebf.col(getIdColumnNameInDB(labelingTask)).eq(recordId));

        try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
            ResultSet rs = context.execute(query, getDialect());
            List<LabelingRecord> recordsFromRs = getLabelingRecordsFromResultSet(rs, labelingTask, metadataDataset);
            if (recordsFromRs.isEmpty())
                return null;
            return recordsFromRs.get(0);
        }
    }

    /**
     * An nRecords of -1 means no limit; otherwise rows are read until nRecords records are built
     * or the rows run out.
     */
    private List<LabelingRecord> getLabelingRecordsFromResultSet(ResultSet rs, LabelingTask labelingTask, Dataset metadataDataset, int nRecords) throws SQLException {
        List<LabelingRecord> records = new ArrayList<>();
        List<ExtraColumnInfo> extraColumnInfoList = buildExtraColumnInfoList(rs, labelingTask, metadataDataset);

        while (rs.next() && (records.size() < nRecords || nRecords == -1)) {
            records.add(labelingRecordFromResultSet(rs, extraColumnInfoList, labelingTask));
        }
        return records;
    }
    private List<LabelingRecord> getLabelingRecordsFromResultSet(ResultSet rs, LabelingTask task, Dataset metadataDataset) throws SQLException {
        return getLabelingRecordsFromResultSet(rs, task, metadataDataset, -1);
    }

    /**
     * Per extra column, the JDBC index and SQL type read once from the result set metadata, reused
     * for every row.
     */
    private static class ExtraColumnInfo {
        final int index;
        final boolean timestampNoTzAsDate;
        final int columnType;
        final SchemaColumn schemaColumn;

        private ExtraColumnInfo(int index, boolean timestampNoTzAsDate, int columnType, SchemaColumn schemaColumn) {
            this.index = index;
            this.timestampNoTzAsDate = timestampNoTzAsDate;
            this.columnType = columnType;
            this.schemaColumn = schemaColumn;
        }
    }

    /**
     * Maps result column names to JDBC indices, then keeps only extra columns present in the
     * dataset schema, logging and skipping the rest. Timestamps without time zone are read as
     * dates only for datasets that are not managed.
     */
    private List<ExtraColumnInfo> buildExtraColumnInfoList(ResultSet rs, LabelingTask task, Dataset metadataDataset) throws SQLException {
        List<ExtraColumnInfo> extraColumnInfoList = new ArrayList<>();


        Schema metadataDatasetSchema = metadataDataset.getSchema().getCopy();
        downcastUnsupportedTypes(metadataDatasetSchema);
        ResultSetMetaData rsmd = rs.getMetaData();

        Map<String, Integer> columnIndices = Maps.newHashMap();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            columnIndices.put(rsmd.getColumnName(i), i);
        }

        for (String extraColumnName : task.extraColumns) {
            SchemaColumn schemaColumn = metadataDatasetSchema.getColumn(extraColumnName);
            if (schemaColumn == null) {
                logger.info("Context column '" + extraColumnName + "' for task id=" + task.id + " cannot be found in metadata dataset, ignoring it");
                continue;
            }
            int columnIndex = columnIndices.get(extraColumnName);
            extraColumnInfoList.add(new ExtraColumnInfo(columnIndex, schemaColumn.timestampNoTzAsDate && !metadataDataset.isManaged(), rsmd.getColumnType(columnIndex), schemaColumn));
        }

        return extraColumnInfoList;
    }


    /**
     * The three classification types share one label class; an unlisted type throws after the
     * switch.
     */
    private Label<?> newLabel(LabelingTask.LabelingTaskType type) {
        switch (type) {
            case IMAGE_CLASSIFICATION:
            case TEXT_CLASSIFICATION:
            case RECORD_CLASSIFICATION:
                return new Label.ClassificationLabel();
            case NAMED_ENTITY_EXTRACTION:
                return new Label.NamedEntityExtractionLabel();
            case OBJECT_DETECTION:
                return new Label.ObjectDetectionLabel();
            case RECORD_FREETEXT:
                return new Label.FreeTextLabel();
        }
        throw new IllegalStateException("Unexpected LabelingTask type: " + type);
    }

    /**
     * Named entity and text classification tasks get text records built from the data column,
     * which requires the task to be a TextLabelingTask; other types only carry the id. Extra
     * column values are converted to strings by the dialect in the JVM's default time zone.
     */
    private LabelingRecord labelingRecordFromResultSet(ResultSet rs, List<ExtraColumnInfo> extraColumnInfoList, LabelingTask task) throws SQLException {
        LabelingRecord record;
        if (task.type == LabelingTask.LabelingTaskType.NAMED_ENTITY_EXTRACTION)
            record = new TokenizedTextLabelingRecord(rs.getString(getIdColumnNameInDB(task)), rs.getString(((TextLabelingTask) task).dataColumn));
        else if (task.type == LabelingTask.LabelingTaskType.TEXT_CLASSIFICATION)
            record = new TextLabelingRecord(rs.getString(getIdColumnNameInDB(task)), rs.getString(((TextLabelingTask) task).dataColumn));
        else
            record = new LabelingRecord(rs.getString(getIdColumnNameInDB(task)));

        SQLDialect dialect = getDialect();
        for (ExtraColumnInfo columnInfo: extraColumnInfoList) {
            String extraColumnValue = dialect.getValueAsDSSString(
                rs,
                columnInfo.columnType,
                columnInfo.index,
                columnInfo.schemaColumn,
                true,
                columnInfo.timestampNoTzAsDate,
                DateTimeZone.getDefault()
            );
            record.extraColumns.put(columnInfo.schemaColumn.getName(), extraColumnValue);

        }

        // The prelabel was stored as JSON by the processor and is parsed back; the flag column
        // exists only when the task has a prelabel column.
        if(task.preLabelColumn != null) {
            record.preLabel = getPreLabelOrNullFromResultSet(rs, task.preLabelColumn).orElse(null);
            record.invalidPreLabel = rs.getBoolean(DKU_INVALID_PRELABEL_COLUMN_NAME);
        }

        return record;
    }

    /**
     * An empty or null stored value yields an empty Optional instead of a parse attempt.
     */
    private Optional<Label<?>> getPreLabelOrNullFromResultSet(ResultSet rs, String preLabelColumn) throws SQLException {
        String preLabelString = rs.getString(preLabelColumn);
        if (!Strings.isNullOrEmpty(preLabelString))
            return Optional.of(JSON.parse(preLabelString, Label.class));
        else
            return Optional.empty();
    }


    /**
     * Selects the loaded columns, the id column when it is the generated one and so not in the
     * list, and the invalid-prelabel flag when the task has prelabels.
     */
    private void selectMetadataColumns(SelectQueryBuilder sqb, LabelingTask task, Dataset metadataDataset) {
        List<String> columns = metadataColumnsToLoad(task, metadataDataset);
        for (String column: columns) {
            sqb.select(column);
        }
        String column = getIdColumnNameInDB(task);
        if (!columns.contains(column)) {
            sqb.select(column);
        }
        if (task.preLabelColumn != null) {
            sqb.select(DKU_INVALID_PRELABEL_COLUMN_NAME);
        }
    }

    /**
     * A set removes duplicates, for instance an extra column that is also the id column. Extra
     * columns missing from the dataset schema are skipped, and the resulting order follows the
     * set, not the task settings.
     */
    private List<String> metadataColumnsToLoad(LabelingTask labelingTask, Dataset metadataDataset) {
        Set<String> columns = new HashSet<>();

        if (labelingTask.idColumn != null)
            columns.add(labelingTask.idColumn);
        if (labelingTask.dataColumn() != null)
            columns.add(labelingTask.dataColumn());
        if (labelingTask.preLabelColumn != null)
            columns.add(labelingTask.preLabelColumn);

        Schema metadataDatasetSchema = metadataDataset.getSchema();
        for (String column: labelingTask.extraColumns) {
            if (!metadataDatasetSchema.hasColumn(column)) {
                logger.info("Metadata dataset for labeling task id=" + labelingTask.id + " does not have column '" + column + "' in its schema, not loading it");
                continue;
            }
            columns.add(column);
        }

        return new ArrayList<>(columns);
    }




    /**
     * Turns result set rows into answers of one table. The table it holds qualifies the "*"
     * selection when metadata columns are added to the same row.
     */
    private abstract class AbstractAnswersFetcher<A extends BaseLabelingAnswer, T extends LabelingAnswerCRUDService.BaseLabelingAnswerWithOutputData<A>> {

        /**
         * Fixed aliases keep the metadata prelabel and data columns from clashing with answer
         * columns of the same name.
         */
        private final static String PRELABEL_COLUMN_ALIAS = "__DKU_PRELABEL__";
        private final static String DATA_COLUMN_ALIAS ="__DKU_DATA__";

        private final QueryAst.TableLike answersTable;

        private AbstractAnswersFetcher(QueryAst.TableLike answersTable) {
            this.answersTable = answersTable;
        }

        /**
         * Collects all rows into a list; consumeAnswersFromDB avoids the list when the caller only
         * needs to aggregate.
         */
        public List<A> getAnswersFromDB(SelectQueryBuilder sqb) throws Exception {
            List<A> answers = new  ArrayList<>();
            consumeAnswersFromDB(sqb, answers::add);
            return answers;
        }

        public void consumeAnswersFromDB(SelectQueryBuilder sqb, Consumer<A> consumer) throws Exception {
            try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
                ResultSet rs = context.execute(sqb, getDialect());
                while (rs.next()) {
                    A answer = newAnswerFromResultSet(rs);
                    consumer.accept(answer);
                }
            }
        }

        public Optional<A> getFirstAnswerFromDB(SelectQueryBuilder sqb) throws Exception {
            try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
                ResultSet rs = context.execute(sqb, getDialect());
                if (rs.next()) {
                    return Optional.of(newAnswerFromResultSet(rs));
                } else {
                    return Optional.empty();
                }
            }
        }

        /**
         * The query must already join the metadata table, as built with a non-null metadata
         * dataset, because the prelabel and data columns are selected from it.
         */
        public List<T> getAnswersWithOutputDataFromDB(LabelingTask labelingTask, SelectQueryBuilder sqb, Dataset metadataDataset) throws Exception {
            sqb.select(ebf.col(answersTable, "*"));

            QueryAst.TableLike metadataTable = getMetadataTable(metadataDataset, labelingTask);
            if (labelingTask.preLabelColumn != null) {
                sqb.select(ebf.col(metadataTable, labelingTask.preLabelColumn), PRELABEL_COLUMN_ALIAS);
            }
            if (labelingTask.dataColumn() != null) {
                sqb.select(ebf.col(metadataTable, labelingTask.dataColumn()), DATA_COLUMN_ALIAS);
            }

            List<T> answers = new ArrayList<>();
            try (SingleStatementQueryExecutionContext context = new SingleStatementQueryExecutionContext()) {
                ResultSet rs = context.execute(sqb, getDialect());
                while (rs.next()) {
                    T answerWithOutputData = newAnswerWithOutputData();
                    answerWithOutputData.answer = newAnswerFromResultSet(rs);
                    fillOutputDataFromResultSet(labelingTask, rs, answerWithOutputData);
                    answers.add(answerWithOutputData);
                }
            }
            return answers;
        }

        protected abstract A newAnswerFromResultSet(ResultSet rs) throws SQLException;
        protected abstract T newAnswerWithOutputData();
        /**
         * Fills the data text and the parsed prelabel from the aliased columns, leaving the
         * prelabel unset when it is empty.
         */
        protected void fillOutputDataFromResultSet(LabelingTask labelingTask, ResultSet rs, T labelingAnswerWithOutputData) throws SQLException {
            if (labelingTask.dataColumn() != null) {
                labelingAnswerWithOutputData.data = rs.getString(DATA_COLUMN_ALIAS);
            }
            if (labelingTask.preLabelColumn != null) {
                String preLabel = rs.getString(PRELABEL_COLUMN_ALIAS);
                if (!Strings.isNullOrEmpty(preLabel)) {
                    labelingAnswerWithOutputData.preLabel = JSON.parse(preLabel, Label.class);
                }
            }
        }

        /**
         * Column names come from LabelingAnswerTable but belong to the shared base set, so this
         * reads rows of either table.
         */
        protected void fillBaseAnswerFromResultSet(BaseLabelingAnswer answer, ResultSet rs) throws SQLException {
            answer.projectKey = rs.getString(LabelingAnswerTable.PROJECT_KEY);
            answer.labelingTaskId = rs.getString(LabelingAnswerTable.LABELING_TASK_ID);
            answer.label = JSON.parse(rs.getString(LabelingAnswerTable.LABEL), Label.class);
            answer.recordId = rs.getString(LabelingAnswerTable.RECORD_ID);
            answer.creationTime = rs.getLong(LabelingAnswerTable.CREATION_TIME);
            answer.lastUpdateTime = rs.getLong(LabelingAnswerTable.LAST_UPDATE_TIME);
            answer.reviewer = rs.getString(LabelingAnswerTable.REVIEWER_ID);
        }
    }

    /**
     * Reads rows of the verified table, which only holds the common columns.
     */
    private class VerifiedAnswersFetcher extends AbstractAnswersFetcher<VerifiedLabelingAnswer, LabelingAnswerCRUDService.VerifiedLabelingAnswerWithOutputData> {
        private VerifiedAnswersFetcher() {
            super(getVerifiedAnswersTable());
        }

        @Override
        protected VerifiedLabelingAnswer newAnswerFromResultSet(ResultSet rs) throws SQLException {
            VerifiedLabelingAnswer res = new VerifiedLabelingAnswer();
            fillBaseAnswerFromResultSet(res, rs);
            return res;
        }

        @Override
        protected LabelingAnswerCRUDService.VerifiedLabelingAnswerWithOutputData newAnswerWithOutputData() {
            return new LabelingAnswerCRUDService.VerifiedLabelingAnswerWithOutputData();
        }
    }

    /**
     * Adds annotator, review time, status and verified label on top of the common columns.
     */
    private class LabelingAnswersFetcher extends AbstractAnswersFetcher<LabelingAnswer, LabelingAnswerCRUDService.LabelingAnswerWithOutputData> {
        private LabelingAnswersFetcher() {
            super(getAnswersTable());
        }

        @Override
        protected LabelingAnswer newAnswerFromResultSet(ResultSet rs) throws SQLException {
            LabelingAnswer res = new LabelingAnswer();
            fillBaseAnswerFromResultSet(res, rs);

            res.annotatorId = rs.getString(LabelingAnswerTable.ANNOTATOR_ID);
            // JDBC getLong returns 0 for SQL NULL, so wasNull is checked to keep a NULL review time as null.
            long reviewTime = rs.getLong(LabelingAnswerTable.REVIEW_TIME);
            res.reviewTime = rs.wasNull() ? null : reviewTime;
            res.status = readStatusFromResultSet(rs);

            // A SQL NULL verified label stays null instead of being parsed.
            String verifiedLabelStr = rs.getString(LabelingAnswerTable.VERIFIED_LABEL);
            res.verifiedLabel = (verifiedLabelStr != null) ? JSON.parse(verifiedLabelStr, VerifiedLabel.class) : null;
            return res;
        }

        @Override
        protected LabelingAnswerCRUDService.LabelingAnswerWithOutputData newAnswerWithOutputData() {
            return new LabelingAnswerCRUDService.LabelingAnswerWithOutputData();
        }
    }

    /**
     * Static, so the inner classes can use it even though it is declared last.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.labeling.internal-db.service");
}
