/*
 * Reads and writes one workspace's timeline rows in a SQL table, with one SQL string built per
 * query in the constructor for the given dialect. Writes go through insert or update, which commit
 * on the connection and then refresh or invalidate the in-memory WorkspaceCache. Reads of the
 * first or latest item for an object, for a user, or for the whole workspace check that cache
 * first and query only on a miss. Bulk reads (paged listing, items since a time) always hit the
 * database. Every query filters on WORKSPACE_KEY, so rows from other workspaces in the same table
 * are ignored.
 */
package com.daltetra.dip.timelines.workspace;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Database access layer for the timelines table.
 */
public class WorkspaceTimelineBehavior {

    /**
     * Logical table name, resolved against the database by the owning service before being passed
     * in as resolvedTable.
     */
    public static final String WORKSPACE_TIMELINE_ITEM = "WORKSPACE_TIMELINE_ITEM";

    static final String USER_COLUMN = "USER";
    static final String ACTION_COLUMN = "ACTION";
    static final String DETAILS_COLUMN = "DETAILS";
    static final String ITEM_TIME_COLUMN = "ITEM_TIME";
    static final String OBJECT_TYPE_COLUMN = "OBJECT_TYPE";
    static final String OBJECT_PROJECT_KEY_COLUMN = "OBJECT_PROJECT_KEY";
    static final String OBJECT_ID_COLUMN = "OBJECT_ID";
    static final String WORKSPACE_KEY_COLUMN = "WORKSPACE_KEY";

    static final SchemaColumn WORKSPACE_KEY_SCHEMA_COLUMN = new SchemaColumn(WORKSPACE_KEY_COLUMN, Type.STRING);

    /**
     * Order matters: insert binds its eight parameters by position in exactly this order, with
     * USER first and WORKSPACE_KEY last.
     */
    static final SchemaColumn[] TIMELINE_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(USER_COLUMN, Type.STRING),
            new SchemaColumn(ACTION_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_TYPE_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
            new SchemaColumn(DETAILS_COLUMN, Type.STRING),
            new SchemaColumn(ITEM_TIME_COLUMN, Type.BIGINT),
            WORKSPACE_KEY_SCHEMA_COLUMN
    };

    private final static String FAILED_TO_ACCESS_TIMELINES_DATABASE = "Failed to access timelines database";
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();
    /**
     * Bound as the first WORKSPACE_KEY parameter of every query, and used to build the
     * TaggableObjectRef of each row read.
     */
    public final String workspaceKey;
    private final SQLDialect dialect;
    private final SQLUtils.SQLTable resolvedTable;

    /**
     * Per-instance cache shared by all read and write methods; WorkspaceCache below describes its
     * entries.
     */
    private final WorkspaceCache cache = new WorkspaceCache();
    private final String insert;
    private final String getRecent;
    private final String getForWorkspace;
    private final String getFirstForObject;
    private final String getLatestForObject;
    private final String getLatestForUser;
    private final String update;
    private final String fetchWorkspaceContributors;
    private final String deleteWorkspaceTimeline;

    public WorkspaceTimelineBehavior(String workspaceKey, SQLUtils.SQLTable resolvedTable, SQLDialect dialect) {
        this.workspaceKey = workspaceKey;
        this.resolvedTable = resolvedTable;
        this.dialect = dialect;
        insert = InsertQueryBuilder.insertInto(resolvedTable).addColumns(TIMELINE_COLUMNS).toSQL(dialect);
        // Parameters: 1 is the workspace key, 2 is a time, and only rows with ITEM_TIME strictly
        // greater than it are returned, in no stated order.
        getRecent = this.selectAllColumnsFromTimeline()
                .where(EBF.parameterizedColumnOperation(WORKSPACE_KEY_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ)
                        .and(EBF.parameterizedColumnOperation(ITEM_TIME_COLUMN, QueryUtils.OperatorType.GT)))
                .toSQL(dialect);

        // Newest first, with two parameters after the workspace key: 2 is the maximum row count
        // and 3 is the offset. getLatest binds 1 and 0; getTimeLineItemsForWorkspace binds limit
        // and from.
        getForWorkspace = SimpleSelectQueryBuilder.selectAll()
                .from(resolvedTable, resolvedTable.getTable())
                .wheres(WORKSPACE_KEY_COLUMN)
                .orderedBy(ITEM_TIME_COLUMN).descending()
                .withParameterizedMax().toSQL(dialect);

        // Both object queries share the four equality parameters (workspace key, object type,
        // project key, object id), ordered by ITEM_TIME. first() and last() select the end that
        // each getter reads.
        getFirstForObject = this.getQueryForObject().first().toSQL(dialect);
        getLatestForObject = this.getQueryForObject().last().toSQL(dialect);
        // Parameters are the workspace key and then the user; reads one row ordered by ITEM_TIME.
        getLatestForUser = SimpleSelectQueryBuilder.selectAll()
                .from(resolvedTable, resolvedTable.getTable())
                .wheres(WORKSPACE_KEY_COLUMN, USER_COLUMN)
                .orderedBy(ITEM_TIME_COLUMN).last().toSQL(dialect);
        // Built by hand with quoted identifiers. Parameters 1 and 2 are the new time and details,
        // and 3 to 8 identify the row, including its old ITEM_TIME in 8. A row is matched only if
        // the caller passes its exact stored time.
        update = "UPDATE " + dialect.getQuotedTableFullName(resolvedTable) +
                " SET " + this.quote(ITEM_TIME_COLUMN) + "=?, " + this.quote(DETAILS_COLUMN) + "=?" +
                " WHERE " + this.quote(WORKSPACE_KEY_COLUMN) + "=?" +
                " AND " + this.quote(OBJECT_TYPE_COLUMN) + "=?" +
                " AND " + this.quote(OBJECT_PROJECT_KEY_COLUMN) + "=?" +
                " AND " + this.quote(OBJECT_ID_COLUMN) + "=?" +
                " AND " + this.quote(ACTION_COLUMN) + "=?" +
                " AND " + this.quote(ITEM_TIME_COLUMN) + "=?";
        // One USER value per row, so a user repeats once for each of their items; the contributors
        // set removes the duplicates.
        fetchWorkspaceContributors = SimpleSelectQueryBuilder.select(USER_COLUMN)
                .from(resolvedTable, resolvedTable.getTable())
                .wheres(WORKSPACE_KEY_COLUMN)
                .toSQL(dialect);
        deleteWorkspaceTimeline = DeleteQueryBuilder.deleteFrom(resolvedTable)
                .withParameterizedEqualWheres(WORKSPACE_KEY_COLUMN)
                .toSql(dialect);
    }

    /**
     * Fills the contributors set from the database; errors are logged by
     * fetchWorkspaceContributors, not thrown.
     */
    void fetchInitialUIData(DSSDBConnection conn){
        fetchWorkspaceContributors(conn);
    }

    public SQLUtils.SQLTable getResolvedTable() {
        return resolvedTable;
    }

    public SQLDialect getDialect() {
        return dialect;
    }

    /**
     * Protected so every SQL execution in this class goes through one overridable point.
     */
    protected PreparedStatement getPreparedStatement(DSSDBConnection conn, String sql) throws CodedSQLException {
        return conn.getOrCreatePreparedStatement(sql);
    }

    private String quote(String identifier) {
        return dialect.quoteIdentifier(identifier);
    }

    private SelectQueryBuilder selectAllColumnsFromTimeline() {
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolvedTable, resolvedTable.getTable());
        sqb.select("*");
        return sqb;
    }

    private SimpleSelectQueryBuilder getQueryForObject() {
        return SimpleSelectQueryBuilder.selectAll()
                .from(resolvedTable, resolvedTable.getTable())
                .wheres(WORKSPACE_KEY_COLUMN, OBJECT_TYPE_COLUMN, OBJECT_PROJECT_KEY_COLUMN, OBJECT_ID_COLUMN)
                .orderedBy(ITEM_TIME_COLUMN);
    }

    /**
     * Adds to the cache's contributors set without clearing it first, so users already added by
     * insert or update stay. Any failure is logged and leaves the set partly filled.
     */
    private void fetchWorkspaceContributors(DSSDBConnection conn){
        try {
            java.sql.PreparedStatement ps = getPreparedStatement(conn, fetchWorkspaceContributors);
            ps.setString(1, this.workspaceKey);
            ps.execute();
            try (ResultSet rs = ps.getResultSet())
            {
                while (rs.next()) {
                    cache.contributors.add(rs.getString(1));
                }
            }
        }catch (Exception e) {
            logger.errorV(e, "Could not fetch the workspace contributors for workspace %s.", workspaceKey);
        }
    }

    /**
     * Cache key for one object, joining the three parts with "$$$": type T, project P and id X
     * give "T$$$P$$$X". A null part becomes the text "null".
     */
    private String objectKey(ITaggingService.TaggableType objectType, String projectKey, String objectId) {
        return objectType + "$$$" + projectKey + "$$$" + objectId;
    }

    /**
     * An unknown or missing OBJECT_TYPE is logged and gives a ref with a null type instead of
     * failing, so readAsMap can still group the row.
     */
    private com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef makeTaggableObjectRef(ResultSet rs) throws SQLException {
        ITaggingService.TaggableType type = null;
        try {
            type = ITaggingService.TaggableType.valueOf(rs.getString(OBJECT_TYPE_COLUMN));
        } catch (Exception e) {
            logger.info("Taggable type does not exist anymore: " + rs.getString(OBJECT_TYPE_COLUMN) + " " + ExceptionUtils.getMessageWithCauses(e));
        }
        return new com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef(workspaceKey, type, rs.getString(OBJECT_ID_COLUMN));
    }

    /**
     * Blank or unknown action strings map to WORKSPACE_UNKNOWN instead of throwing, so rows with
     * retired action names can still be read.
     */
    private WorkspaceTimelineItem.WorkspaceActionType readSafeActionType(String s) {
        try {
            if (!StringUtils.isBlank(s)) {
                return WorkspaceTimelineItem.WorkspaceActionType.valueOf(s);
            }
        } catch (IllegalArgumentException e) {
            logger.info("Failed to read action type.", e);
        }
        return WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_UNKNOWN;
    }

    /**
     * Unlike the action, the object type goes straight through Enum.valueOf, so an unknown name
     * throws IllegalArgumentException and a null one NullPointerException. Neither is an
     * SQLException, which is why getTimeLineItemsForWorkspace catches each row separately.
     */
    public WorkspaceTimelineItem readWorkspaceTimelineItem(ResultSet rs) throws SQLException {
        return new WorkspaceTimelineItem(
                rs.getString(USER_COLUMN),
                readSafeActionType(rs.getString(ACTION_COLUMN)),
                workspaceKey,
                ITaggingService.TaggableType.valueOf(rs.getString(OBJECT_TYPE_COLUMN)),
                rs.getString(OBJECT_PROJECT_KEY_COLUMN),
                rs.getString(OBJECT_ID_COLUMN),
                rs.getLong(ITEM_TIME_COLUMN)
        ).withDetails(JSON.parse(rs.getString(DETAILS_COLUMN), JsonObject.class));
    }

    /**
     * Groups rows by object ref, keeping each list in result-set order; rows whose type could not
     * be read all share the null-type ref for their object id.
     */
    private Map<TaggableObjectsService.TaggableObjectRef, List<WorkspaceTimelineItem>> readAsMap(ResultSet rs)
            throws SQLException {
        Map<TaggableObjectsService.TaggableObjectRef, List<WorkspaceTimelineItem>> ret = new HashMap<>();
        while (rs.next()) {
            TaggableObjectsService.TaggableObjectRef ref = makeTaggableObjectRef(rs);
            WorkspaceTimelineItem ti = readWorkspaceTimelineItem(rs);
            if (ret.containsKey(ref)) {
                ret.get(ref).add(ti);
            } else {
                ret.put(ref, Lists.newArrayList(ti));
            }
        }
        return ret;
    }

    /**
     * Nullable string fields are bound as SQL NULL VARCHAR; user, details, time and workspace key
     * are bound directly. The cache is touched only after commit, so a failed write leaves it as
     * it was.
     */
    void insert(DSSDBConnection conn, WorkspaceTimelineItem ti) throws CodedSQLException {
        final String key = objectKey(ti.objectType, ti.projectKey, ti.objectId);
        try {
            final PreparedStatement ps = getPreparedStatement(conn, insert);
            ps.setString(1, ti.user);
            if (ti.action != null) {
                ps.setString(2, ti.action.toString());
            } else {
                ps.setNull(2, Types.VARCHAR);
            }
            if (ti.objectType != null) {
                ps.setString(3, ti.objectType.toString());
            } else {
                ps.setNull(3, Types.VARCHAR);
            }
            if (ti.projectKey != null) {
                ps.setString(4, ti.projectKey);
            } else {
                ps.setNull(4, Types.VARCHAR);
            }
            if (ti.objectId != null) {
                ps.setString(5, ti.objectId);
            } else {
                ps.setNull(5, Types.VARCHAR);
            }
            ps.setString(6, JSON.json(ti.details));
            ps.setLong(7, ti.time);
            ps.setString(8, workspaceKey);
            ps.execute();
            conn.commit();
            // The new item becomes the latest one for its object, for the whole workspace
            // (ROOT_CACHE_KEY) and for its user; the first-item cache is left as is.
            this.cache.latestItemCache.put(key, ti);
            this.cache.latestItemCache.put(ROOT_CACHE_KEY, ti);
            this.cache.latestItemCache.put(getUserCacheKey(ti.user), ti);
            this.cache.contributors.add(ti.user);
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, FAILED_TO_ACCESS_TIMELINES_DATABASE, e);
        }
    }

    /**
     * Sets ITEM_TIME to the current clock, not ti.time. ti.time is used only to find the row, and
     * objectType and action must be non-null here.
     */
    void update(DSSDBConnection conn, WorkspaceTimelineItem ti) throws CodedSQLException {
        final String key = objectKey(ti.objectType, ti.projectKey, ti.objectId);
        try {
            final PreparedStatement ps = getPreparedStatement(conn, update);
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, JSON.json(ti.details));
            ps.setString(3, workspaceKey);
            ps.setString(4, ti.objectType.toString());
            ps.setString(5, ti.projectKey);
            ps.setString(6, ti.objectId);
            ps.setString(7, ti.action.toString());
            ps.setLong(8, ti.time);
            ps.execute();
            conn.commit();
            // Entries are invalidated, not replaced, because the stored time now differs from
            // ti.time and the next read must fetch the updated row.
            this.cache.latestItemCache.invalidate(key);
            this.cache.latestItemCache.invalidate(ROOT_CACHE_KEY);
            this.cache.latestItemCache.invalidate(getUserCacheKey(ti.user));
            this.cache.contributors.add(ti.user);
        } catch (Exception e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, FAILED_TO_ACCESS_TIMELINES_DATABASE, e);
        }
    }

    /**
     * Cache-first lookup: a missing entry, or one whose time is zero or negative, triggers a
     * query. With no matching row a fresh WorkspaceTimelineItem is cached and the method returns
     * what it held before the query: null on a cold miss.
     */
    WorkspaceTimelineItem getFirstForObject(DSSDBConnection conn, ITaggingService.TaggableType objectType, String projectKey, String objectId) throws CodedSQLException {
        try {
            final String key = objectKey(objectType, projectKey, objectId);
            WorkspaceTimelineItem item = cache.firstItemCache.getIfPresent(key);
            if (item == null || item.time <= 0) {
                final PreparedStatement ps = getPreparedStatement(conn, getFirstForObject);
                ps.setString(1, this.workspaceKey);
                ps.setString(2, objectType.toString());
                ps.setString(3, projectKey);
                ps.setString(4, objectId);
                ps.execute();
                try (ResultSet rs = ps.getResultSet()) {
                    if (rs.next()) {
                        item = readWorkspaceTimelineItem(rs);
                        cache.firstItemCache.put(key, item);
                    } else {
                        cache.firstItemCache.put(key, new WorkspaceTimelineItem());
                    }
                }
            }
            return item;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, FAILED_TO_ACCESS_TIMELINES_DATABASE, e);
        }
    }

    /**
     * Same cache-then-query flow as getFirstForObject, but against latestItemCache, which insert
     * and update also maintain for this object key.
     */
    WorkspaceTimelineItem getLatestForObject(DSSDBConnection conn, ITaggingService.TaggableType objectType, String projectKey, String objectId) throws CodedSQLException {
        try {
            final String key = objectKey(objectType, projectKey, objectId);
            WorkspaceTimelineItem item = cache.latestItemCache.getIfPresent(key);
            if (item == null || item.time <= 0) {
                final PreparedStatement ps = getPreparedStatement(conn, getLatestForObject);
                ps.setString(1, this.workspaceKey);
                ps.setString(2, objectType.toString());
                ps.setString(3, projectKey);
                ps.setString(4, objectId);
                ps.execute();
                try (ResultSet rs = ps.getResultSet()) {
                    if (rs.next()) {
                        item = readWorkspaceTimelineItem(rs);
                        cache.latestItemCache.put(key, item);
                    } else {
                        cache.latestItemCache.put(key, new WorkspaceTimelineItem());
                    }
                }
            }
            return item;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, FAILED_TO_ACCESS_TIMELINES_DATABASE, e);
        }
    }

    /**
     * User entries share latestItemCache with object and root entries; the "$$$user$$$" prefix
     * keeps them apart.
     */
    WorkspaceTimelineItem getLatestForUser(DSSDBConnection conn, String userId) throws CodedSQLException {
        try {
            final String key = getUserCacheKey(userId);
            WorkspaceTimelineItem item = cache.latestItemCache.getIfPresent(key);
            if (item == null || item.time <= 0) {
                final PreparedStatement ps = getPreparedStatement(conn, getLatestForUser);
                ps.setString(1, this.workspaceKey);
                ps.setString(2, userId);
                ps.execute();
                try (ResultSet rs = ps.getResultSet()) {
                    if (rs.next()) {
                        item = readWorkspaceTimelineItem(rs);
                        cache.latestItemCache.put(key, item);
                    } else {
                        cache.latestItemCache.put(key, new WorkspaceTimelineItem());
                    }
                }
            }
            return item;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, FAILED_TO_ACCESS_TIMELINES_DATABASE, e);
        }
    }

    /**
     * Reuses the paged workspace query with a limit of 1 and an offset of 0, so it reads the
     * single newest row; the result is cached under ROOT_CACHE_KEY.
     */
    WorkspaceTimelineItem getLatest(DSSDBConnection conn) throws CodedSQLException {
        try {
            final String key = ROOT_CACHE_KEY;
            WorkspaceTimelineItem item = cache.latestItemCache.getIfPresent(key);
            if (item == null || item.time <= 0) {
                final PreparedStatement ps = getPreparedStatement(conn, getForWorkspace);
                ps.setString(1, this.workspaceKey);
                ps.setInt(2, 1);
                ps.setInt(3, 0);
                ps.execute();
                final WorkspaceTimeline result = new WorkspaceTimeline();
                try (ResultSet rs = ps.getResultSet()) {
                    if (rs.next()) {
                        item = readWorkspaceTimelineItem(rs);
                        cache.latestItemCache.put(key, item);
                    } else {
                        cache.latestItemCache.put(key, new WorkspaceTimelineItem());
                    }
                }
            }
            return item;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, FAILED_TO_ACCESS_TIMELINES_DATABASE, e);
        }
    }

    /**
     * Removes every row for this workspace key. Failures are logged rather than thrown, and the
     * caches are left untouched.
     */
    public void delete(DSSDBConnection conn){
      clearTimelineTable(conn);
    }

    private void clearTimelineTable(DSSDBConnection conn) {
        try {
            final PreparedStatement deleteWorkspaceTimelineItems = getPreparedStatement(conn, deleteWorkspaceTimeline);
            logger.debugV("Deleting timeline items for %s", workspaceKey);
            deleteWorkspaceTimelineItems.setString(1, workspaceKey);
            deleteWorkspaceTimelineItems.execute();
            conn.commit();
        } catch (SQLException e) {
            logger.errorV(e, "Failed to remove timeline items from for workspace %s when deleting workspace.", workspaceKey);
        }
    }

    /**
     * A row that cannot be turned into an item is logged and skipped, so the result may hold fewer
     * than limit items even when more rows exist.
     */
    WorkspaceTimeline getTimeLineItemsForWorkspace(DSSDBConnection conn, int from, int limit) throws CodedSQLException {
        try {
            final PreparedStatement ps = getPreparedStatement(conn, getForWorkspace);
            ps.setString(1, this.workspaceKey);
            ps.setInt(2, limit);
            ps.setInt(3, from);
            ps.execute();
            final WorkspaceTimeline result = new WorkspaceTimeline();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    try {
                        result.items.add(readWorkspaceTimelineItem(rs));
                    } catch (Exception e) {
                        logger.info("Failed to read timeline item", e);
                    }
                }
            }
            return result;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, FAILED_TO_ACCESS_TIMELINES_DATABASE, e);
        }
    }

    /**
     * Copies the page of items from getTimeLineItemsForWorkspace into the versioned result type;
     * no other field of it is set here.
     */
    WorkspaceTimelinesService.WorkspaceTimelineWithVersioning getForWorkspace(DSSDBConnection conn, int from, int limit) throws CodedSQLException {
        try {
            final WorkspaceTimelinesService.WorkspaceTimelineWithVersioning ret = new WorkspaceTimelinesService.WorkspaceTimelineWithVersioning();
            ret.items.addAll(this.getTimeLineItemsForWorkspace(conn, from, limit).items);
            return ret;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, FAILED_TO_ACCESS_TIMELINES_DATABASE, e);
        }
    }

    /**
     * Returns an empty map when no row is newer than since.
     */
    Map<com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef, List<WorkspaceTimelineItem>> getRecent(DSSDBConnection conn, long since) throws CodedSQLException {
        try {
            final PreparedStatement ps = getPreparedStatement(conn, getRecent);
            ps.setString(1, this.workspaceKey);
            ps.setLong(2, since);
            try (ResultSet rs = ps.executeQuery()) {
                return readAsMap(rs);
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, FAILED_TO_ACCESS_TIMELINES_DATABASE, e);
        }
    }

    /**
     * Prefix keeps user keys from colliding with object keys built by objectKey and with
     * ROOT_CACHE_KEY in the shared latestItemCache.
     */
    private String getUserCacheKey(String login) {
        return "$$$user$$$" + login;
    }

    /**
     * Key of the newest item for the whole workspace in latestItemCache, written by insert and
     * getLatest and invalidated by update.
     */
    private static final String ROOT_CACHE_KEY = "$$$root$$$";

    /**
     * contributors is a concurrent set of user logins. The two Guava caches are each capped by the
     * dku.workspace.timeline.itemsCache parameter (default 10000) and evict entries past that
     * size.
     */
    public static class WorkspaceCache {
        Set<String> contributors = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        Cache<String, WorkspaceTimelineItem> firstItemCache = CacheBuilder.newBuilder()
                .maximumSize(DKUApp.getParams().getIntParam("dku.workspace.timeline.itemsCache", 10000)).build();
        Cache<String, WorkspaceTimelineItem> latestItemCache = CacheBuilder.newBuilder()
                .maximumSize(DKUApp.getParams().getIntParam("dku.workspace.timeline.itemsCache", 10000)).build();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.timelines");
}
