/*
 * Keeps usage statistics for projects and connections in a dedicated internal SQL database. The
 * statistics are commit analyses, the last analyzed commit time per project, connection tasks,
 * user presence per hour and project saves per hour. Callers write through prepared inserts and
 * upserts. Reads run grouped aggregate queries, and the rows they return are folded into daily
 * time series, an hour-by-weekday matrix or per-user and per-type lists. `init` runs `create`,
 * which reaches `initDB` to build or migrate the schema. All times are epoch milliseconds in
 * BIGINT columns, and SQL derives days and hours from them; two caches hold derived values for an
 * hour.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.activity.ConnectionTasksService.ConnectionTaskType;
import com.daltetra.dip.activity.ConnectionTasksService.PerProjectDataPoint;
import com.daltetra.dip.activity.ConnectionTasksService.PerTypeDataPoint;
import com.daltetra.dip.activity.ConnectionTasksService.PerUserDataPoint;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.dss.LongDataMatrix;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.CreateTableQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryAst.OrderType;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.sql.queries.UpsertQueryBuilder;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.LazyHashMap;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean and calls `init` after construction, so the tables exist before any
 * store or query method runs. Every public method opens its own connection and releases it through
 * try-with-resources, even when an exception is thrown.
 */
@Service
public class DSSUsageStatsInternalDB extends AbstractDSSDBService implements IDSSUsageStatsInternalDB {

    private static final String DB_NAME = "dss_usage";
    public static final int SCHEMA_VERSION = 3;
    private static final int CACHE_EXPIRES = 3600; //1h
    private static final String TIMESTAMP_COLUMN = "TIMESTAMP";
    private static final String AUTHOR_COLUMN = "AUTHOR";
    private static final String ADDED_LINES_COLUMN = "ADDED_LINES";
    private static final String REMOVED_LINES_COLUMN = "REMOVED_LINES";
    private static final String PROJECT_KEY_COLUMN = "PROJECT_KEY";
    private static final String COMMIT_ID_COLUMN = "COMMIT_ID";
    private static final String DAY_COLUMN = "DAY";
    private static final String COUNT_COLUMN = "COUNT";
    private static final String HOUR_COLUMN = "HOUR";
    private static final String TIME_COLUMN = "TIME";
    private static final String PRESENCE_COLUMN = "PRESENCE";
    private static final String NB_DISTINCT_HOURS_COLUMN = "NB_DISTINCT_HOURS";
    private static final String NB_COMMITS_COLUMN = "NB_COMMITS";
    private static final String USER_COLUMN = "USER";
    private static final String TASK_TYPE_COLUMN = "TASK_TYPE";
    private static final String START_TIME_COLUMN = "START_TIME";
    private static final String END_TIME_COLUMN = "END_TIME";
    private static final String CONNECTION_COLUMN = "CONNECTION";
    private static final String TASK_DATA_COLUMN = "TASK_DATA";
    /**
     * One shared expression factory builds every column reference, constant, aggregate and
     * parameter placeholder used in the queries below; each placeholder it creates is bound later
     * by its position with `setString` or `setLong`.
     */
    private static final ExpressionBuilderFactory EBF =  new ExpressionBuilderFactory();


    /**
     * The following queries are generated once as constants
     */
    private final String storeUserPresences =
            InsertQueryBuilder.insertInto(resolveTable(userPresenceHistoryTable)).addColumns(userPresenceHistoryColumns).toSQL(getDialect());
    /**
     * Upsert keyed on all three columns of the table, so a second save by the same user on the
     * same project in the same hour hits the existing key instead of adding a row; the hour
     * readers below count distinct hours, not rows.
     */
    private final String storeProjectSave =
            UpsertQueryBuilder.into(resolveTable(projectSavesByHourTable)).addColumns(projectSavesByHourColumns).addKeyColumns(projectSavesByHourIndex).toSQL(getDialect());
    /**
     * Upsert keyed on (PROJECT_KEY, COMMIT_ID): storing a commit that is already present updates
     * its row instead of duplicating it, so analyzing a commit twice gives one row.
     */
    private final String storeCommitsAnalysis =
            UpsertQueryBuilder.into(resolveTable(commitStatsTable)).addColumns(commitStatsColumns).addKeyColumns(commitStatsIndex).toSQL(getDialect());
    /**
     * Keyed on PROJECT_KEY alone, so each project keeps exactly one last-analyzed timestamp,
     * overwritten on every call to `storeCommitsAnalysis`.
     */
    private final String updateLastAnalyzedCommitsTable =
            UpsertQueryBuilder.into(resolveTable(lastAnalyzedCommitsTable)).addColumns(lastAnalyzedCommitsColumns).addKeyColumns(lastAnalyzedCommitsIndex).toSQL(getDialect());
    /**
     * These three queries take a single project-key parameter and are ordered ascending and cut to
     * the first row, so each returns the smallest hour or timestamp for that project, or no row at
     * all; `getFirstDataTime` takes the minimum over them.
     */
    private final String minHourFromUserPresenceHistory =
            SimpleSelectQueryBuilder.select(HOUR_COLUMN).from(resolveTable(userPresenceHistoryTable), userPresenceHistoryTable).wheres(PROJECT_KEY_COLUMN).orderedBy(HOUR_COLUMN).first().toSQL(getDialect());
    private final String minHourFromProjectSavesByHour =
            SimpleSelectQueryBuilder.select(HOUR_COLUMN).from(resolveTable(projectSavesByHourTable), projectSavesByHourTable).wheres(PROJECT_KEY_COLUMN).orderedBy(HOUR_COLUMN).first().toSQL(getDialect());
    private final String minTimestampFromCommitStats =
            SimpleSelectQueryBuilder.select(TIMESTAMP_COLUMN).from(resolveTable(commitStatsTable), commitStatsTable).wheres(PROJECT_KEY_COLUMN).orderedBy(TIMESTAMP_COLUMN).first().toSQL(getDialect());
    /**
     * No ordering is needed here because LAST_ANALYZED_COMMITS holds at most one row per project
     * key.
     */
    private final String timestampFromLastAnalyzedCommits =
            SimpleSelectQueryBuilder.select(TIMESTAMP_COLUMN).from(resolveTable(lastAnalyzedCommitsTable), lastAnalyzedCommitsTable).wheres(PROJECT_KEY_COLUMN).toSQL(getDialect());

    /**
     * Commit statistics table; TIMESTAMP is epoch milliseconds, and the column order of this array
     * fixes parameter positions 1 to 9 in `storeCommitsAnalysis`.
     */
    private static final String commitStatsTable = "COMMITS_STATS";
    private static final SchemaColumn commitStatsColumns[] = new SchemaColumn[]{new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING), new SchemaColumn("COMMIT_ID", Type.STRING), new SchemaColumn(AUTHOR_COLUMN, Type.STRING),
            new SchemaColumn(TIMESTAMP_COLUMN, Type.BIGINT), new SchemaColumn("ADDED_FILES", Type.INT), new SchemaColumn(ADDED_LINES_COLUMN, Type.INT),
            new SchemaColumn("REMOVED_FILES", Type.INT), new SchemaColumn(REMOVED_LINES_COLUMN, Type.INT), new SchemaColumn("CHANGED_FILES", Type.INT)};
    /**
     * Primary key of COMMITS_STATS, also used as the conflict key of the commit upsert.
     */
    private static final String commitStatsIndex[] = new String[]{PROJECT_KEY_COLUMN, COMMIT_ID_COLUMN};

    private static final String lastAnalyzedCommitsTable = "LAST_ANALYZED_COMMITS";
    private static final SchemaColumn lastAnalyzedCommitsColumns[] = new SchemaColumn[]{new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING), new SchemaColumn(TIMESTAMP_COLUMN, Type.BIGINT)};
    private static final String lastAnalyzedCommitsIndex[] = new String[]{PROJECT_KEY_COLUMN};

    /**
     * Connection tasks table has no key columns, so every stored task is a new row; column order
     * fixes parameter positions 1 to 7 in `storeConnectionTask`.
     */
    private static final String connectionTasksTable = "CONNECTION_TASKS";
    private static final SchemaColumn connectionTasksColumns[] = new SchemaColumn[]{new SchemaColumn(CONNECTION_COLUMN, Type.STRING), new SchemaColumn(TASK_TYPE_COLUMN, Type.STRING),
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING), new SchemaColumn(TASK_DATA_COLUMN, Type.STRING), new SchemaColumn(USER_COLUMN, Type.STRING), new SchemaColumn(START_TIME_COLUMN, Type.BIGINT),
            new SchemaColumn(END_TIME_COLUMN, Type.BIGINT)};

    /**
     * Presence table is insert-only with no key, so several rows can exist for the same user,
     * project and hour; readers sum PRESENCE over them.
     */
    private static final String userPresenceHistoryTable = "USER_PRESENCE_HISTORY";
    private static final SchemaColumn userPresenceHistoryColumns[] = new SchemaColumn[]{new SchemaColumn("INSERT_TIME", Type.BIGINT), new SchemaColumn(USER_COLUMN, Type.STRING),
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING), new SchemaColumn(HOUR_COLUMN, Type.BIGINT), new SchemaColumn(PRESENCE_COLUMN, Type.INT)};

    private static final String projectSavesByHourTable = "PROJECT_SAVES_BY_HOUR";
    private static final SchemaColumn projectSavesByHourColumns[] = new SchemaColumn[]{new SchemaColumn(USER_COLUMN, Type.STRING),
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING), new SchemaColumn(HOUR_COLUMN, Type.BIGINT)};
    /**
     * Both primary key and upsert conflict key of PROJECT_SAVES_BY_HOUR, covering every column of
     * the table.
     */
    private static final String projectSavesByHourIndex[] = new String[]{USER_COLUMN, PROJECT_KEY_COLUMN, HOUR_COLUMN};

    /**
     * Names of all five tables owned by this database, as used to build it in `initDB`.
     */
    public static final List<String> TABLES = ImmutableList.of(commitStatsTable, lastAnalyzedCommitsTable, connectionTasksTable, userPresenceHistoryTable, projectSavesByHourTable);


    /**
     * Caches the first data time per project key for one hour after it was written; a miss calls
     * `getFirstDataTime`, and a failure there surfaces from `get` as an ExecutionException.
     */
    private LoadingCache<String, Long> firstDataTimeCache = CacheBuilder.newBuilder()
            .expireAfterWrite(CACHE_EXPIRES, TimeUnit.SECONDS)
            .build(new CacheLoader<String, Long>() {
                       @Override
                       public Long load(String projectKey) throws Exception {
                           return getFirstDataTime(projectKey);
                       }
                   }
            );


    private LoadingCache<String, TimeSeries> globalCommitsCache = CacheBuilder.newBuilder()
            .expireAfterWrite(CACHE_EXPIRES, TimeUnit.SECONDS)
            .build(new CacheLoader<String, TimeSeries>() {
                       @Override
                       public TimeSeries load(String ckey) throws Exception {
                           String[] chunks = ckey.split("@@@");
                           return getGlobalCommits(chunks[0], Long.parseLong(chunks[1]));
                       }
                   }
            );

    /**
     * Passes the database file, name and schema version 3 to the base service; instance field
     * initializers, including the prebuilt SQL strings above, run after this superclass
     * constructor returns.
     */
    public DSSUsageStatsInternalDB() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), "dss_usage", DB_NAME, SCHEMA_VERSION, true);
    }

    @PostConstruct
    public void init() throws SQLException {
        // Builds or migrates the schema through the base class, which calls `initDB` with the
        // version currently found on disk.
        create();
    }

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws CodedSQLException {
        try {
            if (currentSchemaVersion == 0) {
                try (Statement st = conn.createStatement()) {
                    // Tables are created with BIGINT time columns and with the (PROJECT_KEY,
                    // TIMESTAMP) and (PROJECT_KEY, HOUR) indexes that match the filters of the
                    // readers, so a new database skips the column conversion done for older
                    // versions.
                    CreateTableQueryBuilder.createTable(resolveTable(commitStatsTable)).addColumns(commitStatsColumns).addKeyColumns(commitStatsIndex).execute(st, getDialect());
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(commitStatsTable)).addColumns(PROJECT_KEY_COLUMN, TIMESTAMP_COLUMN).execute(st, getDialect());
                    CreateTableQueryBuilder.createTable(resolveTable(lastAnalyzedCommitsTable)).addColumns(lastAnalyzedCommitsColumns).addKeyColumns(lastAnalyzedCommitsIndex).execute(st, getDialect());
                    CreateTableQueryBuilder.createTable(resolveTable(connectionTasksTable)).addColumns(connectionTasksColumns).execute(st, getDialect());
                    CreateTableQueryBuilder.createTable(resolveTable(userPresenceHistoryTable)).addColumns(userPresenceHistoryColumns).execute(st, getDialect());
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(userPresenceHistoryTable)).addColumns(PROJECT_KEY_COLUMN, HOUR_COLUMN).execute(st, getDialect());
                    CreateTableQueryBuilder.createTable(resolveTable(projectSavesByHourTable)).addColumns(projectSavesByHourColumns).addKeyColumns(projectSavesByHourIndex).execute(st, getDialect());
                }
            } else if (currentSchemaVersion == 1) {

                // Drop every existing index of the commits table, then recreate the index on (project_key, timestamp)
                try (Statement st = conn.createStatement()) {
                    // Lists every index on COMMITS_STATS from the information schema and collects
                    // the names in a set first, so the drops do not run while the result set is
                    // still being read.
                    st.execute("select index_name from information_schema.indexes where table_name = 'COMMITS_STATS'");
                    ResultSet rs = st.getResultSet();
                    if (rs != null) {
                        Set<String> indexesToDelete = new HashSet<>();
                        while (rs.next()) {
                            indexesToDelete.add(rs.getString(1));
                        }
                        logger.info("Deleting " + indexesToDelete.size() + " indexes");
                        for (String index : indexesToDelete) {
                            st.execute("drop index " + index);
                        }
                    }
                    // Recreates the single index that matches the WHERE PROJECT_KEY = ? AND
                    // TIMESTAMP > ? filters used by the commit readers.
                    st.execute("create index on commits_stats (project_key, timestamp);");
                    // Version 1 also gets the version 2 step, because converting the time columns
                    // to longs is needed for both versions.
                    switchAllTimestampColumns(st);
                }
            } else if (currentSchemaVersion == 2) {
                // Switch the time columns to long values
                try (Statement st = conn.createStatement()) {
                    switchAllTimestampColumns(st);
                }
            }
        } catch (SQLException e) {
            // Every SQL error during schema setup is wrapped with the same code and message, and
            // the original exception is kept as the cause.
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to access internal database", e);
        }
    }

    @Override
    public void storeUserPresences(List<UserPresenceItem> items) throws SQLException {
        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement insert = getPreparedStatement(ac, storeUserPresences);
            for (UserPresenceItem item : items) {
                // INSERT_TIME records when the row was written, not the hour it describes; that
                // hour is `hourTimestamp` in parameter 4.
                insert.setLong(1, System.currentTimeMillis());
                insert.setString(2, item.user);
                insert.setString(3, item.projectKey);
                insert.setLong(4, item.hourTimestamp);
                // Presence time is narrowed to int to match the INT type of the PRESENCE column.
                insert.setInt(5, (int) item.presenceTime);
                insert.addBatch();
            }
            insert.executeBatch();
            ac.commit();
        }
    }

    @Override
    public void storeProjectSave(String projectKey, String user, long hourTimestamp) throws SQLException {
        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement insert = getPreparedStatement(ac, storeProjectSave);

            insert.setString(1, user);
            insert.setString(2, projectKey);
            insert.setLong(3, hourTimestamp);
            insert.execute();
            ac.commit();
        }

    }

    @Override
    public void storeCommitsAnalysis(String projectKey, List<CommitAnalysis> commits, long newLast) throws SQLException {
        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement insert = getPreparedStatement(ac, storeCommitsAnalysis);

            for (CommitAnalysis ca : commits) {
                // Each row takes its project key from the commit object itself, while the
                // last-analyzed marker below uses the `projectKey` argument.
                insert.setString(1, ca.projectKey);
                insert.setString(2, ca.commitId);
                insert.setString(3, ca.author);
                insert.setLong(4, ca.timestamp);

                insert.setInt(5, ca.addedFiles);
                insert.setInt(6, ca.addedLines);

                insert.setInt(7, ca.removedFiles);
                insert.setInt(8, ca.removedLines);

                insert.setInt(9, ca.changedFiles);
                insert.addBatch();
            }
            insert.executeBatch();

            // Parameter order follows `lastAnalyzedCommitsColumns`: project key first, timestamp
            // second.
            PreparedStatement st = getPreparedStatement(ac, updateLastAnalyzedCommitsTable);
            st.setString(1, projectKey);
            st.setLong(2, newLast);
            st.execute();

            ac.commit();
        }
    }

    /**
     * Joins the quoted names of all given column groups with ", " and no prefix.
     */
    protected String getList(SchemaColumn[]... columnGroups) {
        return getList("", columnGroups);
    }

    /**
     * Quotes every name with the dialect and puts the prefix before each one: prefix "t." with
     * columns A and B yields "t.<A>, t.<B>", where <A> is A as the dialect quotes it; the first
     * prefix comes from the concatenation and the others from the joiner.
     */
    protected String getList(String prefix, SchemaColumn[]... columnGroups) {
        List<String> columns = Lists.newArrayList();
        for (SchemaColumn[] columnGroup : columnGroups) {
            for (SchemaColumn column : columnGroup) {
                columns.add(getDialect().quoteIdentifier(column.getName()));
            }
        }
        return prefix + Joiner.on(", " + prefix).join(columns);
    }

    /**
     * Runs a one-parameter query bound to the project key and returns the first column of the
     * first row as a long, or `defaultTS` when the query returns no rows.
     */
    private long timeStampForProjectQuery(String query, String projectKey, DSSDBConnection ac, long defaultTS) throws SQLException {
        PreparedStatement st = getPreparedStatement(ac, query);
        st.setString(1, projectKey);
        st.execute();
        ResultSet rs = st.getResultSet();
        if (rs.next()) {
            return rs.getLong(1);
        }
        // An empty result means the project has no rows in that table, so the caller's fallback is
        // returned unchanged.
        return defaultTS;

    }

    @Override
    public long getFirstDataTime_cached(String projectKey) throws ExecutionException {
        return firstDataTimeCache.get(projectKey);
    }

    @Override
    public long getFirstDataTime(String projectKey) throws SQLException {
        long min = System.currentTimeMillis();
        try (DSSDBConnection ac = acquireConnection(true)) {

            // The running minimum is passed as the default, so a table without rows for the
            // project leaves the minimum as it is.
            min = Math.min(min, timeStampForProjectQuery(minHourFromUserPresenceHistory, projectKey, ac, min));
            min = Math.min(min, timeStampForProjectQuery(minHourFromProjectSavesByHour, projectKey, ac, min));
            min = Math.min(min, timeStampForProjectQuery(minTimestampFromCommitStats, projectKey, ac, min));

            return min;
        }
    }

    @Override
    public long getLastAnalyzedHour(String projectKey) throws SQLException {
        try (DSSDBConnection ac = acquireConnection(true)) {
            return timeStampForProjectQuery(timestampFromLastAnalyzedCommits, projectKey, ac, 0);
        }
    }

    @Override
    public void storeConnectionTask(ConnectionTask connTask) throws SQLException {
        logger.debugV("Storing connection task %s", JSON.log(connTask));
        try (DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable(connectionTasksTable)).addColumns(connectionTasksColumns).toSQL(getDialect()))) {
                insert.setString(1, connTask.connectionId);
                // Stored as the enum's `toString`, which the readers turn back with
                // `ConnectionTaskType.valueOf`; the two must stay the same text for the round trip
                // to work.
                insert.setString(2, connTask.taskType.toString());
                insert.setString(3, connTask.projectKey);
                // Task data is kept as JSON text and parsed back to a JsonObject in
                // `getLastConnectionTasks`.
                insert.setString(4, JSON.json(connTask.taskData));
                insert.setString(5, connTask.initiator);
                insert.setLong(6, connTask.startTime);
                insert.setLong(7, connTask.endTime);

                insert.execute();
            }
            ac.commit();
        }
    }

    @Override
    public ContributorsChartData getContributorsChart(String projectKey) throws SQLException, ParseException {
        try (DSSDBConnection ac = acquireConnection()) {
            logger.infoV("Computing contributors chart data for %s", projectKey);
            SimpleDateFormat sdf = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd");

            // Sentinels start at the widest range, so the first row of the first pass sets both
            // bounds.
            long minTS = Long.MAX_VALUE;
            long maxTS = Long.MIN_VALUE;
            Set<String> authors = new HashSet<>();

            // 1st pass : figure out min/max timestamps and set of authors
            ExpressionBuilder timestampDayBuilder = dayBuilder(TIMESTAMP_COLUMN);

            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(commitStatsTable), commitStatsTable);
            sqb.select(EBF.col(AUTHOR_COLUMN));
            sqb.select(timestampDayBuilder, "DAY");
            // One placeholder only, the project key; the author filter compares with a constant.
            sqb.where(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ).and(EBF.col(AUTHOR_COLUMN).nullUnsafeEq(EBF.cst("no:auth")).not()));
            // Grouping by author and by the derived day string gives one row per author per active
            // day.
            sqb.group(AUTHOR_COLUMN);
            sqb.group(timestampDayBuilder);

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, projectKey);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    String author = rs.getString(AUTHOR_COLUMN);
                    String day = rs.getString(DAY_COLUMN);
                    // The day comes back as a "yyyy-MM-dd" string and is parsed in strict UTC,
                    // giving the midnight-UTC millis that bucket arithmetic is based on.
                    long dayTS = sdf.parse(day).getTime();

                    minTS = Math.min(minTS, dayTS);
                    maxTS = Math.max(maxTS, dayTS);

                    authors.add(author);
                }
            }

            // Now we can build the dataseries
            int nbBuckets = DKUDateUtils.daysBetweenUTC(minTS, maxTS) + 1;
            logger.infoV("have %d day buckets between %s and %s ", nbBuckets, DKUDateUtils.isoFormatUTC(minTS), DKUDateUtils.isoFormatUTC(maxTS));

            // Each author and the global entry get three arrays of `nbBuckets` slots; if the range
            // spans three UTC days, there are 3 buckets with indices 0 to 2.
            ContributorsChartData ret = new ContributorsChartData();
            ret.minTS = minTS;
            ret.maxTS = maxTS;

            for (String author : authors) {
                ContributorData cd = new ContributorData();
                cd.contributor = author;
                cd.commits = LongDataList.createNoMinMax(nbBuckets);
                cd.added = LongDataList.createNoMinMax(nbBuckets);
                cd.removed = LongDataList.createNoMinMax(nbBuckets);
                ret.perContributor.put(author, cd);
            }
            ret.global = new ContributorData();
            ret.global.commits = LongDataList.createNoMinMax(nbBuckets);
            ret.global.added = LongDataList.createNoMinMax(nbBuckets);
            ret.global.removed = LongDataList.createNoMinMax(nbBuckets);
            ret.bucketsTS = TimeSeries.daily(minTS, nbBuckets).dayTS;

            // Now, 2nd pass : fill in data-series (commits, lines added/removed per day, per contributor and globally)

            sqb.select(EBF.count("*"), COUNT_COLUMN);
            // The second pass reuses the first builder and adds the aggregates, keeping the same
            // FROM, grouping and single project-key parameter, so its rows cover the same (author,
            // day) pairs found in the first pass.
            sqb.select(EBF.col(ADDED_LINES_COLUMN).sum(), ADDED_LINES_COLUMN);
            sqb.select(EBF.col(REMOVED_LINES_COLUMN).sum(), REMOVED_LINES_COLUMN);
            sqb.where(EBF.col(AUTHOR_COLUMN).nullUnsafeEq(EBF.cst("no:auth")).not());

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, projectKey);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    String author = rs.getString(AUTHOR_COLUMN);
                    ContributorData cd = ret.perContributor.get(author);
                    // Each author in this pass was also returned by the first pass, so the map
                    // lookup is expected to find it.
                    assert cd != null;

                    String day = rs.getString(DAY_COLUMN);
                    long dayTS = sdf.parse(day).getTime();
                    // Bucket index is the number of UTC days from the first active day: a row for
                    // the third day of the range goes to bucket 2.
                    int bucket = DKUDateUtils.daysBetweenUTC(minTS, dayTS);
                    ret.bucketsTS.data[bucket] = dayTS;

                    long commits = rs.getLong(COUNT_COLUMN);
                    long added = rs.getLong(ADDED_LINES_COLUMN);
                    long removed = rs.getLong(REMOVED_LINES_COLUMN);

                    // Values are added, not assigned, so the global series sums all authors of a
                    // day, and each author's series gets that author's totals.
                    ret.global.commits.data[bucket] += commits;
                    cd.commits.data[bucket] += commits;
                    ret.global.added.data[bucket] += added;
                    cd.added.data[bucket] += added;
                    ret.global.removed.data[bucket] += removed;
                    cd.removed.data[bucket] += removed;
                }
            }

            logger.infoV("Done computing contributors chart data");

            return ret;
        }
    }

    @Override
    public TimeSeries getProjectPresenceData(String projectKey, long since) throws SQLException, ParseException {
        try (DSSDBConnection ac = acquireConnection()) {
            SimpleDateFormat sdf = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd");

            long now = System.currentTimeMillis();
            // The series covers every day from `since` up to and including today, hence the +1.
            int nbBuckets = DKUDateUtils.daysBetweenUTC(since, now) + 1;
            TimeSeries ret = TimeSeries.daily(since, nbBuckets);

            ExpressionBuilder dayBuilder = dayBuilder(HOUR_COLUMN);

            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(userPresenceHistoryTable), userPresenceHistoryTable);
            sqb.select(dayBuilder, DAY_COLUMN);
            sqb.select(EBF.col(PRESENCE_COLUMN).sum(), TIME_COLUMN);
            // Parameter 1 is the project key and parameter 2 is `since`; the GT filter excludes an
            // hour equal to `since` itself.
            sqb.where(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ).and(EBF.parameterizedColumnOperation(HOUR_COLUMN, OperatorType.GT)));
            sqb.group(dayBuilder);

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, projectKey);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    long dayTS = sdf.parse(rs.getString(DAY_COLUMN)).getTime();
                    // Day strings map to bucket indices by their UTC day offset from `since`.
                    int bucket = DKUDateUtils.daysBetweenUTC(since, dayTS);
                    ret.dayTS.data[bucket] = dayTS;
                    ret.value.data[bucket] = rs.getLong(TIME_COLUMN);
                }
            }

            logger.infoV("Done computing user presence project data");

            return ret;
        }
    }

    @Override
    public TimeSeries getGlobalProjectHoursWithWrites(String projectKey, long since) throws SQLException, ParseException {
        try (DSSDBConnection ac = acquireConnection()) {
            SimpleDateFormat sdf = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd");

            long now = System.currentTimeMillis();
            int nbBuckets = DKUDateUtils.daysBetweenUTC(since, now) + 1;
            TimeSeries ret = TimeSeries.daily(since, nbBuckets);

            ExpressionBuilder dayBuilder = dayBuilder(HOUR_COLUMN);

            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(projectSavesByHourTable), projectSavesByHourTable);
            sqb.select(dayBuilder, DAY_COLUMN);
            // Formats each hour as its "HH" text and counts the distinct values within the day
            // group; since the save upsert already makes rows unique per user, these distinct
            // counts merge several users saving in the same hour.
            sqb.select(dateBuilder(HOUR_COLUMN).format(Type.DATE, "HH").distinct().count(), NB_DISTINCT_HOURS_COLUMN);
            sqb.where(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ).and(EBF.parameterizedColumnOperation(HOUR_COLUMN, OperatorType.GT)));
            sqb.group(dayBuilder);

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, projectKey);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    long dayTS = sdf.parse(rs.getString(DAY_COLUMN)).getTime();
                    int bucket = DKUDateUtils.daysBetweenUTC(since, dayTS);
                    ret.dayTS.data[bucket] = dayTS;
                    ret.value.data[bucket] = rs.getLong(NB_DISTINCT_HOURS_COLUMN);
                }
            }

            if (logger.isTraceEnabled()) {
                logger.traceV("Done computing user presence project data: " + JSON.log(ret));
            }

            return ret;
        }
    }

    @Override
    public LongDataMatrix getTotalCommitsPerHour(String projectKey, long since) throws SQLException {
        try (DSSDBConnection ac = acquireConnection()) {

            LongDataMatrix ret = new LongDataMatrix(24, 7);

            ExpressionBuilder dateBuilder = dateBuilder(TIMESTAMP_COLUMN);
            // Normalize the day of week to the 1..7 range
            ExpressionBuilder dayOfWeekBuilder = dateBuilder.datePart(DatePart.DAY_OF_WEEK.name()).mod(7).plus(1);
            // Hour of day comes from the same millis-to-date expression, so both parts are read in
            // the same time frame.
            ExpressionBuilder hourOfDayBuilder = dateBuilder.datePart(DatePart.HOUR_OF_DAY.name());

            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(commitStatsTable), commitStatsTable);
            sqb.select(dayOfWeekBuilder, DAY_COLUMN);
            sqb.select(hourOfDayBuilder, HOUR_COLUMN);
            sqb.select(EBF.count("*"), NB_COMMITS_COLUMN);
            sqb.where(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ).and(EBF.parameterizedColumnOperation(TIMESTAMP_COLUMN, OperatorType.GT)).and(EBF.col(AUTHOR_COLUMN).nullUnsafeEq(EBF.cst("no:auth")).not()));
            sqb.group(dayOfWeekBuilder);
            sqb.group(hourOfDayBuilder);

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, projectKey);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    // The day part from SQL is in 1 to 7 and is shifted to 0 to 6 for the matrix
                    // column, while the hour is used as the row directly: a value of 7 from the
                    // date part becomes 7 mod 7 + 1 = 1, which goes to column 0.
                    ret.put(rs.getInt(HOUR_COLUMN), rs.getInt(DAY_COLUMN) - 1, rs.getLong(NB_COMMITS_COLUMN));
                }
            }

            if (logger.isTraceEnabled()) {
                logger.traceV("Done computing total commits per hour: " + JSON.log(ret));
            }

            return ret;
        }
    }

    @Override
    public TimeSeries getGlobalCommits(String projectKey, long since) throws SQLException, ParseException {
        try (DSSDBConnection ac = acquireConnection(true)) {
            SimpleDateFormat sdf = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd");

            long now = System.currentTimeMillis();
            int nbBuckets = DKUDateUtils.daysBetweenUTC(since, now) + 1;
            TimeSeries ret = TimeSeries.daily(since, nbBuckets);

            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(commitStatsTable), commitStatsTable);
            ExpressionBuilder dayBuilder = dayBuilder(TIMESTAMP_COLUMN);
            sqb.select(dayBuilder, DAY_COLUMN);
            sqb.select(EBF.count("*"), NB_COMMITS_COLUMN);
            sqb.where(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ).and(EBF.parameterizedColumnOperation(TIMESTAMP_COLUMN, OperatorType.GT)));
            sqb.group(dayBuilder);

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, projectKey);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    // Columns are read through lower-case labels, unlike the other readers, which
                    // use the upper-case constants.
                    long dayTS = sdf.parse(rs.getString(DAY_COLUMN.toLowerCase())).getTime();
                    int bucket = DKUDateUtils.daysBetweenUTC(since, dayTS);
                    ret.dayTS.data[bucket] = dayTS;
                    ret.value.data[bucket] = rs.getLong(NB_COMMITS_COLUMN.toLowerCase());
                }
            }

            if (logger.isTraceEnabled()) {
                logger.traceV("Done computing user presence project data: " + JSON.log(ret));
            }

            return ret;
        }
    }

    @Override
    public TimeSeries getGlobalCommits_cached(String projectKey, long since) throws ExecutionException {
        return globalCommitsCache.get(projectKey + "@@@" + since);
    }

    @Override
    public CommitsSummary getCommitsSummary(String projectKey, long since) throws SQLException {
        CommitsSummary ret = new CommitsSummary();

        // Hand-written SQL built with the dialect's quoting helpers; parameter 1 is the project
        // key and parameter 2 is the lower time bound, and "no:auth" is inlined as a quoted string
        // literal.
        try (DSSDBConnection ac = acquireConnection(); PreparedStatement st = ac.prepareNonPersistedStatement("" +
                "SELECT " + quote(PROJECT_KEY_COLUMN) +
                ", COUNT(DISTINCT " + quote(AUTHOR_COLUMN) + ") as nb_authors" +
                ", COUNT(*) as nb_commits" +
                ", SUM(" + quote(ADDED_LINES_COLUMN) + ") as added" +
                ", SUM(" + quote(REMOVED_LINES_COLUMN) + ") as removed " +
                " FROM " + getQuotedFullResolvedTableName(commitStatsTable) +
                " WHERE " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(TIMESTAMP_COLUMN) + " > ?" +
                " AND " + quote(AUTHOR_COLUMN) + " <> " + quoteString("no:auth") +
                " GROUP BY " + quote(PROJECT_KEY_COLUMN)
        ))
        {
            st.setString(1, projectKey);
            st.setLong(2, since);
            logger.debug("Execute SQL: " + st);
            st.execute();
            ResultSet rs = st.getResultSet();
            if (rs.next()) {
                ret.nbAuthors = rs.getInt("nb_authors");
                ret.nbCommits = rs.getInt("nb_commits");
                ret.added = rs.getInt("added");
                ret.removed = rs.getInt("removed");
            }
        }
        return ret;
    }

    @Override
    public List<ProjectContributor> getPerContributorSummary(String projectKey, long since) throws SQLException {
        // Lazy map creates a ProjectContributor the first time a key is asked for, which lets the
        // three passes merge their results by user name.
        LazyHashMap<String, ProjectContributor> lazyMap = new LazyHashMap<>(ProjectContributor.class);

        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolveTable(commitStatsTable), commitStatsTable);
        sqb.select(EBF.col(AUTHOR_COLUMN));
        sqb.select(EBF.count("*"), "nb_commits");
        sqb.select(EBF.col(ADDED_LINES_COLUMN).sum(), "nb_added_lines");
        sqb.select(EBF.col(REMOVED_LINES_COLUMN).sum(), "nb_removed_lines");
        sqb.where(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ)
                .and(EBF.parameterizedColumnOperation(TIMESTAMP_COLUMN, OperatorType.GT))
                .and(EBF.col(AUTHOR_COLUMN).nullUnsafeEq(EBF.cst("no:auth")).not()));
        sqb.group(AUTHOR_COLUMN);

        try (DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, projectKey);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    // Commit rows are looked up with the lower-case label "author", while the user
                    // field is set through the upper-case AUTHOR constant.
                    ProjectContributor pc = lazyMap.getOrCreate(rs.getString("author"));
                    pc.user = rs.getString(AUTHOR_COLUMN);
                    pc.commits = rs.getInt("nb_commits");
                    pc.addedLines = rs.getInt("nb_added_lines");
                    pc.removedLines = rs.getInt("nb_removed_lines");
                }
            }

            sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(projectSavesByHourTable), projectSavesByHourTable);
            sqb.select(USER_COLUMN);
            // Formatting down to the hour ("yyyy-MM-dd-HH") makes each hour on each day distinct,
            // so this counts all hours with saves over the whole period, not hours of the day.
            sqb.select(dateBuilder(HOUR_COLUMN).format(Type.DATE, "yyyy-MM-dd-HH").distinct().count(), NB_DISTINCT_HOURS_COLUMN);
            sqb.where(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ)
                    .and(EBF.parameterizedColumnOperation(HOUR_COLUMN, OperatorType.GT))
                    .and(EBF.col(USER_COLUMN).nullUnsafeEq(EBF.cst("no:auth")).not()));
            sqb.group(USER_COLUMN);

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, projectKey);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    // Same map keys as the commit pass, so a user who both committed and saved
                    // gets both figures on one object.
                    ProjectContributor pc = lazyMap.getOrCreate(rs.getString(USER_COLUMN));
                    pc.user = rs.getString(USER_COLUMN);
                    pc.writeHours = rs.getInt(NB_DISTINCT_HOURS_COLUMN);
                }
            }

            sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(userPresenceHistoryTable), userPresenceHistoryTable);
            sqb.select(EBF.col(USER_COLUMN));
            sqb.select(EBF.col(PRESENCE_COLUMN).sum(), "time");
            sqb.where(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ)
                    .and(EBF.parameterizedColumnOperation(HOUR_COLUMN, OperatorType.GT))
                    .and(EBF.col(USER_COLUMN).nullUnsafeEq(EBF.cst("no:auth")).not()));
            sqb.group(USER_COLUMN);

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, projectKey);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    ProjectContributor pc = lazyMap.getOrCreate(rs.getString(USER_COLUMN));
                    pc.user = rs.getString(USER_COLUMN);
                    pc.totalPresence = rs.getLong("time");
                }
            }
        }

        // Order of the list follows the iteration order of the map's values.
        return Lists.newArrayList(lazyMap.values());
    }

    public List<PerProjectDataPoint> getConnectionTasksPerProject(String connectionId, long since) throws SQLException {
        // Groups tasks of one connection started after `since` by project and task type. Each
        // project gets one entry, holding one PerTypeDataPoint per task type seen for it.
        LazyHashMap<String, PerProjectDataPoint> lazyMap = new LazyHashMap<>(PerProjectDataPoint.class);
        try (DSSDBConnection ac = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(connectionTasksTable), connectionTasksTable);
            sqb.select(PROJECT_KEY_COLUMN);
            sqb.select(TASK_TYPE_COLUMN);
            sqb.select(EBF.count("*"), "nb_tasks");
            // Elapsed time is the sum of END_TIME minus START_TIME over the group, in
            // milliseconds.
            sqb.select(EBF.col(END_TIME_COLUMN).minus(EBF.col(START_TIME_COLUMN)).sum(), "elapsed");
            sqb.where(EBF.parameterizedColumnOperation(CONNECTION_COLUMN, OperatorType.NULL_UNSAFE_EQ)
                    .and(EBF.parameterizedColumnOperation(START_TIME_COLUMN, OperatorType.GT)));
            // Two grouping levels give one row per (project, type) pair, and the loop folds them
            // into one entry per project.
            sqb.group(PROJECT_KEY_COLUMN).group(TASK_TYPE_COLUMN);

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, connectionId);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    PerProjectDataPoint pp = lazyMap.getOrCreate(rs.getString(PROJECT_KEY_COLUMN));
                    pp.project = rs.getString(PROJECT_KEY_COLUMN);
                    PerTypeDataPoint pt = new PerTypeDataPoint();
                    // Stored type strings must match a ConnectionTaskType constant name, or
                    // `valueOf` throws IllegalArgumentException and the whole call fails.
                    pt.type = ConnectionTaskType.valueOf(rs.getString(TASK_TYPE_COLUMN));
                    pt.nbTasks = rs.getInt("nb_tasks");
                    pt.totalElapsedTime = rs.getLong("elapsed");
                    pp.types.add(pt);
                }
            }
        }

        return Lists.newArrayList(lazyMap.values());
    }

    public List<PerUserDataPoint> getConnectionTasksPerUser(String connectionId, long since) throws SQLException {
        // Same aggregation as the per-project variant, but keyed by the user who started the task,
        // giving one entry per user with one data point per task type.
        LazyHashMap<String, PerUserDataPoint> lazyMap = new LazyHashMap<>(PerUserDataPoint.class);
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolveTable(connectionTasksTable), connectionTasksTable);
        sqb.select(USER_COLUMN);
        sqb.select(TASK_TYPE_COLUMN);
        sqb.select(EBF.count("*"), "nb_tasks");
        sqb.select(EBF.col(END_TIME_COLUMN).minus(EBF.col(START_TIME_COLUMN)).sum(), "elapsed");
        sqb.where(EBF.parameterizedColumnOperation(CONNECTION_COLUMN, OperatorType.NULL_UNSAFE_EQ)
                .and(EBF.parameterizedColumnOperation(START_TIME_COLUMN, OperatorType.GT)));
        sqb.group(USER_COLUMN).group(TASK_TYPE_COLUMN);

        try (DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, connectionId);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    PerUserDataPoint pp = lazyMap.getOrCreate(rs.getString(USER_COLUMN));
                    pp.user = rs.getString(USER_COLUMN);
                    PerTypeDataPoint pt = new PerTypeDataPoint();
                    pt.type = ConnectionTaskType.valueOf(rs.getString(TASK_TYPE_COLUMN));
                    pt.nbTasks = rs.getInt("nb_tasks");
                    pt.totalElapsedTime = rs.getLong("elapsed");
                    pp.types.add(pt);
                }
            }
        }

        return Lists.newArrayList(lazyMap.values());
    }

    public List<PerTypeDataPoint> getConnectionTasksSummary(String connectionId, long since) throws SQLException {
        // Aggregates by task type only, giving one data point per type for the connection's tasks
        // started after `since`; an empty list means no such task.
        List<PerTypeDataPoint> ret = new ArrayList<>();
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolveTable(connectionTasksTable), connectionTasksTable);
        sqb.select(TASK_TYPE_COLUMN);
        sqb.select(EBF.count("*"), "nb_tasks");
        sqb.select(EBF.col(END_TIME_COLUMN).minus(EBF.col(START_TIME_COLUMN)).sum(), "elapsed");
        sqb.where(EBF.parameterizedColumnOperation(CONNECTION_COLUMN, OperatorType.NULL_UNSAFE_EQ)
                .and(EBF.parameterizedColumnOperation(START_TIME_COLUMN, OperatorType.GT)));
        sqb.group(TASK_TYPE_COLUMN);

        try (DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                st.setString(1, connectionId);
                st.setLong(2, since);
                logger.debug("Execute SQL: " + st);
                st.execute();
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    PerTypeDataPoint pt = new PerTypeDataPoint();
                    pt.type = ConnectionTaskType.valueOf(rs.getString(TASK_TYPE_COLUMN));
                    pt.nbTasks = rs.getInt("nb_tasks");
                    pt.totalElapsedTime = rs.getLong("elapsed");
                    ret.add(pt);
                }
            }
        }
        return ret;
    }

    /**
     * Pairs a column with an optional value for `genericPush`; a blank or null value means that
     * column is not filtered.
     */
    private class Filter {
        String column;
        @Nullable String value;

        public Filter(String column, @Nullable String value) {
            this.column = column;
            this.value = value;
        }
    }

    /**
     * Pushes the rows of one of the stats tables, most recent first, keeping only the rows that match
     * every filter whose value is not blank.
     */
    private long genericPush(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit,
                             String tableName, String orderColumn, List<Filter> filters) throws Exception {
        // Each applied filter adds a where clause and its value to `filtersToApply` in the same
        // order, so placeholder i+1 is bound to the i-th kept value.
        try (DSSDBConnection ac = acquireConnection()) {
            List<String> filtersToApply = new ArrayList<>();
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(tableName), tableName);
            for (Filter filter : filters) {
                String filterValue = filter.value;
                // A blank value drops the filter: with projectKey "" and connection "c1", only
                // CONNECTION is filtered and parameter 1 is "c1".
                if (StringUtils.isNotBlank(filterValue)) {
                    filtersToApply.add(filterValue);
                    sqb.where(EBF.parameterizedColumnOperation(filter.column, OperatorType.NULL_UNSAFE_EQ));
                }
            }
            // Sorting by the time column in descending order puts the newest rows first, so a
            // record limit keeps the most recent rows.
            sqb.order(orderColumn, OrderType.DESC);

            try (PreparedStatement st = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                for (int i = 0; i < filtersToApply.size(); i++) {
                    String filter = filtersToApply.get(i);
                    st.setString(i + 1, filter);
                }
                // Returns the number of rows actually emitted, which is at most the limit's record
                // count when a non-negative limit is given.
                return pushPStatement(st, out, cf, rf, limit);
            }
        }
    }

    /**
     * Streams connection task rows, newest start time first, filtered by project and connection
     * where each is not blank; with both blank, every task is streamed.
     */
    public long pushLastConnectionTasks(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit,
                                        String projectKey, String connection) throws Exception {

        return genericPush(out, cf, rf, limit, connectionTasksTable, START_TIME_COLUMN, ImmutableList.of(new Filter(PROJECT_KEY_COLUMN, projectKey), new Filter(CONNECTION_COLUMN, connection)));
    }


    /**
     * Streams commit rows, newest first, for one project, or for all projects when the key is
     * blank.
     */
    public long pushCommits(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, String projectKey) throws Exception {

        return genericPush(out, cf, rf, limit, commitStatsTable, TIMESTAMP_COLUMN, ImmutableList.of(new Filter(PROJECT_KEY_COLUMN, projectKey)));
    }

    public List<ConnectionTask> getLastConnectionTasks(String connectionId, int maxNb) throws SQLException {
        // Reads up to `maxNb` most recent tasks of a connection into objects, parsing each stored
        // TASK_DATA text back into JSON.
        List<ConnectionTask> ret = new ArrayList<>();
        try (DSSDBConnection ac = acquireConnection();
             PreparedStatement st = ac.prepareNonPersistedStatement("SELECT * "
                     + " FROM " + getQuotedFullResolvedTableName(connectionTasksTable)
                     + " WHERE " + quote(CONNECTION_COLUMN) + "=? "
                     + " ORDER BY " + quote(START_TIME_COLUMN) + " DESC"
                     + " LIMIT ?")) {
            // The LIMIT placeholder is parameter 2 and is bound as an int.
            st.setString(1, connectionId);
            st.setInt(2, maxNb);
            logger.debug("Execute SQL: " + st);
            st.execute();
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                ConnectionTask ct = new ConnectionTask();
                ct.connectionId = connectionId;
                ct.taskType = ConnectionTaskType.valueOf(rs.getString(TASK_TYPE_COLUMN));
                ct.projectKey = rs.getString(PROJECT_KEY_COLUMN);
                ct.taskData = JSON.parse(rs.getString(TASK_DATA_COLUMN), JsonObject.class);
                ct.initiator = rs.getString(USER_COLUMN);
                ct.startTime = rs.getLong(START_TIME_COLUMN);
                ct.endTime = rs.getLong(END_TIME_COLUMN);
                ret.add(ct);
            }
        }
        return ret;
    }

    /* commit_stats dataset */

    public static SchemaColumn[] getCommitStatsColumnsForInternalStatsDataset() {
        // Dataset-facing copies of the schema with lower-cased names, matching the lower-cased
        // names that `pushRS` gives to streamed columns.
        return toLowerCase(commitStatsColumns);
    }

    public static SchemaColumn[] getConnectionTasksColumnsForInternalStatsDataset() {
        return toLowerCase(connectionTasksColumns);
    }


    /**
     * Lists the lower-case time columns of each of the five tables for conversion to long values
     * during migration from versions 1 and 2.
     */
    private void switchAllTimestampColumns(Statement st) throws SQLException {
        Map<String, List<String>> columnsToSwitch = Maps.newHashMap();
        columnsToSwitch.put("commits_stats", Lists.newArrayList("timestamp"));
        columnsToSwitch.put("last_analyzed_commits", Lists.newArrayList("timestamp"));
        columnsToSwitch.put("connection_tasks", Lists.newArrayList("start_time", "end_time"));
        columnsToSwitch.put("user_presence_history", Lists.newArrayList("insert_time", "hour"));
        columnsToSwitch.put("project_saves_by_hour", Lists.newArrayList("hour"));

        switchTimestampsToLong(st, columnsToSwitch);
    }

    /**
     * Turns an epoch-millis column into its UTC day text "yyyy-MM-dd", used both for grouping and
     * for parsing back into bucket timestamps.
     */
    private ExpressionBuilder dayBuilder(String timeColumnName) {
        return dateBuilder(timeColumnName).format(Type.DATE, "yyyy-MM-dd");
    }

    /**
     * Converts an epoch-millis column into a SQL date by adding that many milliseconds to the
     * epoch origin: a value of 90,000,000 ms is 25 hours, so it lands on the second day at hour
     * 01.
     */
    private ExpressionBuilder dateBuilder(String timeColumnName) {
        ExpressionBuilder originBuilder = EBF.cst("1970-01-01 00:00:00").stringToDate();
        ExpressionBuilder timeInMillisBuilder = EBF.col(timeColumnName);
        return originBuilder.dateAdd(timeInMillisBuilder, "MILLISECOND");
    }

    /**
     * Executes an already bound statement and hands its result set to `pushRS`, which builds the
     * column metadata and emits the rows.
     */
    private long pushPStatement(PreparedStatement st, ProcessorOutput out,
                                ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit) throws Exception {
        logger.debug("Pushing dss_usage results from prepared statement:" + st + " with limit " + JSON.log(limit));
        st.execute();
        ResultSet rs = st.getResultSet();

        return pushRS(rs, out, cf, rf, limit);
    }



    /**
     * Reads the column metadata once before iterating, and records for each column a lower-cased
     * name, its output column, the type mapped by the dialect and the raw JDBC type. Every row is
     * then converted with `pushOneRow` and emitted in result-set column order.
     */
    private long pushRS(ResultSet rs, ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit) throws Exception {
        long pushed = 0L;

        ResultSetMetaData rsmd = rs.getMetaData();
        List<String> orderedColumnNames = new ArrayList<>();
        Map<String, Column> columns = new HashMap<>();
        Map<String, Type> dkuTypes = new HashMap<>();
        Map<String, Integer> sqlTypes = new HashMap<>();
        // JDBC metadata is 1-based, so each read uses i + 1 while the lists built here are
        // 0-based.
        for (int i = 0; i < rsmd.getColumnCount(); i++) {
            String colName = rsmd.getColumnName(i + 1);
            // Names are lower-cased so the output columns match the lower-case dataset schemas
            // returned by the `get...ForInternalStatsDataset` methods.
            colName = colName.toLowerCase();
            orderedColumnNames.add(colName);
            columns.put(colName, cf.column(colName));
            int sqlType = rsmd.getColumnType(i + 1);
            // Temporal values are mapped as they are, and the original-case name is passed to the
            // dialect.
            SchemaColumn rawColumn = getDialect().fromSQLType(
                    rsmd.getColumnName(i + 1),
                    sqlType,
                    rsmd.getColumnTypeName(i + 1),
                    rsmd.getPrecision(i + 1),
                    rsmd.getScale(i + 1),
                    ReadTemporalMode.AS_IS, ReadTemporalMode.AS_IS);

            dkuTypes.put(colName, rawColumn.getType());
            sqlTypes.put(colName, sqlType);
        }

        while (rs.next()) {
            out.emitRow(pushOneRow(cf, rf, rs, orderedColumnNames, dkuTypes, sqlTypes));
            pushed += 1;
            // A null limit or a negative maxRecords means no cap; otherwise the loop stops as soon
            // as the emitted count reaches maxRecords, so a limit of 3 emits exactly 3 rows when
            // more exist.
            if (limit != null && limit.maxRecords >= 0 && pushed >= limit.maxRecords) {
                break;
            }
        }
        return pushed;
    }

    @VisibleForTesting
    Row pushOneRow(ColumnFactory cf, RowFactory rf, ResultSet rs, List<String> orderedColumnNames, Map<String, Type> dkuTypes, Map<String, Integer> sqlTypes) throws SQLException {
        Row row = rf.row();
        for (int i = 0; i < orderedColumnNames.size(); i++) {
            String columnName = orderedColumnNames.get(i);
            // A SchemaColumn is rebuilt for every value from the type recorded in `pushRS`, so
            // both the name and the type given to the dialect come from the metadata.
            SchemaColumn schemaColumn = new SchemaColumn(columnName, dkuTypes.get(columnName));
            row.put(cf.column(columnName), getDialect().getValueAsDSSString(rs, sqlTypes.get(columnName), i + 1, schemaColumn, true, true, DateTimeZone.getDefault()));
        }
        return row;
    }

    /**
     * Static logger shared by all instances under the "dku.stats.db" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.stats.db");

}
