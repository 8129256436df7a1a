/*
 * Stores and reads one project's activity timeline in a SQL table whose rows carry user, action,
 * object type, object id, JSON details, an ITEM_TIME number and the project key. The constructor
 * builds every statement once from the resolved table and dialect; methods bind projectKey as the
 * first WHERE value, and write methods commit on the connection themselves. Lookups of an object's
 * first item, or of the latest item by object, user, object-and-user or project, go through Guava
 * caches in ProjectCache, which insert and update refresh after their commit. A contributor set is
 * seeded once by fetchInitialUIData and grows on each write. Two one-off migrations move legacy
 * COMMENT rows into discussions and rename article ids.
 */
package com.daltetra.dip.timelines;

import static com.daltetra.dip.MiscCodes.ERR_MISC_EIDB;
import static com.google.common.collect.Lists.newArrayList;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.Discussion.DiscussionReply;
import com.daltetra.dip.discussions.DiscussionsCacheService;
import com.daltetra.dip.discussions.DiscussionsInternalDB;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.timelines.TimelinesService.TimelineWithVersioning;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ProjectTimelineBehavior {
    /**
     * Shared logger under the "dku.timelines" name; unreadable rows are logged at info, and
     * failures while seeding contributors at error.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.timelines");

    /**
     * Each statement here filters on or fills the PROJECT_KEY column with this value, which scopes
     * the instance to one project's rows in a table that holds a PROJECT_KEY per row.
     */
    public final String projectKey;

    /**
     * Per-instance caches. Only insert, update, getTimelineItem and fetchProjectContributors write
     * to them.
     */
    private final ProjectCache cache = new ProjectCache();

    /**
     * Table and dialect fixed at construction. Every SQL string below is derived from them once,
     * including the quote() calls, so assigning a new dialect later does not change the prepared
     * SQL text.
     */
    private SQLTable resolvedTable;
    public SQLDialect dialect;

    public static final String timelineTable = "TIMELINE_ITEM";

    private static final String USER_COLUMN = "USER";
    private static final String ACTION_COLUMN = "ACTION";
    static final String OBJECT_TYPE_COLUMN = "OBJECT_TYPE";
    static final String OBJECT_ID_COLUMN = "OBJECT_ID";
    private static final String DETAILS_COLUMN = "DETAILS";
    public static final String ITEM_TIME_COLUMN = "ITEM_TIME";
    private static final SchemaColumn OBJECT_TYPE_SCHEMA_COLUMN = new SchemaColumn(OBJECT_TYPE_COLUMN, Type.STRING);
    private static final SchemaColumn OBJECT_ID_SCHEMA_COLUMN = new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING);
    public static final String PROJECT_KEY_COLUMN = "PROJECT_KEY";
    static final SchemaColumn PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING);
    /**
     * Insert adds its columns in this array's order, so reordering the array changes which bound
     * value lands in which column unless insert's setX indexes change with it.
     */
    static final SchemaColumn[] timelineColumns = new SchemaColumn[] { new SchemaColumn(USER_COLUMN, Type.STRING),
            new SchemaColumn(ACTION_COLUMN, Type.STRING), OBJECT_TYPE_SCHEMA_COLUMN, OBJECT_ID_SCHEMA_COLUMN,
            new SchemaColumn(DETAILS_COLUMN, Type.STRING), new SchemaColumn(ITEM_TIME_COLUMN, Type.BIGINT),
            PROJECT_KEY_SCHEMA_COLUMN };

    /**
     * One factory builds the compound WHERE expressions for getRecent and the comment delete.
     */
    private static final ExpressionBuilderFactory EBF = new ExpressionBuilderFactory();

    /**
     * Compiles every statement for this project up front: builder-made ones through
     * toSQL(dialect), the rest by hand with quote() around each column. A wheres(...) call takes
     * one positional parameter per named column, in the order named, which is the order the
     * methods bind them.
     */
    public ProjectTimelineBehavior(String projectKey, SQLTable resolvedTable, SQLDialect dialect) {
        this.projectKey = projectKey;
        this.resolvedTable = resolvedTable;
        this.dialect = dialect;

        insert = InsertQueryBuilder.insertInto(resolvedTable).addColumns(timelineColumns).toSQL(dialect);

        // Every row of the project with no ORDER BY, so rows arrive in whatever order the database
        // returns; read by the comment migration and getContributorsForAllObjects.
        getAll = SimpleSelectQueryBuilder.selectAll().from(resolvedTable, resolvedTable.getTable())
                .wheres(PROJECT_KEY_COLUMN).toSQL(dialect);

        // Project equality plus ITEM_TIME strictly greater than the second bound value.
        getRecent = selectAllColumnsFromTimeline()
                .where(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ)
                        .and(EBF.parameterizedColumnOperation(ITEM_TIME_COLUMN, OperatorType.GT)))
                .toSQL(dialect);

        // Newest first for one object, with limit and from bound after the three filters.
        getForObject = getQueryForObject().descending().withParameterizedMax().toSQL(dialect);

        // Both sort ascending on ITEM_TIME, so first() yields the earliest row and last() the most
        // recent one.
        getFirstForObject = getQueryForObject().first().toSQL(dialect);
        getLatestForObject = getQueryForObject().last().toSQL(dialect);

        // Adds USER as a fourth filter after project, type and id.
        getLatestForObjectAndUser = getQueryForObject().wheres(USER_COLUMN).last().toSQL(dialect);

        // Most recent row by one user anywhere in the project.
        getLastItemAndUser = SimpleSelectQueryBuilder.selectAll().from(resolvedTable, resolvedTable.getTable())
                .wheres(PROJECT_KEY_COLUMN, USER_COLUMN).orderedBy(ITEM_TIME_COLUMN).last().toSQL(dialect);

        getForProject = SimpleSelectQueryBuilder.selectAll().from(resolvedTable, resolvedTable.getTable())
                .wheres(PROJECT_KEY_COLUMN).orderedBy(ITEM_TIME_COLUMN).descending().withParameterizedMax()
                .toSQL(dialect);
        // Paged like getForProject but with OBJECT_TYPE as a second filter, which getForWiki binds
        // to ARTICLE.
        getForWiki = SimpleSelectQueryBuilder.selectAll().from(resolvedTable, resolvedTable.getTable())
                .wheres(PROJECT_KEY_COLUMN, OBJECT_TYPE_COLUMN).orderedBy(ITEM_TIME_COLUMN).descending()
                .withParameterizedMax().toSQL(dialect);

        getLastItem = SimpleSelectQueryBuilder.selectAll().from(resolvedTable, resolvedTable.getTable())
                .wheres(PROJECT_KEY_COLUMN).orderedBy(ITEM_TIME_COLUMN).last().toSQL(dialect);

        // Selects only USER, so the readers take it from column index 1.
        listContributors = SimpleSelectQueryBuilder.select(USER_COLUMN).from(resolvedTable, resolvedTable.getTable())
                .wheres(PROJECT_KEY_COLUMN, OBJECT_TYPE_COLUMN, OBJECT_ID_COLUMN).orderedBy(ITEM_TIME_COLUMN)
                .toSQL(dialect);

        listContributorsForWiki = SimpleSelectQueryBuilder.select(USER_COLUMN).from(resolvedTable, resolvedTable.getTable())
                .wheres(PROJECT_KEY_COLUMN, OBJECT_TYPE_COLUMN).orderedBy(ITEM_TIME_COLUMN).toSQL(dialect);

        // SET values come first (new time, details) and the WHERE keys follow, ending with the old
        // ITEM_TIME, so a caller must pass the item's stored time for its row to match.
        update = "UPDATE " + dialect.getQuotedTableFullName(resolvedTable) + " SET " + quote(ITEM_TIME_COLUMN)
                + "=?, " + quote(DETAILS_COLUMN) + "=? WHERE " + quote(PROJECT_KEY_COLUMN) + "=? AND "
                + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=? AND " + quote(ACTION_COLUMN)
                + "=? AND " + quote(ITEM_TIME_COLUMN) + "=?";

        // Renames every row of one object; used for a single rename and, batched, by the article
        // migration.
        changeObjectId = "UPDATE " + dialect.getQuotedTableFullName(resolvedTable) + " SET " + quote(OBJECT_ID_COLUMN)
                + "=? WHERE " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND "
                + quote(OBJECT_ID_COLUMN) + "=?";

        // Rewrites the USER value on all of one user's rows in the project.
        flagDeletedUser = "UPDATE " + dialect.getQuotedTableFullName(resolvedTable) + " SET " + quote(USER_COLUMN)
                + "=? WHERE " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(USER_COLUMN) + "=?";

        // Removes all rows of one object in this project.
        deleteObject = "DELETE FROM " + dialect.getQuotedTableFullName(resolvedTable) + " WHERE " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN)
                + "=? AND " + quote(OBJECT_ID_COLUMN) + "=?";

        // The inner query groups the project's rows per object and takes MIN and MAX of ITEM_TIME;
        // the two self-joins find the rows at those times to read their users. Example: rows at
        // 100 by alice and 250 by bob give created=100, createdBy=alice, updated=250,
        // updatedBy=bob. If two rows share the MIN or MAX time, the join yields one result row per
        // match.
        getCreationAndUpdateInfo = "SELECT t." + quote(PROJECT_KEY_COLUMN) + ", t." + quote(OBJECT_TYPE_COLUMN) + ", t." + quote(OBJECT_ID_COLUMN) + ", u1." + quote(USER_COLUMN) + " as createdBy, u2." + quote(USER_COLUMN) + " as updatedBy, t.created, t.updated FROM "
                          + "(SELECT " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + ", MIN(" + quote(ITEM_TIME_COLUMN) + ") as created, MAX(" + quote(ITEM_TIME_COLUMN) + ") as updated"
                          + " FROM " + dialect.getQuotedTableFullName(resolvedTable)+ " WHERE " + quote(PROJECT_KEY_COLUMN) + "=? GROUP BY " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + ") as t "
                          + "INNER JOIN "+dialect.getQuotedTableFullName(resolvedTable)+" as u1 "
                          + "ON t."+ quote(PROJECT_KEY_COLUMN) + " = u1." + quote(PROJECT_KEY_COLUMN) + " AND t." + quote(OBJECT_TYPE_COLUMN) + " = u1." + quote(OBJECT_TYPE_COLUMN) + " AND t." + quote(OBJECT_ID_COLUMN) + " = u1." + quote(OBJECT_ID_COLUMN) + " AND t.created = u1." + quote(ITEM_TIME_COLUMN) + " "
                          + "INNER JOIN "+dialect.getQuotedTableFullName(resolvedTable)+" as u2 "
                          + "ON t."+ quote(PROJECT_KEY_COLUMN) + " = u2." + quote(PROJECT_KEY_COLUMN) + " AND t." + quote(OBJECT_TYPE_COLUMN) + " = u2." + quote(OBJECT_TYPE_COLUMN) + " AND t." + quote(OBJECT_ID_COLUMN) + " = u2." + quote(OBJECT_ID_COLUMN) + " AND t.updated = u2." + quote(ITEM_TIME_COLUMN);

        // USER of every project row, duplicates included; the contributor set collapses them.
        fetchProjectContributors = SimpleSelectQueryBuilder.select(USER_COLUMN).from(resolvedTable, resolvedTable.getTable())
                .wheres(PROJECT_KEY_COLUMN).toSQL(dialect);

        // Deletes all rows of the project in one statement.
        deleteProjectTimeline = DeleteQueryBuilder.deleteFrom(resolvedTable).withParameterizedEqualWheres(PROJECT_KEY_COLUMN).toSql(dialect);
    }

    /**
     * Seeds the contributor cache. fetchProjectContributors asserts the set is still empty, so
     * with assertions enabled this must run once per instance and before any insert or update adds
     * a user.
     */
    void fetchInitialUIData(DSSDBConnection conn) {
        fetchProjectContributors(conn);
    }

    public SQLTable getResolvedTable() {
        return resolvedTable;
    }

    public SQLDialect getDialect() {
        return dialect;
    }

    /**
     * SQL text for each operation, assigned only in the constructor. The methods below bind
     * placeholders by position, so changing a builder call there means changing the matching setX
     * indexes as well.
     */
    private final String insert;

    private final String getAll;

    private final String getRecent;

    private final String getForObject;

    private final String getFirstForObject;

    private final String getLatestForObject;

    private final String getLatestForObjectAndUser;

    private final String getLastItemAndUser;

    private final String getForProject;

    private final String getForWiki;

    private final String getLastItem;

    private final String listContributors;

    private final String listContributorsForWiki;

    private final String update;

    private final String changeObjectId;

    private final String flagDeletedUser;

    private final String deleteObject;

    private final String getCreationAndUpdateInfo;

    private final String fetchProjectContributors;

    private final String deleteProjectTimeline;

    /**
     * Every statement in this class except the comment delete comes from here. The methods never
     * close what it returns, only their result sets. Being protected, it can be overridden to
     * supply statements another way.
     */
    protected PreparedStatement getPreparedStatement(DSSDBConnection conn, String sql) throws CodedSQLException {
        return conn.getOrCreatePreparedStatement(sql);
    }

    /**
     * Called only from the constructor's hand-built SQL; quoting follows the dialect.
     */
    private String quote(String identifier) {
        return dialect.quoteIdentifier(identifier);
    }

    /**
     * SELECT * on the resolved table through the general SelectQueryBuilder, which getRecent uses
     * for its compound WHERE expression.
     */
    private SelectQueryBuilder selectAllColumnsFromTimeline() {
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolvedTable, resolvedTable.getTable());
        sqb.select("*");
        return sqb;
    }

    /**
     * Base for the per-object queries: filters project, type, id in that order, ascending on
     * ITEM_TIME; callers add direction, first/last or paging.
     */
    private SimpleSelectQueryBuilder getQueryForObject() {
        return SimpleSelectQueryBuilder.selectAll().from(resolvedTable, resolvedTable.getTable())
                .wheres(PROJECT_KEY_COLUMN, OBJECT_TYPE_COLUMN, OBJECT_ID_COLUMN).orderedBy(ITEM_TIME_COLUMN);
    }

    /**
     * Key for the project-wide latest item. latestItemCache also holds object, user and
     * object-and-user keys, and the $$$ markers and prefixes keep the four kinds from clashing.
     */
    private static final String ROOT_CACHE_KEY = "$$$root$$$";

    /**
     * The latest-item cache holds four key kinds, the first-item cache only object keys. Each
     * cache's maximum size comes from the dku.project.timeline.itemsCache parameter, default
     * 10000, read when the instance is built; past that size Guava evicts entries.
     */
    public static class ProjectCache {
        /**
         * Backed by a ConcurrentHashMap, so adds from writes and iteration in getContributors can
         * happen at the same time.
         */
        Set<String> contributors = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        Cache<String, TimelineItem> firstItemCache = CacheBuilder.newBuilder()
                .maximumSize(DKUApp.getParams().getIntParam("dku.project.timeline.itemsCache", 10000)).build();
        Cache<String, TimelineItem> latestItemCache = CacheBuilder.newBuilder()
                .maximumSize(DKUApp.getParams().getIntParam("dku.project.timeline.itemsCache", 10000)).build();
    }

    /**
     * Lets each lookup pass its query as a lambda that may throw SQLException; getTimelineItem
     * runs it only on a cache miss and wraps that exception.
     */
    @FunctionalInterface
    private interface TimelineItemLoader {
        @Nullable TimelineItem load() throws SQLException;
    }

    /**
     * Rejects null, empty and whitespace-only values and the literal "no:auth"; getContributors
     * applies the same test again when reading the set.
     */
    private static boolean isValidContributor(@Nullable String contributor) {
        return isNotBlank(contributor) && !"no:auth".equals(contributor);
    }

    /**
     * Every place that gathers contributors goes through this check, so a rejected value is logged
     * at warn and never stored.
     */
    private static void addContributor(Collection<String> contributors, @Nullable String contributor) {
        if (isValidContributor(contributor)) {
            contributors.add(contributor);
        } else {
            logger.warnV("Invalid contributor '%s' not added to list of contributors: ", contributor);
        }
    }

    /**
     * Loads USER from every project row into the cache set. Any failure is logged and swallowed,
     * leaving whatever users were read before it, so later calls see a partial list rather than an
     * error.
     */
    private void fetchProjectContributors(DSSDBConnection conn) {
        assert cache.contributors.isEmpty() : "Should not fetch contributors after the cache has already been updated.";
        try {
            PreparedStatement ps = getPreparedStatement(conn, fetchProjectContributors);
            ps.setString(1, projectKey);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    addContributor(cache.contributors, rs.getString(1));
                }
            }
        } catch (Exception e) {
            logger.errorV(e, "Could not fetch the project contributors for project %s.", projectKey);
        }
    }

    /**
     * Example: a type whose toString is T, project P1 and id orders give T$$$P1$$$orders. Used for
     * the per-object entries of both caches.
     */
    private String objectKey(TaggableType objectType, String objectId) {
        return objectType + "$$$" + projectKey + "$$$" + objectId;
    }

    /**
     * An OBJECT_TYPE that no longer parses as a TaggableType is logged at info and yields a ref
     * with a null type instead of an exception; the id is kept as stored.
     */
    private TaggableObjectRef makeTaggableObjectRef(ResultSet rs) throws SQLException {
        TaggableType type = null;
        try {
            type = ITaggingService.TaggableType.valueOf(rs.getString(OBJECT_TYPE_COLUMN));
        } catch (Exception e) {
            logger.info("Taggable type does not exist anymore: " + rs.getString(OBJECT_TYPE_COLUMN) + " " + ExceptionUtils.getMessageWithCauses(e));
        }
        return new TaggableObjectRef(projectKey, type, rs.getString(OBJECT_ID_COLUMN));
    }

    /**
     * A null, blank or unknown action name maps to ActionType.UNKNOWN, so rows whose action left
     * the enum still load.
     */
    private ActionType readSafeActionType(String s) {
        try {
            if (!StringUtils.isBlank(s))
                return TaggableObjectChangedEvent.ActionType.valueOf(s);
        } catch (IllegalArgumentException e) {
            logger.info("Failed to read action type.", e);
        }
        return TaggableObjectChangedEvent.ActionType.UNKNOWN;
    }

    /**
     * Unlike the action, OBJECT_TYPE goes through a plain valueOf, so an unknown type throws
     * IllegalArgumentException. The list readers catch that per row and skip the row, while
     * readAsMap lets it escape. DETAILS is parsed from its JSON text.
     */
    public TimelineItem readTimelineItem(ResultSet rs) throws SQLException {
        return new TimelineItem(rs.getString(USER_COLUMN), readSafeActionType(rs.getString(ACTION_COLUMN)), projectKey,
                TaggableType.valueOf(rs.getString(OBJECT_TYPE_COLUMN)), rs.getString(OBJECT_ID_COLUMN), null,
                rs.getLong(ITEM_TIME_COLUMN)).withDetails(
                        JSON.parse(rs.getString(DETAILS_COLUMN), JsonObject.class));
    }

    /**
     * Logs and skips any row that fails to read, so the list can be shorter than the result set;
     * an SQLException from rs.next() still propagates.
     */
    private List<TimelineItem> readAsTimelineItemsList(ResultSet rs) throws SQLException {
        List<TimelineItem> ret = new ArrayList<>();
        while (rs.next()) {
            try {
                ret.add(readTimelineItem(rs));
            } catch (Exception e) {
                logger.info("Failed to read timeline item", e);
            }
        }
        return ret;
    }

    /**
     * Groups items by object ref, each list keeping result-set order. There is no per-row catch,
     * so one unreadable row fails the whole call.
     */
    private Map<TaggableObjectRef, List<TimelineItem>> readAsMap(ResultSet rs) throws SQLException {
        Map<TaggableObjectRef, List<TimelineItem>> ret = new HashMap<>();
        while (rs.next()) {
            TaggableObjectRef ref = makeTaggableObjectRef(rs);
            TimelineItem ti = readTimelineItem(rs);

            if (ret.containsKey(ref)) {
                ret.get(ref).add(ti);
            } else {
                ret.put(ref, Lists.newArrayList(ti));
            }
        }
        return ret;
    }

    /**
     * Bind order must follow timelineColumns: user, action, type, id, details, time, project.
     * Caches are written only after the commit succeeds. The new item becomes the latest for its
     * object, the project (root key), its user and the object-and-user pair. In the first-item
     * cache only a not-found placeholder for the object is dropped.
     */
    void insert(DSSDBConnection conn, TimelineItem ti) throws CodedSQLException {
        String key = objectKey(ti.objectType, ti.objectId);
        try {
            final PreparedStatement ps = getPreparedStatement(conn, insert);
            ps.setString(1, ti.user);
            ps.setString(2, ti.action.toString());
            ps.setString(3, ti.objectType.toString());
            ps.setString(4, ti.objectId);
            ps.setString(5, JSON.json(ti.details));
            ps.setLong(6, ti.time);
            ps.setString(7, projectKey);

            ps.execute();
            conn.commit();
            // Each put replaces the cached latest entry unconditionally, whatever ti.time is, and
            // happens only after the commit returned.
            cache.latestItemCache.put(key, ti);
            cache.latestItemCache.put(ROOT_CACHE_KEY, ti);
            cache.latestItemCache.put(getUserCacheKey(ti.user), ti);
            cache.latestItemCache.put(getObjectAndUserCacheKey(ti.objectType, ti.objectId, ti.user), ti);
            TimelineItem cachedFirst = cache.firstItemCache.getIfPresent(key);
            // A cached real first item stays, as the new row is taken not to predate it. Only the
            // placeholder from getTimelineItem, time -1, is dropped, so the next getFirstForObject
            // queries again.
            if (cachedFirst != null && cachedFirst.time <= 0) {
                cache.firstItemCache.invalidate(key);
            }
            // Runs only on success; an exception before it leaves the contributor set unchanged.
            addContributor(cache.contributors, ti.user);
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Matches the row by project, type, id, action and the item's existing time, then moves
     * ITEM_TIME to now and rewrites DETAILS. After the commit, ti.time is set to the new time
     * before the item is put in the caches. Unlike insert, any failure, not just SQLException,
     * is wrapped.
     */
    void update(DSSDBConnection conn, TimelineItem ti) throws CodedSQLException {
        String key = objectKey(ti.objectType, ti.objectId);
        try {
            final PreparedStatement ps = getPreparedStatement(conn, update);
            long newTime = System.currentTimeMillis();
            ps.setLong(1, newTime);
            ps.setString(2, JSON.json(ti.details));
            ps.setString(3, projectKey);
            ps.setString(4, ti.objectType.toString());
            ps.setString(5, ti.objectId);
            ps.setString(6, ti.action.toString());
            // The old time is bound here and ti.time is overwritten only after the commit, which
            // keeps the WHERE matched to the stored row. If no row matches, the UPDATE changes
            // nothing, but the caches below are still refreshed.
            ps.setLong(7, ti.time);

            ps.execute();
            conn.commit();
            ti.time = newTime;
            cache.latestItemCache.put(key, ti);
            cache.latestItemCache.put(ROOT_CACHE_KEY, ti);
            cache.latestItemCache.put(getUserCacheKey(ti.user), ti);
            cache.latestItemCache.put(getObjectAndUserCacheKey(ti.objectType, ti.objectId, ti.user), ti);
            addContributor(cache.contributors, ti.user);
        } catch (Exception e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Rewrites OBJECT_ID on every row of the object in this project, then commits; an old id with
     * no rows updates zero rows without error.
     */
    void changeObjectId(DSSDBConnection conn, TaggableType objectType, String oldId, String newId) throws CodedSQLException {
        try {
            final PreparedStatement ps = getPreparedStatement(conn, changeObjectId);
            ps.setString(1, newId);
            ps.setString(2, projectKey);
            ps.setString(3, objectType.toString());
            ps.setString(4, oldId);

            ps.execute();
            conn.commit();
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Shared by the cached and uncached first-item lookups; returns null when the object has no
     * rows, and throws raw SQLException so each caller chooses how to wrap it.
     */
    private TimelineItem getFirstForObjectInternal(DSSDBConnection conn, TaggableType objectType, String objectId) throws SQLException {
        final PreparedStatement ps = getPreparedStatement(conn, getFirstForObject);
        ps.setString(1, projectKey);
        ps.setString(2, objectType.toString());
        ps.setString(3, objectId);

        ps.execute();

        try (ResultSet rs = ps.getResultSet()) {
            return rs.next() ? readTimelineItem(rs) : null;
        }
    }

    /**
     * Always queries the database and neither reads nor fills firstItemCache, so an object with no
     * rows yields null without leaving a placeholder.
     */
    @Nullable TimelineItem getFirstForObjectNoCache(DSSDBConnection conn, TaggableType objectType, String objectId) throws CodedSQLException {
        try {
            return getFirstForObjectInternal(conn, objectType, objectId);
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * On a hit this returns the cached item, or null for a remembered miss, without touching the
     * database.
     */
    @Nullable TimelineItem getFirstForObject(DSSDBConnection conn, TaggableType objectType, String objectId) throws CodedSQLException {
        TimelineItemLoader loader = () -> getFirstForObjectInternal(conn, objectType, objectId);
        return getTimelineItem(cache.firstItemCache, objectKey(objectType, objectId), loader);
    }

    /**
     * Reads and fills the same latestItemCache entry that insert and update overwrite for this
     * object.
     */
    @Nullable TimelineItem getLatestForObject(DSSDBConnection conn, TaggableType objectType, String objectId) throws CodedSQLException {
        TimelineItemLoader loader = () -> {
            final PreparedStatement ps = getPreparedStatement(conn, getLatestForObject);
            ps.setString(1, projectKey);
            ps.setString(2, objectType.toString());
            ps.setString(3, objectId);

            ps.execute();

            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? readTimelineItem(rs) : null;
            }
        };
        return getTimelineItem(cache.latestItemCache, objectKey(objectType, objectId), loader);
    }

    /**
     * Keyed by object plus login, so each user's latest action on the object is cached separately
     * from the object's overall latest.
     */
    @Nullable TimelineItem getLatestForObjectAndUser(DSSDBConnection conn, TaggableType objectType, String objectId, String login) throws CodedSQLException {
        TimelineItemLoader loader = () -> {
            final PreparedStatement ps = getPreparedStatement(conn, getLatestForObjectAndUser);
            ps.setString(1, projectKey);
            ps.setString(2, objectType.toString());
            ps.setString(3, objectId);
            ps.setString(4, login);

            ps.execute();

            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? readTimelineItem(rs) : null;
            }
        };
        return getTimelineItem(cache.latestItemCache, getObjectAndUserCacheKey(objectType, objectId, login), loader);
    }

    /**
     * Project-wide latest item under ROOT_CACHE_KEY, which every insert and update overwrites.
     */
    @Nullable TimelineItem getLatest(DSSDBConnection conn) throws CodedSQLException {
        TimelineItemLoader loader = () -> {
            final PreparedStatement ps = getPreparedStatement(conn, getLastItem);
            ps.setString(1, projectKey);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? readTimelineItem(rs) : null;
            }
        };
        return getTimelineItem(cache.latestItemCache, ROOT_CACHE_KEY, loader);
    }

    /**
     * Latest item by one login, under the key that insert and update also write for that user.
     */
    @Nullable TimelineItem getLatestForUser(DSSDBConnection conn, String login) throws CodedSQLException {
        TimelineItemLoader loader = () -> {
            final PreparedStatement ps = getPreparedStatement(conn, getLastItemAndUser);
            ps.setString(1, projectKey);
            ps.setString(2, login);

            ps.execute();

            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? readTimelineItem(rs) : null;
            }
        };
        return getTimelineItem(cache.latestItemCache, getUserCacheKey(login), loader);
    }

    /**
     * On a miss the loader runs and its result is cached, a not-found included, so each key costs
     * at most one query until evicted or overwritten. Example: the first call for an object with
     * no rows runs one query and caches the placeholder; the second call returns null straight
     * from the cache.
     */
    private @Nullable TimelineItem getTimelineItem(Cache<String, TimelineItem> itemCache, String itemKey, TimelineItemLoader loader) throws CodedSQLException {
        TimelineItem item = itemCache.getIfPresent(itemKey);
        if (item == null) {
            try {
                item = loader.load();
            } catch (SQLException e) {
                throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
            }

            // If we didn't find anything use a dummy TimelineItem
            // so we make sure to only perform at most one DB accesses
            // for the same key.
            if (item == null) {
                item = new TimelineItem();
                item.time = -1;
            }
            itemCache.put(itemKey, item);
        }
        // Any item with time 0 or below, the placeholder or a stored row with such a time, is
        // returned as null.
        return item.time > 0 ? item : null;
    }

    /**
     * Reads every project row, keeps COMMENT ones grouped by object, turns each object's first
     * comment into a new discussion and the rest into replies, then deletes the COMMENT rows. Rows
     * that fail to read are logged and skipped. An exception while creating discussions or
     * replies, such as a comment whose details lack "text", leaves the method before the delete,
     * so the COMMENT rows stay.
     */
    public void migrateCommentsToDiscussions(DSSDBConnection conn) throws Exception {
        Map<TaggableObjectRef, List<TimelineItem>> commentsByObject = new HashMap<>();
        final PreparedStatement ps = getPreparedStatement(conn, getAll);
        ps.setString(1, projectKey);

        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try {
                    TimelineItem ti = readTimelineItem(rs);
                    // Only COMMENT actions migrate; other rows are left alone here and by the
                    // delete below.
                    if (ti.action != ActionType.COMMENT) {
                        continue;
                    }

                    TaggableObjectRef tor = new TaggableObjectRef(projectKey, ti.objectType, ti.objectId);

                    if (!commentsByObject.containsKey(tor)) {
                        commentsByObject.put(tor, new ArrayList<TimelineItem>());
                    }
                    commentsByObject.get(tor).add(ti);
                } catch (Exception e) {
                    logger.info("Failed to read timeline item", e);
                }
            }
        }
        logger.infoV("Objects with comments %s", commentsByObject.size());
        // Returning here skips the DiscussionsInternalDB lookup and the delete when there is
        // nothing to move.
        if (commentsByObject.isEmpty()) {
            return;
        }

        DiscussionsInternalDB didb = SpringUtils.getBean(DiscussionsInternalDB.class);
        for (Entry<TaggableObjectRef, List<TimelineItem>> entry : commentsByObject.entrySet()) {
            TaggableObjectRef tor = entry.getKey();
            List<TimelineItem> objectTimeline = entry.getValue();

            String discussionId = null;
            // Items keep result-set order, so the first row read for an object becomes the
            // discussion and later rows its replies; each keeps its original user and time.
            for (TimelineItem ti : objectTimeline) {
                logger.infoV("Add reply for %s", tor.toString());
                // discussionId is blank only until the first comment of this object has created
                // the discussion.
                if (StringUtils.isBlank(discussionId)) {
                    Discussion discussion = createDiscussion(didb, tor.type, tor.projectKey, tor.id, ti.details.get("text").getAsString(), ti.user, ti.time);
                    discussionId = discussion.id;
                } else {
                    replyDiscussion(didb, tor.projectKey, discussionId, ti.details.get("text").getAsString(), ti.user, ti.time);
                }
                // Every comment, the first included, is reported to the discussions cache once its
                // discussion id exists.
                updateDiscussionCache(tor, discussionId, ti.user);
            }
        }

        // This delete filters on ACTION and PROJECT_KEY, so it removes only this project's COMMENT
        // rows. A failure here is logged and rolled back, not rethrown. The
        // discussions already created stay in place.
        try (PreparedStatement deleteComment = conn.prepareNonPersistedStatement(DeleteQueryBuilder.deleteFrom(resolvedTable)
                .where(EBF.col(ACTION_COLUMN).eq("COMMENT")
                        .and(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ)))
                .toSql(dialect))) {
            deleteComment.setString(1, projectKey);
            deleteComment.execute();
            conn.commit();
        } catch (Exception e) {
            logger.error("Failed to delete comments", e);
            conn.rollback();
        }
    }

    /**
     * Rewrites ARTICLE object ids from article names to the ids in the articles cache's names
     * mapping, whose keys are ids and values names. The mapping is read inside a read transaction
     * that closes before any SQL runs. Both passes are batched on one statement and followed by
     * one commit; any failure is wrapped in CodedSQLException.
     */
    public void migrateArticlesToNumericIds(DSSDBConnection conn) throws Exception {
        ArticlesCacheService articlesCacheService = SpringUtils.getBean(ArticlesCacheService.class);
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);

        final Map<String, String> namesMapping;
        try (Transaction t = transactionService.beginRead()) {
            namesMapping = articlesCacheService.getNamesMapping(projectKey);
        }

        if (namesMapping.isEmpty()) {
            return;
        }

        try {
            final PreparedStatement ps = getPreparedStatement(conn, changeObjectId);
            String articleType = ITaggingService.TaggableType.ARTICLE.toString();

            // Two passes through a temporary prefix so that renamed ids cannot collide with existing names
            for (Entry<String, String> entry : namesMapping.entrySet()) {
                // Example: mapping {12: Home} sends Home's rows to __DKU__12 here and to 12 in the
                // second pass. Renaming directly, {1: A, 2: 1} would turn A into 1, and the 1-to-2
                // step could then catch those rows too.
                String articleName = entry.getValue();
                String articleId = entry.getKey();
                ps.setString(1, "__DKU__" + articleId);
                ps.setString(2, projectKey);
                ps.setString(3, articleType);
                ps.setString(4, articleName);
                ps.addBatch();
            }
            // Second pass: each prefixed id is stripped back to the bare numeric id.
            for (String articleId : namesMapping.keySet()) {
                ps.setString(1, articleId);
                ps.setString(2, projectKey);
                ps.setString(3, articleType);
                ps.setString(4, "__DKU__" + articleId);
                ps.addBatch();
            }
            // A JDBC batch runs its commands in the order they were added, so every first-pass
            // rename precedes the second pass.
            ps.executeBatch();
            conn.commit();
        } catch (Exception e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * This is invoked on creation of a discussion legacy comment
     */
    private void updateDiscussionCache(TaggableObjectRef tor, String discussionId, String userId)
            throws NotFoundException, SQLException {
        // Does nothing when no DiscussionsCacheService bean is registered, so the migration runs
        // without one.
        if (SpringUtils.getInstance().hasBean(DiscussionsCacheService.class)) {
            DiscussionsCacheService discussionsCacheService = SpringUtils
                    .getBean(DiscussionsCacheService.class);
            discussionsCacheService.reply(tor, discussionId, userId);
        }
    }

    /**
     * Builds a discussion for the object with a fresh id from SecretKeyGenerator.generate(8) and
     * one reply carrying the comment's text, user and original time, then saves the discussion and
     * then the reply. The returned discussion's id is reused for later replies.
     */
    private Discussion createDiscussion(DiscussionsInternalDB didb, TaggableType objectType, String projectKey, String objectId, String text, String user, long time) throws NotFoundException, SQLException {
        String discussionId = SecretKeyGenerator.generate(8);

        Discussion conv = new Discussion(discussionId, projectKey, null,
                objectId, objectType, "Comments", 0, null, 0);

        String replyId = SecretKeyGenerator.generate(8);
        DiscussionReply reply = new DiscussionReply(replyId, text, user, time, 0);
        conv.addReply(reply);

        didb.saveDiscussion(conv, true);
        didb.saveReply(projectKey, null, discussionId, reply, true);

        return conv;
    }

    /**
     * Adds one reply with its own fresh id to an existing discussion.
     */
    private void replyDiscussion(DiscussionsInternalDB didb, String projectKey, String discussionId, String text, String user, long time) throws NotFoundException, SQLException {
        String replyId = SecretKeyGenerator.generate(8);
        DiscussionReply reply = new DiscussionReply(replyId, text, user, time, 0);
        didb.saveReply(projectKey, null, discussionId, reply, true);
    }

    /**
     * Removes every timeline row of this project; errors are logged, not thrown, so the caller
     * sees no failure.
     */
    public void delete(DSSDBConnection conn) {
        clearTimelineTable(conn);
    }

    private void clearTimelineTable(DSSDBConnection conn) {
        try {
            PreparedStatement deleteTimelineItems = getPreparedStatement(conn, deleteProjectTimeline);
            logger.debugV("Deleting timeline items for %s", projectKey);
            deleteTimelineItems.setString(1, projectKey);
            deleteTimelineItems.execute();
            conn.commit();
        } catch (SQLException e) {
            logger.errorV(e, "Failed to remove timeline items from for project %s when deleting project.", projectKey);
        }
    }

    /**
     * Removes all rows of one object in this project and commits, logging the object at info.
     */
    void deleteObject(DSSDBConnection conn, TaggableType objectType, String objectId) throws CodedSQLException {
        try {
            logger.info("Delete object from timeline: " + objectType + " " + objectId);
            final PreparedStatement ps = getPreparedStatement(conn, deleteObject);
            ps.setString(1, projectKey);
            ps.setString(2, objectType.toString());
            ps.setString(3, objectId);

            ps.execute();
            conn.commit();
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Example: rows by alice become rows by "alice (deleted)". Errors are logged and then rethrown
     * wrapped.
     */
    void flagDeletedUser(DSSDBConnection conn, String user) throws CodedSQLException {
        try {
            final PreparedStatement ps = getPreparedStatement(conn, flagDeletedUser);
            ps.setString(1, user + " (deleted)");
            ps.setString(2, projectKey);
            ps.setString(3, user);

            ps.execute();
            conn.commit();
        } catch (SQLException e) {
            logger.error("Failed to flag deleted user", e);
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Newest first; limit is bound at 4 and from at 5, matching the order withParameterizedMax
     * placed its placeholders. Unreadable rows are skipped, and no cache is used.
     */
    List<TimelineItem> getForObject(DSSDBConnection conn, TaggableType objectType, String objectId,
            int from, int limit) throws CodedSQLException {
        try {
            final PreparedStatement ps = getPreparedStatement(conn, getForObject);
            ps.setString(1, projectKey);
            ps.setString(2, objectType.toString());
            ps.setString(3, objectId);
            ps.setInt(4, limit);
            ps.setInt(5, from);

            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                return readAsTimelineItemsList(rs);
            }
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Newest first across the project, limit at 2 and from at 3; rows that fail to read are logged
     * and skipped.
     */
    ProjectTimeline getTimeLineItemsForProject(DSSDBConnection conn, int from, int limit) throws CodedSQLException {
        try {
            final PreparedStatement ps = getPreparedStatement(conn, getForProject);
            ps.setString(1, projectKey);
            ps.setInt(2, limit);
            ps.setInt(3, from);

            ps.execute();
            ProjectTimeline result = new ProjectTimeline();

            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    try {
                        result.items.add(readTimelineItem(rs));
                    } catch (Exception e) {
                        logger.info("Failed to read timeline item", e);
                    }
                }
            }
            return result;
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Copies the project page into a TimelineWithVersioning; no other field of it is set here.
     */
    TimelineWithVersioning getForProject(DSSDBConnection conn, int from, int limit) throws CodedSQLException {
        try {
            TimelineWithVersioning ret = new TimelineWithVersioning();
            ret.items.addAll(getTimeLineItemsForProject(conn, from, limit).items);
            return ret;
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Same paging as the project timeline, restricted to ARTICLE rows.
     */
    TimelineWithVersioning getForWiki(DSSDBConnection conn, int from, int limit) throws CodedSQLException {
        try {
            TimelineWithVersioning ret = new TimelineWithVersioning();
            final PreparedStatement ps = getPreparedStatement(conn, getForWiki);
            ps.setString(1, projectKey);
            ps.setString(2, TaggableType.ARTICLE.toString());
            ps.setInt(3, limit);
            ps.setInt(4, from);

            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    try {
                        ret.items.add(readTimelineItem(rs));
                    } catch (Exception e) {
                        logger.info("Failed to read timeline item", e);
                    }
                }
            }
            return ret;
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * One entry per object ref with creator, creation time, last modifier and last-modified time
     * from the grouped query. When the join returns several rows for one object, the later put
     * replaces the earlier. Objects with an unknown type get a ref whose type is null.
     */
    Map<TaggableObjectRef, HeadWithVersioningInfo> getCreationAndUpdateInfoForAllObjects(DSSDBConnection conn) throws CodedSQLException {
        try {
            logger.info("Getting create/update info for all objects");
            final PreparedStatement ps = getPreparedStatement(conn, getCreationAndUpdateInfo);
            ps.setString(1, projectKey);
            ps.execute();
            logger.debug("Statement executed");

            Map<TaggableObjectRef, HeadWithVersioningInfo> items = new HashMap<>();
            try (ResultSet rs = ps.getResultSet()) {
                int nb = 0;
                while (rs.next()) {
                    nb++;
                    TaggableObjectRef ref = makeTaggableObjectRef(rs);
                    HeadWithVersioningInfo head = new HeadWithVersioningInfo();
                    head.lastModifiedBy = new PublicUser();
                    head.lastModifiedBy.login = rs.getString("updatedBy");
                    head.lastModifiedOn = rs.getLong("updated");
                    head.createdBy = new PublicUser();
                    head.createdBy.login = rs.getString("createdBy");
                    head.createdOn = rs.getLong("created");
                    items.put(ref, head);

                }
                logger.info("Total " + nb + " results");
            }
            return items;
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Copies the concurrent set before streaming and filters it again; order is the set's
     * iteration order, not time order.
     */
    List<String> getContributors() {
        return newArrayList(cache.contributors).stream()
                .filter(ProjectTimelineBehavior::isValidContributor)
                .collect(Collectors.toList());
    }

    /**
     * The PROJECT type returns the cached project list without a query and ignores objectId; other
     * types query their rows. The HashSet removes duplicates and drops the ORDER BY ITEM_TIME
     * order.
     */
    List<String> listContributors(
            DSSDBConnection conn, TaggableType objectType, String objectId)
            throws CodedSQLException {
        try {
            if (objectType == TaggableType.PROJECT) {
                return getContributors();
            }

            final PreparedStatement ps = getPreparedStatement(conn, listContributors);
            ps.setString(1, projectKey);
            ps.setString(2, objectType.toString());
            ps.setString(3, objectId);

            ps.execute();
            Set<String> users = new HashSet<String>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    addContributor(users, rs.getString(1));
                }
            }
            return newArrayList(users);
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Users of any ARTICLE row in the project, deduplicated and unordered.
     */
    List<String> listContributorsForWiki(DSSDBConnection conn) throws CodedSQLException {
        try {
            final PreparedStatement ps = getPreparedStatement(conn, listContributorsForWiki);
            ps.setString(1, projectKey);
            ps.setString(2, TaggableType.ARTICLE.toString());

            ps.execute();
            Set<String> users = new HashSet<String>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    addContributor(users, rs.getString(1));
                }
            }
            return newArrayList(users);
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Items strictly newer than since, grouped by object. Example: since=1000 excludes an item at
     * 1000 and includes one at 1001. Through readAsMap, a row with an unknown object type makes
     * the call fail with that exception unwrapped.
     */
    Map<TaggableObjectRef, List<TimelineItem>> getRecent(DSSDBConnection conn, long since) throws CodedSQLException {
        try {
            final PreparedStatement ps = getPreparedStatement(conn, getRecent);
            ps.setString(1, projectKey);
            ps.setLong(2, since);

            try (ResultSet rs = ps.executeQuery()) {
                return readAsMap(rs);
            }
        } catch (SQLException e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Scans every project row and builds a set of valid users per object; an object whose rows all
     * have invalid users still appears, with an empty set. The catch is on Exception, so an
     * unknown OBJECT_TYPE fails the whole call as CodedSQLException.
     */
    Map<TaggableObjectRef, Collection<String>> getContributorsForAllObjects(DSSDBConnection conn) throws CodedSQLException {
        try {
            final PreparedStatement ps = getPreparedStatement(conn, getAll);
            ps.setString(1, projectKey);

            ps.execute();

            Map<TaggableObjectRef, Collection<String>> ret = new HashMap<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    TaggableType objectType = TaggableType.valueOf(rs.getString(OBJECT_TYPE_COLUMN));
                    String objectId = rs.getString(OBJECT_ID_COLUMN);
                    String user = rs.getString(USER_COLUMN);

                    TaggableObjectRef tor = new TaggableObjectRef(projectKey, objectType, objectId);
                    if (!ret.containsKey(tor)) {
                        ret.put(tor, new HashSet<>());
                    }
                    addContributor(ret.get(tor), user);
                }
            }
            return ret;
        } catch (Exception e) {
            throw new CodedSQLException(ERR_MISC_EIDB, "Failed to access timelines database", e);
        }
    }

    /**
     * Example: login alice gives $$$user$$$alice in latestItemCache.
     */
    private String getUserCacheKey(String login) {
        return "$$$user$$$" + login;
    }

    /**
     * Example: type T, project P1, id orders and login alice give
     * $$$objectAndUser$$$T$$$P1$$$orders$$$alice.
     */
    private String getObjectAndUserCacheKey(TaggableType objectType, String objectId, String login) {
        return "$$$objectAndUser$$$" + objectKey(objectType, objectId) + "$$$" + login;
    }
}
