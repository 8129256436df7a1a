/*
 * Stores each user's watch level and star flag on taggable objects in one INTERESTS table, and
 * answers the reads built on it: who watches or stars an object, what a user follows, per-object
 * counts, and full maps of all watches. Rows are keyed by user, object type, project key, object
 * id and workspace key. A null project or workspace key is stored and matched as an empty string
 * through StringUtils.defaultString, so writes and exact-match reads agree. The Watching level is
 * stored as its enum ordinal, which is why the SQL tests WATCHING above 1 for watching and above 2
 * for deep project watching. Query text is built once into instance fields and run through
 * getPreparedStatement or through non-persisted statements built by the query builder, and each
 * write commits on its own connection.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service; the schema version handed to the base class sets the upgrade branches
 * initDB has to handle.
 */
@Service
public class InterestsInternalDB extends AbstractDSSDBService {

    /**
     * One name serves as the database file name and as both name arguments of the base
     * constructor.
     */
    private static final String DB_NAME = "user_interests";
    /**
     * initDB tests thresholds up to this value (versions 0, 4 and 5); raising it needs a matching
     * new upgrade branch there, or databases at the new version would get no change.
     */
    private static final int SCHEMA_VERSION = 5;

    public InterestsInternalDB() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, false);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.collaboration.interests");

    /**
     * Shared factory for the expression trees in the builder-made queries of
     * getObjectAndUserInterest and getInterestsForObjectList.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * The ordinal of each constant is the value stored in the WATCHING column, so the declaration
     * order is part of the stored format: reordering or inserting constants would change the
     * meaning of existing rows and of the numeric filters (>1, >2) in the SQL below.
     */
    public enum Watching {
        INO,
        ENO,
        SHALLOW,
        YES;

        /**
         * True for SHALLOW and YES, ordinals 2 and 3, the same set the SQL selects with
         * WATCHING>1.
         */
        public boolean enabled() {
            return ordinal() > 1;
        }
    }

    /**
     * One user's state on an object plus object-wide counts; the counts start at -1 and keep that
     * value unless a counting query sets them.
     */
    public static class Interest {
        public Watching watching = Watching.INO;
        public boolean starred;
        /**
         * Number of users watching at SHALLOW or YES level, once filled by a count query.
         */
        public int nbWatching = -1;
        public int nbStarred = -1;

        public Interest() {
        }
    }

    /**
     * A single row's watch level and star flag with no counts; returned by get and used as map
     * values in getAllWatches.
     */
    public static class RawInterest {
        public Watching watching;
        public boolean starred;

        public RawInterest() {
        }

        public RawInterest(Watching watching, boolean starred) {
            this.watching = watching;
            this.starred = starred;
        }
    }

    /**
     * An Interest together with the object key, exposed through the Enrichable accessors;
     * getUserLogin returns null and details starts as an empty JsonObject returned by getDetails.
     */
    public static class TaggableObjectRefWithInterest extends Interest implements EnrichmentService.Enrichable {
        public ITaggingService.TaggableType objectType;
        public String projectKey;
        public String objectId;
        public String workspaceKey;
        public JsonObject details = new JsonObject();
        public TaggableObjectRefWithInterest() {
        }
        /**
         * Keys are stored as passed, including null project or workspace keys; no defaulting to
         * empty strings happens here.
         */
        public TaggableObjectRefWithInterest(TaggableType objectType, String projectKey, String objectId, String workspaceKey) {
            this.objectType = objectType;
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.workspaceKey = workspaceKey;
        }
        @Override
        public TaggableType getTaggableType() {
            return objectType;
        }

        @Override
        public String getProjectKey() {
            return projectKey;
        }

        @Override
        public String getObjectId() {
            return objectId;
        }

        @Override
        public String getWorkspaceKey() {
            return workspaceKey;
        }

        @Override
        public String getUserLogin() {
            return null;
        }

        @Override
        public JsonObject getDetails() {
            return details;
        }
    }

    /**
     * The container calls this once after construction; all schema setup goes through the base
     * class create.
     */
    @PostConstruct
    public void init() throws SQLException {
        create();
    }

    /**
     * Deletes every row whose PROJECT_KEY equals projectKey, across all users, object types and
     * workspaces. A blank key throws from the precondition before any connection is taken; any
     * later failure is logged and swallowed, so callers see no exception.
     */
    public void deleteForProject(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "projectKey not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            // Statements from getPreparedStatement are looked up per connection and are not closed
            // here, unlike the builder-made statements further down.
            PreparedStatement ps = getPreparedStatement(conn, deleteProject);
            ps.setString(1, projectKey);
            ps.execute();
            conn.commit();
        } catch (Exception e) {
            logger.errorV("Failed to delete user interests for project '%s': %s", projectKey, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Deletes every row with this WORKSPACE_KEY for all users; rows stored with an empty workspace
     * key are untouched. Errors after the precondition are logged and not rethrown.
     */
    public void deleteForWorkspace(String workspaceKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(workspaceKey), "workspaceKey not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteWorkspace);
            ps.setString(1, workspaceKey);
            ps.execute();
            conn.commit();
        } catch (Exception e) {
            logger.errorV("Failed to delete user interests for workspace '%s': %s", workspaceKey, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Upgrade blocks are cumulative and run in order: a new database (version 0) runs all three, a
     * version 1–3 database runs the index block and the workspace block, and a version 4 database
     * only the workspace block. Any SQLException is wrapped into a CodedSQLException.
     */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws CodedSQLException {
        try {
            if (currentSchemaVersion == 0) {
                // The table is created from interestsColumns, which already contains
                // WORKSPACE_KEY, so the version-5 block below must not add that column again for a
                // new table.
                try (Statement st = conn.createStatement()) {
                    createTable("INTERESTS", interestsColumns, null, st);
                }
            }
            // Three indexes: one on user, one on the full object key without workspace, and one on
            // user with type and project, the column sets used by the WHERE clauses below.
            if (currentSchemaVersion < 4) {
                try (Statement st = conn.createStatement()) {
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("INTERESTS")).addColumns(USER_COLUMN).execute(st, getDialect());
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("INTERESTS")).addColumns(OBJECT_TYPE_COLUMN, PROJECT_KEY_COLUMN, OBJECT_ID_COLUMN).execute(st, getDialect());
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("INTERESTS")).addColumns(USER_COLUMN, OBJECT_TYPE_COLUMN, PROJECT_KEY_COLUMN).execute(st, getDialect());
                }
            }
            if (currentSchemaVersion < 5) {
                try (Statement st = conn.createStatement()) {
                    if (currentSchemaVersion == 0) {
                        // The table was just created with the column, only the index is missing
                        createAnonymousIndex("INTERESTS", new String[]{WORKSPACE_KEY_COLUMN}, st);
                    } else {
                        // For databases created before version 5 the column is added to existing
                        // rows, indexed, then filled.
                        logger.debug("Adding workspaceKey column to interest DB");
                        AddColumnQueryBuilder createCQB = AddColumnQueryBuilder.addColumnTo(resolveTable("INTERESTS"));
                        createCQB.addColumns(WORKSPACE_KEY_SCHEMA_COLUMN);
                        createCQB.execute(st, getDialect());
                        createAnonymousIndex("INTERESTS", new String[]{WORKSPACE_KEY_COLUMN}, st);
                        String tableName = getDialect().getQuotedTableFullName(resolveTable("INTERESTS"));
                        String columnName = getDialect().quoteIdentifier(WORKSPACE_KEY_SCHEMA_COLUMN.getName());
                        // The format fills every existing row's WORKSPACE_KEY with an empty
                        // string, the same value methods here bind when workspaceKey is null, so
                        // pre-existing project rows keep matching exact-key lookups.
                        String fillColumnQuery = String.format("UPDATE %s SET %s = '%s'", tableName, columnName, "");
                        logger.debug("Filling column workspaceId with empty value");
                        st.execute(fillColumnQuery);
                    }
                }
            }

        } catch (SQLException e) {
            // Callers of initDB see only the coded exception; the SQLException is kept as its
            // cause.
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to access internal database", e);
        }
    }

    /**
     * direct holds users watching the exact object; deep holds users with a YES watch on the
     * object's project, filled only when no workspace key was given.
     */
    public static class WatchersResponse {
        public Set<String> direct, deep;
    }

    /*
     * ==================================================
     * PROJECT SPECIFIC
     * ==================================================
     */


    public WatchersResponse getEffectiveWatchingUsers(ITaggingService.TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey) throws SQLException {
        // At least one of the two keys must be non-blank; a null key is bound as an empty string
        // to match rows stored the same way.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey), "Either Project key or workspace key must be specified");
        try (DSSDBConnection conn = acquireConnection()) {
            // Direct watchers are rows for this exact object with WATCHING above 1, meaning
            // SHALLOW or YES; INO, ENO and starred-only rows are left out.
            PreparedStatement ps = getPreparedStatement(conn, getWatchingUsers);
            ps.setString(1, objectType.toString());
            ps.setString(2, StringUtils.defaultString(projectKey, ""));
            ps.setString(3, objectId);
            ps.setString(4, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            // Collecting into a set keeps each user once even if several rows match.
            Set<String> users = new HashSet<String>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    users.add(rs.getString(1));
                }
            }

            WatchersResponse ret = new WatchersResponse();
            ret.direct = users;
            // Deep watchers are looked up on the same open connection. Example: workspaceKey null
            // and projectKey P gives every user whose PROJECT row for P has level YES; with a
            // non-empty workspaceKey the set is empty and projectKey is not used for this part.
            ret.deep = StringUtils.isEmpty(workspaceKey) ? getDeepWatchingUsers(projectKey, conn) : Collections.<String>emptySet();
            return ret;
        }
    }

    /**
     * Groups every PROJECT row at level YES by project key. Example: rows (u1,P), (u2,P), (u1,Q)
     * give P mapped to [u1,u2] and Q to [u1]. Each row adds one entry, in result-set order, so a
     * user appears twice in a list if two such rows exist.
     */
    public Map<String, List<String>> getAllDeepWatches() throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllDeepWatches);
            ps.execute();
            Map<String, List<String>> ret = new HashMap<String, List<String>>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    String projectKey = rs.getString("PROJECT_KEY");
                    // The list for a project key is created the first time that key is seen.
                    if (!ret.keySet().contains(projectKey)) {
                        ret.put(projectKey, new ArrayList<String>());
                    }
                    // Column labels are read by name here, so the order of the SELECT list does
                    // not matter.
                    String user = rs.getString("USER");
                    ret.get(projectKey).add(user);
                }
            }
            return ret;
        }
    }

    public List<String> getUsersWithStar(ITaggingService.TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey) throws SQLException {
        // Same key rules as the watcher lookup: one of the keys is required and nulls are bound as
        // empty strings.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey), "Either Project key or workspace key must be specified");

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUsersWithStar);
            ps.setString(1, objectType.toString());
            ps.setString(2, StringUtils.defaultString(projectKey, ""));
            ps.setString(3, objectId);
            ps.setString(4, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            // The SQL orders by user, but the HashSet drops that order and duplicates, so the
            // returned list has no set order.
            Set<String> users = new HashSet<String>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    users.add(rs.getString(1));
                }
            }

            return Lists.newArrayList(users);
        }
    }

    /*
     * ==================================================
     * ALL OBJECTS
     * ==================================================
     */

    public Watching getWatching(String user, ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey) throws SQLException {
        // A missing row reads as INO, the same default a new Interest carries.
        RawInterest ri = get(user, objectType, projectKey, objectId, workspaceKey);
        if (ri != null)
            return ri.watching;
        else
            return Watching.INO;
    }

    /**
     * Updates the existing row while keeping its star flag, or inserts a new row with starred
     * false. The lookup and the write each take their own connection, and get's preconditions
     * throw for a blank user or object id before anything is written.
     */
    public void setWatch(String user, ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey, Watching watching) throws SQLException {
        RawInterest ri = get(user, objectType, projectKey, objectId, workspaceKey);
        if (ri != null) {
            update(user, objectType, projectKey, objectId, workspaceKey, watching, ri.starred);
        } else {
            insert(user, objectType, projectKey, objectId, workspaceKey, watching, false);
        }
    }

    /**
     * Keeps the stored watch level when a row exists; a new row is inserted with a null level,
     * which insert stores as INO's ordinal.
     */
    public void setStar(String user, ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey, boolean starred) throws SQLException {
        RawInterest ri = get(user, objectType, projectKey, objectId, workspaceKey);
        if (ri != null) {
            update(user, objectType, projectKey, objectId, workspaceKey, ri.watching, starred);
        } else {
            insert(user, objectType, projectKey, objectId, workspaceKey, null, starred);
        }
    }

    public Interest getObjectAndUserInterest(String user, ITaggingService.TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey) throws SQLException {
        // The returned object carries the keys as passed; only the SQL parameters below replace
        // null keys with empty strings.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey), "Either Project key or workspace key must be specified");
        TaggableObjectRefWithInterest ret = new TaggableObjectRefWithInterest(objectType, projectKey, objectId, workspaceKey);
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolveTable(INTERESTS_TABLE), INTERESTS_TABLE);
        // nb_watching adds 1 for each row with WATCHING above 1, and nb_starred sums STARRED cast
        // to an integer. Example: rows (SHALLOW,false), (INO,true), (YES,true) give nb_watching 2
        // and nb_starred 2.
        sqb.select(EBF.caseWhen(EBF.col(WATCHING_COLUMN).gt(1), 1, 0).sum(), "nb_watching");
        sqb.select(EBF.col(STARRED_COLUMN).castToInt().sum(), "nb_starred");
        // Four placeholders in the order type, project, id, workspace, which the setString calls
        // below must follow; the last clause keeps only rows that star or watch.
        sqb.where(
                EBF.parameterizedColumnOperation(OBJECT_TYPE_COLUMN, OperatorType.NULL_UNSAFE_EQ).and(
                                EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ)).and(
                                EBF.parameterizedColumnOperation(OBJECT_ID_COLUMN, OperatorType.NULL_UNSAFE_EQ)).and(
                                EBF.parameterizedColumnOperation(WORKSPACE_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ)).and(
                                EBF.col(STARRED_COLUMN).isTrue().or(EBF.col(WATCHING_COLUMN).gt(1))
                        )
        );
        // The builder query is not kept as a persisted statement; it is closed by this try block.
        try (DSSDBConnection connection = acquireConnection()) {
            try (PreparedStatement ps = connection.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, objectType.toString());
                ps.setString(2, StringUtils.defaultString(projectKey, ""));
                ps.setString(3, objectId);
                ps.setString(4, StringUtils.defaultString(workspaceKey, ""));
                ps.execute();
                try (ResultSet rs = ps.getResultSet()) {
                    // With no matching rows the sums are SQL NULL, which JDBC getInt reads as 0.
                    if (rs.next()) {
                        ret.nbWatching = rs.getInt(1);
                        ret.nbStarred = rs.getInt(2);
                    }
                }
            }
        }

        // Each of these calls runs get on a fresh connection after the count connection has
        // closed; get's preconditions apply, so a blank user or object id fails here after the
        // counts were already read.
        ret.watching = getWatching(user, objectType, projectKey, objectId, workspaceKey);
        ret.starred = hasStarred(user, objectType, projectKey, objectId, workspaceKey);

        return ret;
    }

    /*
     * ==================================================
     * USER
     * ==================================================
     */

    public List<TaggableObjectRefWithInterest> getUserInterests(String user, int limit, int offset, TaggableType type, String projectKey, String workspaceKey, boolean starsOnly) throws SQLException {
        // Dispatch to the most specific query for the given filters
        if (type == null && StringUtils.isBlank(projectKey) && StringUtils.isBlank(workspaceKey)) {
            // No filter given: returns all the user's starred or watched rows, or only starred
            // ones when starsOnly is set; every other branch ignores starsOnly.
            return getUserInterests(user, limit, offset, starsOnly);
        } else if (type != null && StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(workspaceKey)) {
            // The public overloads take offset before limit while the private helpers take limit
            // before offset; each call here follows its callee's parameter order.
            return getUserInterestsForProjectTypeAndWorkspace(user, type, projectKey, workspaceKey, offset, limit);
        } else if (type != null && StringUtils.isNotBlank(projectKey) && StringUtils.isBlank(workspaceKey)) {
            return getUserInterestsForProjectAndType(user, type, projectKey, offset, limit);
        } else if (type != null && StringUtils.isBlank(projectKey) && StringUtils.isNotBlank(workspaceKey)) {
            // Type and workspace only: rows in that workspace for any project.
            return getUserInterestsForWorkspaceAndType(user, type, workspaceKey, offset, limit);
        } else if (type != null) {
            // The only type-set case left is both keys blank, so rows of that type across all
            // projects and workspaces.
            return getUserInterestsForType(user, limit, offset, type);
        } else if (StringUtils.isNotBlank(workspaceKey)) {
            // No type but a workspace key; if a project key is also set the workspace wins and
            // projectKey is ignored.
            return getUserInterestsForWorkspace(user, limit, offset, workspaceKey);
        } else {
            // Only a project key is left to filter on here.
            return getUserInterestsForProject(user, limit, offset, projectKey);
        }
    }

    /**
     * Row cap for the overloads without paging arguments, which always start at offset 0.
     */
    private static final int DEFAULT_LIMIT = 100000;

    /**
     * Get all the interest for a given user on a type and a project and workspace.
     */
    public List<TaggableObjectRefWithInterest> getUserInterestsForProjectTypeAndWorkspace(String user, TaggableType objectType, String projectKey, String workspaceKey) throws SQLException {
        return getUserInterestsForProjectTypeAndWorkspace(user, objectType, projectKey, workspaceKey, 0, DEFAULT_LIMIT);
    }

    public List<TaggableObjectRefWithInterest> getUserInterestsForProjectTypeAndWorkspace(String user, TaggableType objectType, String projectKey, String workspaceKey, int offset, int limit) throws SQLException {
        // Trace logging concatenates its message before the call, even when trace is off.
        logger.trace("getUserInterestsForProjectTypeAndWorkspace:" + projectKey + " " + objectType + " " + workspaceKey);
        try (DSSDBConnection conn = acquireConnection()) {
            // Matches all four filters exactly, so both keys must be the stored values, and rows
            // come starred first, then by workspace, project, type and id.
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForProjectTypeAndWorkspace);
            ps.setString(1, user);
            ps.setString(2, objectType.toString());
            ps.setString(3, projectKey);
            ps.setString(4, workspaceKey);
            // The SQL ends with LIMIT ? OFFSET ?, so limit is bound before offset even though the
            // method takes offset first.
            ps.setInt(5, limit);
            ps.setInt(6, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<TaggableObjectRefWithInterest>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // A row that fails to map, for example an OBJECT_TYPE with no TaggableType
                    // constant or a WATCHING code outside the enum, is logged and skipped, so a
                    // page can hold fewer than limit entries.
                    try {
                        TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
                        owi.objectType = TaggableType.valueOf(rs.getString(1));
                        owi.projectKey = rs.getString(2);
                        owi.objectId = rs.getString(3);
                        owi.watching = watching(rs.getInt(4));
                        owi.starred = rs.getBoolean(5);
                        // The mappers read columns by position, following the column order of the
                        // base SELECT: type, project, id, watching, starred, workspace.
                        owi.workspaceKey = rs.getString(6);
                        owis.add(owi);
                    } catch (Exception e) {
                        logger.error("Failed to read user star", e);
                    }
                }
            }
            return owis;
        }
    }

    /**
     * Get all the interest for a given user on a type and a project.
     */
    public List<TaggableObjectRefWithInterest> getUserInterestsForProjectAndType(String user, TaggableType objectType, String projectKey) throws SQLException {
        // All rows the user follows in this project for this type, from offset 0 up to
        // DEFAULT_LIMIT.
        return getUserInterestsForProjectAndType(user, objectType, projectKey, 0, DEFAULT_LIMIT);
    }

    public List<TaggableObjectRefWithInterest> getUserInterestsForProjectAndType(String user, TaggableType objectType, String projectKey, int offset, int limit) throws SQLException {
        // No workspace condition here, so rows for the project in every workspace, including the
        // empty workspace key, are returned.
        logger.trace("getUserInterestsForProjectAndType:" + projectKey + " " + objectType);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForProjectAndType);
            ps.setString(1, user);
            ps.setString(2, objectType.toString());
            ps.setString(3, projectKey);
            // Bound in LIMIT then OFFSET order, as the statement text expects.
            ps.setInt(4, limit);
            ps.setInt(5, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<TaggableObjectRefWithInterest>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // Bad rows are skipped with a log entry instead of failing the page.
                    try {
                        TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
                        owi.objectType = TaggableType.valueOf(rs.getString(1));
                        owi.projectKey = rs.getString(2);
                        owi.objectId = rs.getString(3);
                        owi.watching = watching(rs.getInt(4));
                        owi.starred = rs.getBoolean(5);
                        owi.workspaceKey = rs.getString(6);
                        owis.add(owi);
                    } catch (Exception e) {
                        logger.error("Failed to read user star", e);
                    }
                }
            }
            return owis;
        }
    }

    /**
     * Get all the interest for a given user on a type and a workspace.
     */
    public List<TaggableObjectRefWithInterest> getUserInterestsForWorkspaceAndType(String user, TaggableType objectType, String workspaceKey) throws SQLException {
        // All rows the user follows in this workspace for this type, from offset 0 up to
        // DEFAULT_LIMIT.
        return getUserInterestsForWorkspaceAndType(user, objectType, workspaceKey, 0, DEFAULT_LIMIT);
    }

    public List<TaggableObjectRefWithInterest> getUserInterestsForWorkspaceAndType(String user, TaggableType objectType, String workspaceKey, int offset, int limit) throws SQLException {
        // Project key is not filtered, so objects of every project within the workspace match.
        logger.trace("getUserInterestsForWorkspaceAndType:" + workspaceKey + " " + objectType);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForWorkspaceAndType);
            ps.setString(1, user);
            ps.setString(2, objectType.toString());
            ps.setString(3, workspaceKey);
            // Placeholders four and five are limit and offset, in that order.
            ps.setInt(4, limit);
            ps.setInt(5, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<TaggableObjectRefWithInterest>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // A row with an unknown type or watch code is logged and left out.
                    try {
                        TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
                        owi.objectType = TaggableType.valueOf(rs.getString(1));
                        owi.projectKey = rs.getString(2);
                        owi.objectId = rs.getString(3);
                        owi.watching = watching(rs.getInt(4));
                        owi.starred = rs.getBoolean(5);
                        owi.workspaceKey = rs.getString(6);
                        owis.add(owi);
                    } catch (Exception e) {
                        logger.error("Failed to read user star", e);
                    }
                }
            }
            return owis;
        }
    }

    /*
     * ==================================================
     * EVERYTHING
     * ==================================================
     */

    public Map<String, Set<TaggableObjectsService.TaggableObjectRef>> getAllWatchesByUser() throws SQLException {
        // Maps each user to the refs of objects watched at SHALLOW or YES level; starred-only rows
        // fall outside the query's WATCHING>1 filter.
        Map<String, Set<TaggableObjectsService.TaggableObjectRef>> ret = new HashMap<String, Set<TaggableObjectsService.TaggableObjectRef>>();
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllWatches);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // JDBC matches column labels without regard to case, so this reads the USER
                    // column.
                    String user = rs.getString("user");

                    if (!ret.containsKey(user))
                        ret.put(user, new HashSet<TaggableObjectsService.TaggableObjectRef>());

                    // readTOR throws on an OBJECT_TYPE with no enum constant, and this loop has no
                    // per-row catch, so such a row ends the whole call with an exception.
                    ret.get(user).add(readTOR(rs));
                }
            }
            return ret;
        }
    }

    /**
     * Same rows as getAllWatchesByUser, keeping each row's level and star flag; rows that fail to
     * map are logged and skipped.
     */
    public Map<String, Map<TaggableObjectsService.TaggableObjectRef, RawInterest>> getAllWatches() throws SQLException {
        Map<String, Map<TaggableObjectsService.TaggableObjectRef, RawInterest>> ret = new HashMap<String, Map<TaggableObjectsService.TaggableObjectRef, RawInterest>>();
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllWatches);
            ps.execute();

            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    try {
                        String user = rs.getString("USER");
                        String projectKey = rs.getString("PROJECT_KEY");
                        // valueOf throws for an unknown type name, which the catch below turns
                        // into a skipped row.
                        TaggableType objectType = TaggableType.valueOf(rs.getString("OBJECT_TYPE"));
                        String objectId = rs.getString("OBJECT_ID");
                        Watching watching = watching(rs.getInt("WATCHING"));
                        boolean starred = rs.getBoolean("STARRED");
                        String workspaceKey = rs.getString("WORKSPACE_KEY");

                        // The ref constructor takes project, type, id, workspace in that order,
                        // unlike the column order of the query.
                        TaggableObjectRef tor = new TaggableObjectRef(projectKey, objectType, objectId, workspaceKey);
                        RawInterest interest = new RawInterest(watching, starred);

                        // The inner map for a user is created on that user's first row.
                        if (!ret.containsKey(user)) {
                            ret.put(user, new HashMap<TaggableObjectRef, RawInterest>());
                        }
                        ret.get(user).put(tor, interest);
                    } catch (Exception e) {
                        logger.warn("Invalid watch in interests", e);
                    }
                }
            }

            return ret;
        }
    }


    /**
     * Gets the interests on objects of a given type in a project which are either starred or watched,
     * with the given user's own watch and star state.
     */
    public List<TaggableObjectRefWithInterest> getInterestsForObjectList(String user, TaggableType objectType,  String projectKey) throws SQLException {
        // Keyed by object id alone, which is enough because both queries fix the type and the
        // project; 1000 is only the initial capacity.
        final Map<String, TaggableObjectRefWithInterest> interestsMap = new HashMap<>(1000);

        try (DSSDBConnection connection = acquireConnection()) {


            // First pass: per-object counts for project-level rows, those whose workspace key is
            // null or empty, that star or watch.
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(INTERESTS_TABLE);
            sqb.select(OBJECT_ID_COLUMN);
            sqb.select(EBF.caseWhen(EBF.col(WATCHING_COLUMN).gt(1), 1, 0).sum(), "nb_watching");
            sqb.select(EBF.col(STARRED_COLUMN).castToInt().sum(), "nb_starred");
            sqb.where(EBF.parameterizedColumnOperation(OBJECT_TYPE_COLUMN, OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ)).
                    and(EBF.col(WORKSPACE_KEY_COLUMN).isNullOrEmptyString()).
                    and(EBF.col(STARRED_COLUMN).isTrue().or(EBF.col(WATCHING_COLUMN).gt(1))));
            // Grouping by object id yields one row per object that anyone stars or watches.
            sqb.group(OBJECT_ID_COLUMN);

            try (PreparedStatement ps = connection.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                // Two placeholders, type then project; projectKey is bound as given, with no
                // empty-string default.
                ps.setString(1, objectType.toString());
                ps.setString(2, projectKey);
                ps.execute();
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        try {
                            // Entries from this pass get the user's state later; until then
                            // watching stays INO and starred false.
                            TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
                            owi.objectType = objectType;
                            owi.projectKey = projectKey;
                            owi.workspaceKey = "";
                            owi.objectId = rs.getString(1);
                            owi.nbWatching = rs.getInt(2);
                            owi.nbStarred = rs.getInt(3);
                            interestsMap.put(owi.objectId, owi);
                        } catch (Exception e) {
                            logger.error("Failed to read user star", e);
                        }
                    }
                }
            }

            // Fetch objects starred or watched by the user

            sqb = new SelectQueryBuilder();
            sqb.from(INTERESTS_TABLE);
            sqb.select(OBJECT_TYPE_COLUMN);
            sqb.select(PROJECT_KEY_COLUMN);
            sqb.select(OBJECT_ID_COLUMN);
            sqb.select(WATCHING_COLUMN);
            sqb.select(STARRED_COLUMN);
            // Second pass: the same filter restricted to one user; three placeholders in the order
            // user, type, project.
            sqb.where(EBF.parameterizedColumnOperation(USER_COLUMN, OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation(OBJECT_TYPE_COLUMN, OperatorType.NULL_UNSAFE_EQ)).
                    and(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, OperatorType.NULL_UNSAFE_EQ)).
                    and(EBF.col(WORKSPACE_KEY_COLUMN).isNullOrEmptyString()).
                    and(EBF.col(STARRED_COLUMN).isTrue().or(EBF.col(WATCHING_COLUMN).gt(1))));
            sqb.order(STARRED_COLUMN, QueryAst.OrderType.DESC).order(PROJECT_KEY_COLUMN).order(OBJECT_TYPE_COLUMN).order(OBJECT_ID_COLUMN);

            try (PreparedStatement userPs = connection.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                userPs.setString(1, user);
                userPs.setString(2, objectType.toString());
                userPs.setString(3, projectKey);
                userPs.execute();
                try (ResultSet rs = userPs.getResultSet()) {
                    List<TaggableObjectRefWithInterest> owis = new ArrayList<TaggableObjectRefWithInterest>();
                    while (rs.next()) {
                        try {


                            final String objectId = rs.getString(3);

                            // Reuses the counted entry so the user's own state lands on it; an id
                            // the first pass did not return gets a new entry whose counts stay at
                            // -1.
                            TaggableObjectRefWithInterest owi = interestsMap.get(objectId);
                            if (owi == null) {
                                owi = new TaggableObjectRefWithInterest();

                                owi.objectType = objectType;
                                owi.projectKey = projectKey;
                                owi.workspaceKey = "";
                                owi.objectId = objectId;

                                interestsMap.put(owi.objectId, owi);
                            }
                            // Overwrites the defaults with the user's stored level and star flag.
                            owi.watching = watching(rs.getInt(4));
                            owi.starred = rs.getBoolean(5);

                            owis.add(owi);
                        } catch (Exception e) {
                            logger.error("Failed to read user star", e);
                        }
                    }
                }

                // The result is every map value, so it lists each object followed by anyone in the
                // project, in HashMap order; the ordering of the second query does not carry into
                // the returned list.
                return Lists.newArrayList(interestsMap.values());
            }
        }
    }

    /*
     * ==================================================
     * DELETION
     * ==================================================
     */

    public void deleteUser(String user) throws SQLException {
        // Removes all of one user's rows in every project and workspace; there is no check on the
        // user argument.
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteUser);
            ps.setString(1, user);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Matches type, project and id in every workspace, so a project object's rows go for all users
     * at once.
     */
    public void deleteObject(ITaggingService.TaggableType objectType, String projectKey, String objectId) throws Exception {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteObject);
            ps.setString(1, objectType.toString());
            ps.setString(2, projectKey);
            ps.setString(3, objectId);
            ps.execute();
            conn.commit();
        }
    }

    public void deleteObjectFromWorkspace(ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey) throws Exception {
        // All three keys must be non-blank here, unlike deleteObject, and only rows in the given
        // workspace are removed.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "projectKey not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectId), "objectId not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(workspaceKey), "workspaceKey not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteObjectFromWorkspace);
            ps.setString(1, objectType.toString());
            ps.setString(2, projectKey);
            ps.setString(3, objectId);
            ps.setString(4, workspaceKey);
            ps.execute();
            conn.commit();
        }
    }

    public void changeObjectId(ITaggingService.TaggableType objectType, String projectKey, String objectId, String newObjectId) throws SQLException {
        // Renames the object id for every user and workspace of that project and type, keeping
        // watch and star state; newObjectId is bound first because SET comes before WHERE in the
        // statement.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key must be specified");

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, changeObjectId);
            ps.setString(1, newObjectId);
            ps.setString(2, projectKey);
            ps.setString(3, objectType.toString());
            ps.setString(4, objectId);
            ps.execute();
            conn.commit();
        }
    }

    public void deleteUnauthorized(Map<String, List<String>> changes) throws Exception {
        // Builds a single DELETE whose WHERE joins per-user clauses with OR, each being USER equal
        // to the user AND PROJECT_KEY IN the listed keys. Values are quoted into the text through
        // the dialect's quoteString rather than bound as parameters.
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE ");
        // firstUser stays true until a clause has been written, so after the loop it also tells
        // whether any clause exists.
        boolean firstUser = true;

        for (Map.Entry<String, List<String>> entry : changes.entrySet()) {
            final String user = entry.getKey();
            final List<String> changesForUser = entry.getValue();
            // Example: a mapped to [P1,P2] and b mapped to an empty list gives one clause for a
            // with P1 and P2 in its IN list; b is skipped, which keeps an empty IN list out of the
            // SQL.
            if (!changesForUser.isEmpty()) {
                if (!firstUser) {
                    sb.append(" OR ");
                }

                sb.append("\n\t ").append(quote(USER_COLUMN)).append("=").append(getDialect().quoteString(user)).append(" AND ").append(quote(PROJECT_KEY_COLUMN)).append(" IN (");
                boolean firstProjectKey = true;
                for (String projectKey : changesForUser) {
                    if (!firstProjectKey) {
                        sb.append(",");
                    }
                    sb.append(getDialect().quoteString(projectKey));

                    firstProjectKey = false;
                }
                sb.append(")");
                firstUser = false;
            }
        }
        // With no non-empty list the WHERE keyword would stand alone, so nothing is run.
        if (firstUser) {
            return;
        }
        String sql = sb.toString();
        // The whole statement, user names and project keys included, is logged at info level.
        logger.info("Deleting unauthorized interests. Query:\n " + sql);

        try (DSSDBConnection conn = acquireConnection()) {
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
                conn.commit();
            }
        }
    }

    /*
     * ==================================================
     * PRIVATE PREPARED STATEMENTS
     * ==================================================
     */

    private Set<String> getDeepWatchingUsers(String projectKey, DSSDBConnection conn) throws SQLException {
        // Runs on the caller's connection; deep watchers are users whose PROJECT row for this key
        // has WATCHING above 2, meaning YES.
        PreparedStatement ps = getPreparedStatement(conn, getDeepWatchingUsers);
        ps.setString(1, projectKey);
        ps.execute();
        Set<String> users = new HashSet<String>();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                users.add(rs.getString(1));
            }
        }
        return users;
    }

    private RawInterest get(String user, ITaggingService.TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey) throws SQLException {
        // Checked in this order: user, one of the two keys, object id, object type; the first
        // failing check throws IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(user), "User not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey), "Either Project key or workspace key must be specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectId), "Object id not specified");
        Preconditions.checkArgument(objectType != null, "Object type not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            // Five placeholders in the order user, type, project, id, workspace, with null keys
            // bound as empty strings.
            PreparedStatement ps = getPreparedStatement(conn, get);
            ps.setString(1, user);
            ps.setString(2, objectType.toString());
            ps.setString(3, StringUtils.defaultString(projectKey, ""));
            ps.setString(4, objectId);
            ps.setString(5, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                // Only the first row is read; if several rows share the key, the ORDER BY on
                // STARRED DESC puts a starred one first.
                if (rs.next()) {
                    RawInterest ri = new RawInterest();
                    ri.watching = watching(rs.getInt(1));
                    ri.starred = rs.getBoolean(2);
                    return ri;
                } else {
                    return null;
                }
            }
        }
    }

    private boolean hasStarred(String user, ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey) throws SQLException {
        // A missing row reads as not starred; this runs its own get and connection.
        RawInterest ri = get(user, objectType, projectKey, objectId, workspaceKey);
        if (ri != null)
            return ri.starred;
        else
            return false;
    }

    private void insert(String user, ITaggingService.TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey, Watching watching, boolean starred) throws SQLException {
        // Unlike get, this checks only the keys, not the user or object id.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey), "Either Project key or workspace key must be specified");
        try (DSSDBConnection conn = acquireConnection()) {
            // VALUES fills all seven columns by position, so the parameter order user, type,
            // project, id, watching, starred, workspace must stay in line with interestsColumns.
            PreparedStatement ps = getPreparedStatement(conn, insert);
            ps.setString(1, user);
            ps.setString(2, objectType.toString());
            ps.setString(3, StringUtils.defaultString(projectKey, ""));
            ps.setString(4, objectId);
            // A null level is stored as INO's ordinal through watching(Watching).
            ps.setInt(5, watching(watching));
            ps.setBoolean(6, starred);
            ps.setString(7, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            conn.commit();
        }
    }

    private void update(String user, ITaggingService.TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey, Watching watching, boolean starred) throws SQLException {
        // Updates every row matching the full five-part key; the two SET values are bound first,
        // then the key in WHERE order.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey), "Either Project key or workspace key must be specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, update);
            ps.setInt(1, watching(watching));
            ps.setBoolean(2, starred);
            ps.setString(3, user);
            ps.setString(4, objectType.toString());
            ps.setString(5, StringUtils.defaultString(projectKey, ""));
            ps.setString(6, objectId);
            ps.setString(7, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            conn.commit();
        }
    }

    /*
     * ==================================================
     * HELPERS
     * ==================================================
     */

    private Watching watching(int code) {
        // Decodes a stored ordinal; a code outside 0 to 3 throws ArrayIndexOutOfBoundsException,
        // which the row-mapping loops with a catch turn into a skipped row.
        return Watching.values()[code];
    }

    private int watching(Watching watching) {
        // Null encodes as INO's ordinal, which is 0 as the first constant.
        if (watching == null)
            return Watching.INO.ordinal();
        else
            return watching.ordinal();
    }

    private TaggableObjectRef readTOR(ResultSet rs) throws SQLException {
        // Reads by column label, so any query selecting these four columns works with it; an
        // unknown type name makes valueOf throw.
        String projectKey = rs.getString("PROJECT_KEY");
        TaggableType type = TaggableType.valueOf(rs.getString("OBJECT_TYPE"));
        String id = rs.getString("OBJECT_ID");
        String workspaceKey = rs.getString("WORKSPACE_KEY");
        return new TaggableObjectRef(projectKey, type, id, workspaceKey);
    }

    private List<TaggableObjectRefWithInterest> getUserInterestsForType(String user, int limit, int offset, TaggableType type) throws SQLException {
        // All rows the user follows of one type, across every project and workspace, starred
        // first.
        logger.trace("getUserInterestsForType user=" + user + " type=" + type);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForType);
            ps.setString(1, user);
            ps.setString(2, type.toString());
            // Limit then offset, matching LIMIT ? OFFSET ? at the end of the statement.
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<TaggableObjectRefWithInterest>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // Unmappable rows are skipped with a log entry.
                    try {
                        TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
                        owi.objectType = TaggableType.valueOf(rs.getString(1));
                        owi.projectKey = rs.getString(2);
                        owi.objectId = rs.getString(3);
                        owi.watching = watching(rs.getInt(4));
                        owi.starred = rs.getBoolean(5);
                        owi.workspaceKey = rs.getString(6);
                        owis.add(owi);
                    } catch (Exception e) {
                        logger.error("Failed to read user star", e);
                    }
                }
            }
            return owis;
        }
    }

    /**
     * Get all the interest for a given user in a project.
     */
    private List<TaggableObjectRefWithInterest> getUserInterestsForProject(String user, int limit, int offset, String projectKey) throws SQLException {
        // Rows the user follows in one project, in any workspace.
        logger.trace("getUserInterestsForProject: user=" + user + " project=" + projectKey);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForProject);
            ps.setString(1, user);
            ps.setString(2, projectKey);
            // Placeholders three and four are limit and offset.
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<TaggableObjectRefWithInterest>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // A row that fails to map is logged and skipped.
                    try {
                        TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
                        owi.objectType = TaggableType.valueOf(rs.getString(1));
                        owi.projectKey = rs.getString(2);
                        owi.objectId = rs.getString(3);
                        owi.watching = watching(rs.getInt(4));
                        owi.starred = rs.getBoolean(5);
                        owi.workspaceKey = rs.getString(6);
                        owis.add(owi);
                    } catch (Exception e) {
                        logger.error("Failed to read user star", e);
                    }
                }
            }
            return owis;
        }
    }

    /**
     * Get all the interest for a given user in a workspace.
     */
    private List<TaggableObjectRefWithInterest> getUserInterestsForWorkspace(String user, int limit, int offset, String workspaceKey) throws SQLException {
        // Rows the user follows in one workspace for any project, ordered starred first, then by
        // workspace, type and id.
        logger.trace("getUserInterestsForWorkspace: user=" + user + " workspace=" + workspaceKey);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForWorkspace);
            ps.setString(1, user);
            ps.setString(2, workspaceKey);
            // Limit is bound before offset, as the statement text expects.
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<TaggableObjectRefWithInterest>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // Rows with an unknown type or watch code are logged and left out.
                    try {
                        TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
                        owi.objectType = TaggableType.valueOf(rs.getString(1));
                        owi.projectKey = rs.getString(2);
                        owi.objectId = rs.getString(3);
                        owi.watching = watching(rs.getInt(4));
                        owi.starred = rs.getBoolean(5);
                        owi.workspaceKey = rs.getString(6);
                        owis.add(owi);
                    } catch (Exception e) {
                        logger.error("Failed to read user star", e);
                    }
                }
            }
            return owis;
        }
    }

    private List<TaggableObjectRefWithInterest> getUserInterests(String user, int limit, int offset, boolean starsOnly) throws SQLException {
        logger.trace("getUserInterests: user=" + user);
        try (DSSDBConnection conn = acquireConnection()) {
            // starsOnly picks the query that drops watch-only rows; both queries take user, limit,
            // offset in that order.
            PreparedStatement ps = getPreparedStatement(conn, starsOnly ? getUserStars : getUserInterests);
            ps.setString(1, user);
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<TaggableObjectRefWithInterest>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // Unmappable rows are logged and skipped, as in the other listing methods.
                    try {
                        TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
                        owi.objectType = TaggableType.valueOf(rs.getString(1));
                        owi.projectKey = rs.getString(2);
                        owi.objectId = rs.getString(3);
                        owi.watching = watching(rs.getInt(4));
                        owi.starred = rs.getBoolean(5);
                        owi.workspaceKey = rs.getString(6);
                        owis.add(owi);
                    } catch (Exception e) {
                        logger.error("Failed to read user star", e);
                    }
                }
            }
            return owis;
        }
    }

    /*
     * ==================================================
     * PREPARED STATEMENTS
     * ==================================================
     */

    private final String insert = "INSERT INTO " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " VALUES (?,?,?,?,?,?,?)";
    /**
     * Instance initializers like these run after the super constructor, which is when quote and
     * getQuotedFullResolvedTableName are called; lookup by the full five-part key, returning level
     * and star flag.
     */
    private final String get = "SELECT " + quote(WATCHING_COLUMN) + ", " + quote(STARRED_COLUMN) + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
            + " WHERE " + quote(USER_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=? AND " + quote(WORKSPACE_KEY_COLUMN) + "=?"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN);
    /**
     * SET takes level and star flag; WHERE takes the full five-part key.
     */
    private final String update = "UPDATE " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " SET "
            + quote(WATCHING_COLUMN) + "=?, " + quote(STARRED_COLUMN) + "=? WHERE "
            + quote(USER_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=? AND "+quote(WORKSPACE_KEY_COLUMN)+"=?";

    /**
     * WATCHING above 1 keeps SHALLOW and YES rows, so starred-only rows are not part of any watch
     * listing.
     */
    private final String getAllWatches = "SELECT " + quote(USER_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + ", " + quote(WATCHING_COLUMN) + ", " + quote(STARRED_COLUMN) + ", " + quote(WORKSPACE_KEY_COLUMN)
            + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
            + " WHERE " + quote(WATCHING_COLUMN) + ">1";
    /**
     * PROJECT rows with WATCHING above 2, meaning YES; the literal must equal the string
     * objectType.toString() writes for PROJECT.
     */
    private final String getAllDeepWatches = "SELECT " + quote(USER_COLUMN) + ", " + quote(PROJECT_KEY_COLUMN)
            + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
            + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "='PROJECT' AND " + quote(WATCHING_COLUMN) + ">2";
    /**
     * Four placeholders: type, project, id, workspace; WATCHING above 1 keeps SHALLOW and YES.
     */
    private final String getWatchingUsers = "SELECT " + quote(USER_COLUMN) + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
            + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=? AND "+quote(WORKSPACE_KEY_COLUMN)+"=? AND " + quote(WATCHING_COLUMN) + ">1";
    /**
     * One placeholder, the project key; PROJECT rows at YES level only.
     */
    private final String getDeepWatchingUsers = "SELECT " + quote(USER_COLUMN) + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
            + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "='PROJECT' AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(WATCHING_COLUMN) + ">2";

    /**
     * Shared SELECT list whose column order the row mappers read by position; it must be declared
     * above the queries that append to it, since a forward reference in an initializer does not
     * compile.
     */
    private final String base = "SELECT " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + ", " + quote(WATCHING_COLUMN) + ", " + quote(STARRED_COLUMN) + ", " + quote(WORKSPACE_KEY_COLUMN)
            + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE);
    /**
     * Followed means starred, or watched at SHALLOW or YES; this filter is shared by the listing
     * queries below.
     */
    private final String getUserInterests = base + " WHERE " + quote(USER_COLUMN) + "=? AND (" + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1) "
            + "ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + " LIMIT ? OFFSET ?";
    private final String getUserInterestsForType = base + " WHERE " + quote(USER_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND (" + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1) "
            + "ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + " LIMIT ? OFFSET ?";
    private final String getUserInterestsForProject = base + " WHERE " + quote(USER_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND (" + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1) "
            + "ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + " LIMIT ? OFFSET ?";
    /**
     * The workspace variants order by workspace key in place of project key after the starred
     * flag.
     */
    private final String getUserInterestsForWorkspace = base + " WHERE " + quote(USER_COLUMN) + "=? AND " + quote(WORKSPACE_KEY_COLUMN) + "=? AND (" + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1) "
            + "ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(WORKSPACE_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + " LIMIT ? OFFSET ?";
    /**
     * Every key is an exact match here, so the user, type, project and workspace are placeholders
     * one to four before limit and offset.
     */
    private final String getUserInterestsForProjectTypeAndWorkspace = base + " WHERE " + quote(USER_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(WORKSPACE_KEY_COLUMN) + "=? AND (" + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1) "
            + "ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(WORKSPACE_KEY_COLUMN) + ", " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + " LIMIT ? OFFSET ?";
    private final String getUserInterestsForProjectAndType = base + " WHERE " + quote(USER_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND (" + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1) "
            + "ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + " LIMIT ? OFFSET ?";
    private final String getUserInterestsForWorkspaceAndType = base + " WHERE " + quote(USER_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(WORKSPACE_KEY_COLUMN) + "=? AND (" + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1) "
            + "ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(WORKSPACE_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + " LIMIT ? OFFSET ?";

    /**
     * Starred users of the exact object; the ORDER BY on user is lost once the method collects
     * into a set.
     */
    private final String getUsersWithStar = "SELECT " + quote(USER_COLUMN) + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
            + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=? AND " + quote(WORKSPACE_KEY_COLUMN) + "=? AND "
            + quote(STARRED_COLUMN) + "=TRUE" + " ORDER BY " + quote(USER_COLUMN);

    /**
     * Starred rows only, so the STARRED DESC ordering is constant and the key columns decide the
     * order.
     */
    private final String getUserStars = base + " WHERE " + quote(USER_COLUMN) + "=? AND (" + quote(STARRED_COLUMN) + "=TRUE) "
            + "ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + " LIMIT ? OFFSET ?";

    /**
     * The four delete statements below drive deleteForProject, deleteForWorkspace, deleteObject
     * and deleteObjectFromWorkspace.
     */
    private final String deleteProject = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(PROJECT_KEY_COLUMN) + "=?";
    private final String deleteWorkspace = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(WORKSPACE_KEY_COLUMN) + "=?";
    private final String deleteObject = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=?";
    private final String deleteObjectFromWorkspace = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=? AND " + quote(WORKSPACE_KEY_COLUMN) + "=?";

    /**
     * One placeholder, the user, matched in every project and workspace.
     */
    private final String deleteUser = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(USER_COLUMN) + "=?";
    /**
     * Placeholder order is new id, project, type, old id.
     */
    private final String changeObjectId = "UPDATE " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " SET " + quote(OBJECT_ID_COLUMN) + "=? WHERE " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=?";

    /**
     * Unresolved table name; queries resolve it through resolveTable or
     * getQuotedFullResolvedTableName before use.
     */
    public static final String INTERESTS_TABLE = "INTERESTS";

    private static final String USER_COLUMN = "USER";
    private static final SchemaColumn USER_SCHEMA_COLUMN = new SchemaColumn(USER_COLUMN, Type.STRING);
    private static final String OBJECT_TYPE_COLUMN = "OBJECT_TYPE";
    private static final SchemaColumn OBJECT_TYPE_SCHEMA_COLUMN = new SchemaColumn(OBJECT_TYPE_COLUMN, Type.STRING);
    private static final String PROJECT_KEY_COLUMN = "PROJECT_KEY";
    private static final SchemaColumn PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING);
    private static final String OBJECT_ID_COLUMN = "OBJECT_ID";
    private static final SchemaColumn OBJECT_ID_SCHEMA_COLUMN = new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING);
    private static final String WATCHING_COLUMN = "WATCHING";
    /**
     * Holds the Watching ordinal, 0 to 3.
     */
    private static final SchemaColumn WATCHING_SCHEMA_COLUMN = new SchemaColumn(WATCHING_COLUMN, Type.TINYINT);
    private static final String STARRED_COLUMN = "STARRED";
    private static final SchemaColumn STARRED_SCHEMA_COLUMN = new SchemaColumn(STARRED_COLUMN, Type.BOOLEAN);
    private static final String WORKSPACE_KEY_COLUMN = "WORKSPACE_KEY";
    private static final SchemaColumn WORKSPACE_KEY_SCHEMA_COLUMN = new SchemaColumn(WORKSPACE_KEY_COLUMN, Type.STRING);

    /**
     * Defines the column order of a new table; the positional INSERT depends on it, and
     * WORKSPACE_KEY is last, the same column the version-5 upgrade adds to older tables.
     */
    private static final SchemaColumn[] interestsColumns = new SchemaColumn[]{
            USER_SCHEMA_COLUMN, OBJECT_TYPE_SCHEMA_COLUMN, PROJECT_KEY_SCHEMA_COLUMN, OBJECT_ID_SCHEMA_COLUMN, WATCHING_SCHEMA_COLUMN, STARRED_SCHEMA_COLUMN, WORKSPACE_KEY_SCHEMA_COLUMN
    };
}
